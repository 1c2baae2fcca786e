package fr.lanrero.lanrero.managers;

import android.util.LongSparseArray;

import fr.lanrero.lanrero.models.AccessType;
import fr.lanrero.lanrero.models.Body;
import fr.lanrero.lanrero.models.Distinguish;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.models.HowMMB;
import fr.lanrero.lanrero.models.MedicalContact;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.models.Visibility;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.List;

/**
 * Main data access methods
 * Server calls are asynchronous and return using a callback
 */
public class ReferenceDataManager extends AbstractManager {
    private static ReferenceDataManager instance;

    private HowMMBManager howMmbTable;
    private VisibilityDao visibilityTable;
    private SpecialityDao specialityTable;
    private AccessTypeDao accessTypeTable;
    private DiseaseDao emergencyHealth1Table;
    private AllergyDao emergencyHealth2Table;
    private TreatmentDao emergencyHealth3Table;
    private TransplantDao emergencyHealth4Table;
    private VaccineDao emergencyHealth5Table;
    private HistoryDao emergencyHealth6Table;
    private HealthTypeManager healthTypeTable;
    private BodyDao bodyTable;
    private DistinguishManager distinguishTable;
    private MedicalContactManager medicalContactTable;
    private SubscriptionDao subscriptionTable;

    public static ReferenceDataManager getInstance() {
        if (instance == null) {
            instance = new ReferenceDataManager();
        }
        return instance;
    }

    private ReferenceDataManager() {
        howMmbTable = new HowMMBManager();
        visibilityTable = new VisibilityDao();
        specialityTable = new SpecialityDao();
        accessTypeTable = new AccessTypeDao();
        emergencyHealth1Table = new DiseaseDao();
        emergencyHealth2Table = new AllergyDao();
        emergencyHealth3Table = new TreatmentDao();
        emergencyHealth4Table = new TransplantDao();
        emergencyHealth5Table = new VaccineDao();
        emergencyHealth6Table = new HistoryDao();
        healthTypeTable = new HealthTypeManager();
        bodyTable = new BodyDao();
        distinguishTable = new DistinguishManager();
        medicalContactTable = new MedicalContactManager();
        subscriptionTable = new SubscriptionDao();
    }

    /**
     * Returns 0 when the key is not in the cached reference data, so 0 must not be used as a real
     * id.
     */
    public long getAccessTypeId(CountryCodes.AccessMode key) {
        AccessType accessType = accessTypeTable.findByKey(key);
        if (accessType == null) {
            return 0;
        }
        return accessType.getId();
    }

    /**
     * Returns 0 when the visibility key is unknown locally.
     */
    public long getVisibilityId(CountryCodes.Visibility2 key) {
        Visibility visibility = visibilityTable.findByKey(key);
        if (visibility == null) {
            return 0;
        }
        return visibility.getId();
    }

    /**
     * Returns null for an unknown id.
     */
    public CountryCodes.Visibility2 getVisibilityByid(long id) {
        Visibility visibility = visibilityTable.findById(id);
        if (visibility != null) {
            return CountryCodes.Visibility2.fromKey(visibility.getKey());
        }
        return null;
    }

    public List<Speciality> getSpecialities(List<Long> ids) {
        return specialityTable.findByIds(ids);
    }

    public void fetchReferenceData(final ReferenceDataCallback callback) {
        // Every reference list is upserted row by row with save. Rows the server no longer sends
        // are not removed, and the writes are not in one transaction.
        ApiClient.getInstance().getConfig(new Callbacks.LoadAllCallback() {
            @Override
            public void onLoaded(List<HowMMB> howMmb, List<Visibility> visibilities, List<Speciality> specialities,
                                 List<AccessType> accessTypes, List<EmergencyHealth> emergencyHealth1, List<EmergencyHealth> emergencyHealth2,
                                 List<EmergencyHealth> emergencyHealth3, List<EmergencyHealth> emergencyHealth4, List<EmergencyHealth> emergencyHealth5,
                                 List<EmergencyHealth> emergencyHealth6, List<HealthType> healthTypes, List<Body> bodies, List<Distinguish> distinguishes,
                                 List<MedicalContact> medicalContacts, List<Subscription> subscriptions, String agreementLink, String lostPassLink,
                                 String emergencyPhone, int shortSession, int longSession, int accessLifetime) {
                for (HowMMB howMmbItem: howMmb) {
                    howMmbTable.save(howMmbItem);
                }
                for (Visibility visibility: visibilities) {
                    visibilityTable.save(visibility);
                }
                for (Speciality speciality: specialities) {
                    specialityTable.save(speciality);
                }
                for (AccessType accessType: accessTypes) {
                    accessTypeTable.save(accessType);
                }
                for (EmergencyHealth emergencyHealth: emergencyHealth1) {
                    emergencyHealth1Table.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: emergencyHealth2) {
                    emergencyHealth2Table.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: emergencyHealth3) {
                    emergencyHealth3Table.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: emergencyHealth4) {
                    emergencyHealth4Table.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: emergencyHealth5) {
                    emergencyHealth5Table.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: emergencyHealth6) {
                    emergencyHealth6Table.save(emergencyHealth);
                }
                for (HealthType healthType: healthTypes) {
                    healthTypeTable.save(healthType);
                }
                for (Body body: bodies) {
                    bodyTable.save(body);
                }
                for (Distinguish distinguish: distinguishes) {
                    distinguishTable.save(distinguish);
                }
                for (MedicalContact medicalContact: medicalContacts) {
                    medicalContactTable.save(medicalContact);
                }
                for (Subscription subscription: subscriptions) {
                    subscriptionTable.save(subscription);
                }
                // Server-provided links, phone number and durations are stored in preferences
                // after all tables have been saved.
                AppPreferences.setAgreementsUrl(agreementLink);
                AppPreferences.setLostPassUrl(lostPassLink);
                AppPreferences.setEmergencyPhone(emergencyPhone);
                AppPreferences.setSessionDurationMin(shortSession);
                AppPreferences.setSessionDurationMax(longSession);
                AppPreferences.setAccessTempDuration(accessLifetime);
                // onSuccess is called only after everything has been stored.
                callback.onSuccess();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError2(errorCode);
            }
        });
    }

    /**
     * Returns null when the id is not in the cached access types.
     */
    public CountryCodes.AccessMode getAccessTypeKey(long id) {
        AccessType type = accessTypeTable.findById(id);
        if (type != null) {
            return CountryCodes.AccessMode.fromKey(type.getKey());
        }
        return null;
    }

    public List<HowMMB> getHowMmbList() {
        return howMmbTable.findAll();
    }

    public AccessType getAccessType(long id) {
        return accessTypeTable.findById(id);
    }

    public List<Speciality> getSpecialities() {
        return specialityTable.findAll();
    }

    /**
     * Maps each visibility id to its enum key. The map is empty before reference data has been
     * fetched.
     */
    public LongSparseArray<CountryCodes.Visibility2> getVisibilities() {
        LongSparseArray<CountryCodes.Visibility2> array = new LongSparseArray<>();
        for (Visibility visibility: visibilityTable.findAll()) {
            array.put(visibility.getId(), CountryCodes.Visibility2.fromKey(visibility.getKey()));
        }
        return array;
    }

    public HealthType getHealthType(long id) {
        return healthTypeTable.findById(id);
    }

    /**
     * Maps each access type id to its row for lookup by id.
     */
    public LongSparseArray<AccessType> getAccessTypes() {
        LongSparseArray<AccessType> array = new LongSparseArray<>();
        for (AccessType accessType: accessTypeTable.findAll()) {
            array.put(accessType.getId(), accessType);
        }
        return array;
    }

    public Distinguish getDistinguish(long id) {
        return distinguishTable.findById(id);
    }

    public Body getBody(long id) {
        return bodyTable.findById(id);
    }

    public List<EmergencyHealth> getEmergencyHealthList() {
        return emergencyHealth1Table.findAll();
    }

    public MedicalContact getMedicalContact(long id) {
        return medicalContactTable.findById(id);
    }

    public List<EmergencyHealth> getEmergencyHealthList2() {
        return emergencyHealth2Table.findAll();
    }

    public List<EmergencyHealth> getEmergencyHealthList3() {
        return emergencyHealth3Table.findAll();
    }

    public List<EmergencyHealth> getEmergencyHealthList4() {
        return emergencyHealth4Table.findAll();
    }

    public List<EmergencyHealth> getEmergencyHealthList5() {
        return emergencyHealth5Table.findAll();
    }

    public List<EmergencyHealth> getEmergencyHealthList6() {
        return emergencyHealth6Table.findAll();
    }

    public List<HealthType> getHealthTypes() {
        return healthTypeTable.findAll();
    }

    public List<Body> getBodies() {
        return bodyTable.findAll();
    }

    public List<Distinguish> getDistinguishes() {
        return distinguishTable.findAll();
    }

    public List<MedicalContact> getMedicalContacts() {
        return medicalContactTable.findAll();
    }

    public List<Subscription> getSubscriptions() {
        return subscriptionTable.findAll();
    }

    /**
     * The current subscription comes from findFree, not from any user-specific data.
     */
    public Subscription getCurrentSubscription() {
        return subscriptionTable.findFree();
    }

    public interface ReferenceDataCallback {
        void onSuccess();
        void onError2(ErrorCode errorCode);
    }
}
