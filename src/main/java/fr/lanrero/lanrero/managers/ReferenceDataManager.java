/*
 * Keeps a local copy of the server's reference data and answers lookups from it.
 * fetchReferenceData pulls the whole configuration in one call and saves every list through its
 * matching table. It then stores the links, the emergency phone and the session and access
 * durations in AppPreferences, and only then reports success. All other methods read the local
 * tables, so they see whatever earlier fetches stored. Other managers, such as AccessManager for
 * speciality names, reach it through the lazily created singleton.
 */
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
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ReferenceDataManager instance;

    /**
     * One table object per reference list, all built in the constructor; fetchReferenceData writes
     * to them and the getters read from them.
     */
    private HowMMBManager howMmbTable;
    private VisibilityDao visibilityTable;
    private SpecialityDao specialityTable;
    private AccessTypeDao accessTypeTable;
    private DiseaseDao diseaseTable;
    private AllergyDao allergyTable;
    private TreatmentDao treatmentTable;
    private TransplantDao transplantTable;
    private VaccineDao vaccineTable;
    private HistoryDao historyTable;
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
        diseaseTable = new DiseaseDao();
        allergyTable = new AllergyDao();
        treatmentTable = new TreatmentDao();
        transplantTable = new TransplantDao();
        vaccineTable = new VaccineDao();
        historyTable = new HistoryDao();
        healthTypeTable = new HealthTypeManager();
        bodyTable = new BodyDao();
        distinguishTable = new DistinguishManager();
        medicalContactTable = new MedicalContactManager();
        subscriptionTable = new SubscriptionDao();
    }

    /**
     * Maps an access mode to its stored id, with 0 as the result when that key has no row, e.g.
     * before any reference data has been fetched.
     */
    public long getAccessTypeId(CountryCodes.AccessMode key) {
        AccessType accessType = accessTypeTable.findByKey(key);
        if (accessType == null) {
            return 0;
        }
        return accessType.getId();
    }

    /**
     * Same lookup for visibility keys, again with 0 when the key has no row.
     */
    public long getVisibilityId(CountryCodes.eVisibility key) {
        Visibility visibility = visibilityTable.findByKey(key);
        if (visibility == null) {
            return 0;
        }
        return visibility.getId();
    }

    /**
     * Reverse lookup from a stored visibility id to its enum value, or null when the id is
     * unknown.
     */
    public CountryCodes.eVisibility getVisibilityById(long id) {
        Visibility visibility = visibilityTable.findById(id);
        if (visibility != null) {
            return CountryCodes.eVisibility.fromKey(visibility.getKey());
        }
        return null;
    }

    /**
     * Used by AccessManager to turn doctor speciality ids into names; the ids go straight to the
     * table, so the result holds only specialities stored locally.
     */
    public List<Speciality> getSpecialities(List<Long> ids) {
        return specialityTable.findByIds(ids);
    }

    public void fetchReferenceData(final ReferenceDataCallback callback) {
        ApiClient.getInstance().getConfig(new Callbacks.ConfigCallback() {
            @Override
            public void onLoaded(List<HowMMB> howMmb, List<Visibility> visibilities, List<Speciality> specialities,
                                 List<AccessType> accessTypes, List<EmergencyHealth> diseases, List<EmergencyHealth> allergies,
                                 List<EmergencyHealth> treatments, List<EmergencyHealth> transplants, List<EmergencyHealth> vaccines,
                                 List<EmergencyHealth> histories, List<HealthType> healthTypes, List<Body> bodies, List<Distinguish> distinguishes,
                                 List<MedicalContact> medicalContacts, List<Subscription> subscriptions, String agreementLink, String lostPassLink,
                                 String emergencyPhone, int shortSession, int longSession, int accessLifetime) {
                // Each item is written with save; nothing is deleted here, so rows absent from
                // this response stay in the tables.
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
                for (EmergencyHealth emergencyHealth: diseases) {
                    diseaseTable.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: allergies) {
                    allergyTable.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: treatments) {
                    treatmentTable.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: transplants) {
                    transplantTable.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: vaccines) {
                    vaccineTable.save(emergencyHealth);
                }
                for (EmergencyHealth emergencyHealth: histories) {
                    historyTable.save(emergencyHealth);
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
                // Preferences are written only after every table save; if a save throws, none of
                // them are set and onSuccess is not called.
                AppPreferences.setAgreementsUrl(agreementLink);
                AppPreferences.setLostPassUrl(lostPassLink);
                AppPreferences.setEmergencyPhone(emergencyPhone);
                AppPreferences.setSessionDurationMin(shortSession);
                AppPreferences.setSessionDurationMax(longSession);
                AppPreferences.setAccessTempDuration(accessLifetime);
                callback.onSuccess();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // Nothing is saved on failure, so the local tables keep their earlier content.
                callback.onReferenceDataError(errorCode);
            }
        });
    }

    /**
     * Reverse of getAccessTypeId: stored id to access mode, or null when the id is unknown.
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
     * Builds an id-to-enum map from all stored visibility rows; an empty table gives an empty map.
     */
    public LongSparseArray<CountryCodes.eVisibility> getVisibilities() {
        LongSparseArray<CountryCodes.eVisibility> array = new LongSparseArray<>();
        for (Visibility visibility: visibilityTable.findAll()) {
            array.put(visibility.getId(), CountryCodes.eVisibility.fromKey(visibility.getKey()));
        }
        return array;
    }

    public HealthType getHealthType(long id) {
        return healthTypeTable.findById(id);
    }

    /**
     * Same shape for access types, keeping the AccessType objects themselves keyed by id.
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

    /**
     * Each list getter returns everything in one table, read again on every call.
     */
    public List<EmergencyHealth> getDiseases() {
        return diseaseTable.findAll();
    }

    public MedicalContact getMedicalContact(long id) {
        return medicalContactTable.findById(id);
    }

    public List<EmergencyHealth> getAllergies() {
        return allergyTable.findAll();
    }

    public List<EmergencyHealth> getTreatments() {
        return treatmentTable.findAll();
    }

    public List<EmergencyHealth> getTransplants() {
        return transplantTable.findAll();
    }

    public List<EmergencyHealth> getVaccines() {
        return vaccineTable.findAll();
    }

    public List<EmergencyHealth> getHistories() {
        return historyTable.findAll();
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
     * Returns the subscription that the table's findFree query yields.
     */
    public Subscription getCurrentSubscription() {
        return subscriptionTable.findFree();
    }

    /**
     * Result of fetchReferenceData: onSuccess once everything is stored, onReferenceDataError with
     * the error code passed on from ApiClient.
     */
    public interface ReferenceDataCallback {
        void onSuccess();
        void onReferenceDataError(ErrorCode errorCode);
    }
}
