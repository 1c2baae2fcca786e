/*
 * Loads one patient's emergency record from ApiClient and caches it for the screens that show it.
 * The five fetch entry points differ only in which ApiClient call they make and which user type
 * they send. Each one hands the result to storeEmergencyData, which fills either the public or the
 * non-public set of fields, chosen by the visibility the server returned. That step also writes
 * the patient's health records, files and images into SQLite temp tables and replaces the shared
 * event list. If the profile photo has a name, it downloads the photo's bytes before calling
 * LoadCallback.onLoaded. The per-visibility getters read the cached fields, while the health
 * getters query the temp tables through the Temp*Manager DAOs.
 */
package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.EmergencyContact;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.EmergencyInfo;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthFile;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.models.User;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;
import fr.lanrero.lanrero.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lazy singleton. Its state lasts until the next load of the same visibility or until
 * clearTempHealthData.
 */
public class EmergencyManager extends AbstractManager {
    private static final String TAG = "EmergencyManager";
    private static EmergencyManager instance;
    // Informations de mode urgence
    private EmergencyInfo emergencyInfo;

    // Données publiques
    private Patient publicPatient;
    /**
     * Holds the ProfilePhoto object passed in. loadPhoto later sets its bytes on that same object.
     */
    private ProfilePhoto publicPhoto;
    private List<EmergencyContact> publicContacts;
    private Imc publicImc;
    /**
     * Each map holds the reference entries the patient's links point to, keyed by id.
     */
    private LinkedHashMap<Long,EmergencyHealth> publicDiseases;
    private LinkedHashMap<Long,EmergencyHealth> publicAllergies;
    private LinkedHashMap<Long,EmergencyHealth> publicTreatments;
    private LinkedHashMap<Long,EmergencyHealth> publicTransplants;
    private LinkedHashMap<Long,EmergencyHealth> publicVaccines;
    private LinkedHashMap<Long,EmergencyHealth> publicHistories;

    // Données non publiques
    private Patient nonPublicPatient;
    /**
     * The non-public fields receive every load whose visibility is anything other than PUBLIC.
     */
    private ProfilePhoto nonPublicPhoto;
    private List<EmergencyContact> nonPublicContacts;
    private Imc nonPublicImc;
    private LinkedHashMap<Long,EmergencyHealth> nonPublicDiseases;
    private LinkedHashMap<Long,EmergencyHealth> nonPublicAllergies;
    private LinkedHashMap<Long,EmergencyHealth> nonPublicTreatments;
    private LinkedHashMap<Long,EmergencyHealth> nonPublicTransplants;
    private LinkedHashMap<Long,EmergencyHealth> nonPublicVaccines;
    private LinkedHashMap<Long,EmergencyHealth> nonPublicHistories;

    /**
     * One list shared by both visibility sets. Every load replaces it, whichever visibility it
     * fills.
     */
    private List<Event> events;

    /**
     * These three DAOs work on HEALTH_TEMP, HEALTH_FILE_TEMP and HEALTH_IMG_TEMP. saveHealthsTemp
     * creates those tables, so queries work only after a load.
     */
    private TempHealthManager healthDao;
    private TempHealthFileManager healthFileDao;
    private TempHealthImgManager healthImgDao;

    private EmergencyManager() {
        super();
        healthDao = new TempHealthManager();
        healthFileDao = new TempHealthFileManager();
        healthImgDao = new TempHealthImgManager();
    }

    /**
     * Created on the first call and then reused. The DAOs above are built once with it.
     */
    public static EmergencyManager getInstance() {
        if (instance == null) {
            instance = new EmergencyManager();
        }
        return instance;
    }

    /**
     * Replaces only the slot chosen by visibility; the other slot keeps what it held before. The
     * callback fires once, right away when there is no photo name, otherwise once the photo
     * download ends. In both cases the temp health tables and events are written before it.
     */
    private void storeEmergencyData(eVisibility visibility, Patient patient, final ProfilePhoto photo, List<EmergencyContact> contacts, Imc imc, List<PatientEmergencyHealth> diseases, List<PatientEmergencyHealth> allergies, List<PatientEmergencyHealth> treatments, List<PatientEmergencyHealth> transplants, List<PatientEmergencyHealth> vaccines, List<PatientEmergencyHealth> histories, List<Health> healths,  List<Event> events, final LoadCallback callback) {
        if (visibility == eVisibility.PUBLIC) {
            // Every public field is reassigned right below. Clearing first leaves no value from an
            // earlier load in any field.
            clearPublicData();
            publicPatient = patient;
            publicPhoto = photo;
            publicContacts = contacts;
            publicImc = imc;
            // Each parse call turns the patient's link list into a map of referenced entries keyed
            // by id.
            publicDiseases = EmergencyHealthManager.getInstance().parseDiseases(diseases);
            publicAllergies = EmergencyHealthManager.getInstance().parseAllergies(allergies);
            publicTreatments = EmergencyHealthManager.getInstance().parseTreatments(treatments);
            publicTransplants = EmergencyHealthManager.getInstance().parseTransplants(transplants);
            publicVaccines = EmergencyHealthManager.getInstance().parseVaccines(vaccines);
            publicHistories = EmergencyHealthManager.getInstance().parseHistories(histories);
            // This drops and rebuilds the temp tables. Health records from the previous load are
            // discarded, even if that load filled the other visibility.
            saveHealthsTemp(healths);
            this.events = events;

            // A photo that is null or has an empty name skips the download, and onLoaded runs at
            // once on this thread.
            if (publicPhoto != null && !ValidationUtils.isNullOrEmpty(publicPhoto.getName())) {
                loadPhoto(visibility, publicPhoto, callback);
            }
            else {
                callback.onLoaded(visibility);
            }
        }
        else {
            clearNonPublicData();
            nonPublicPatient = patient;
            nonPublicPhoto = photo;
            nonPublicContacts = contacts;
            nonPublicImc = imc;
            nonPublicDiseases = EmergencyHealthManager.getInstance().parseDiseases(diseases);
            nonPublicAllergies = EmergencyHealthManager.getInstance().parseAllergies(allergies);
            nonPublicTreatments = EmergencyHealthManager.getInstance().parseTreatments(treatments);
            nonPublicTransplants = EmergencyHealthManager.getInstance().parseTransplants(transplants);
            nonPublicVaccines = EmergencyHealthManager.getInstance().parseVaccines(vaccines);
            nonPublicHistories = EmergencyHealthManager.getInstance().parseHistories(histories);
            saveHealthsTemp(healths);
            this.events = events;

            if (nonPublicPhoto != null && !ValidationUtils.isNullOrEmpty(nonPublicPhoto.getName())) {
                loadPhoto(visibility, nonPublicPhoto, callback);
            }
            else {
                callback.onLoaded(visibility);
            }
        }
    }

    /**
     * The download still runs when nobody is logged in, with a null user and the PATIENT type. It
     * always ends in onLoaded, whether the download succeeds or fails.
     */
    private void loadPhoto(final eVisibility visibility, final ProfilePhoto photo, final LoadCallback callback) {
        User loggedUser = null;
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            loggedUser = UserSessionManager.getInstance().getCurrentUser();
        }

        ApiClient.getInstance().downloadFile(ApiClient.UserType.PATIENT, loggedUser, photo.getName(), new Callbacks.BytesCallback() {
            @Override
            public void onError(ErrorCode errorCode) {
                // The patient is loaded without the photo's bytes.
                callback.onLoaded(visibility);
            }

            @Override
            public void onBytes(byte[] file) {
                // The bytes go onto the photo object already stored in the public or non-public
                // field, so getPhoto returns it with its file.
                photo.setFile(file);
                callback.onLoaded(visibility);
            }
        });
    }

    /**
     * The drop comes before the create, so "if not exists" always makes fresh, empty tables. Temp
     * tables belong to the connection DatabaseHelper keeps open, and they are lost if that
     * connection is closed.
     */
    private void saveHealthsTemp(List<Health> healths) {
        clearTempHealthData();

        // création des tables temp
        DatabaseHelper.getInstance().getDatabase().execSQL("create temp table if not exists HEALTH_TEMP(ID INTEGER PRIMARY KEY,TIMESTAMP INTEGER not null,TYPE_ID INTEGER not null,DESC TEXT,VISIBILITY_ID INTEGER not null,EVENT_ID INTEGER,PATIENT_ID INTEGER not null);");
        // HEALTH_FILE_TEMP rows cascade from HEALTH_TEMP, and HEALTH_IMG_TEMP rows cascade from
        // HEALTH_FILE_TEMP. The cascade relies on the foreign keys that DatabaseHelper.onConfigure
        // turns on.
        DatabaseHelper.getInstance().getDatabase().execSQL("create temp table if not exists HEALTH_FILE_TEMP(ID INTEGER PRIMARY KEY AUTOINCREMENT,NAME TEXT not null,HEALTH_ID INTEGER not null,FOREIGN KEY(HEALTH_ID) REFERENCES HEALTH_TEMP(ID) ON DELETE CASCADE);");
        DatabaseHelper.getInstance().getDatabase().execSQL("create temp table if not exists HEALTH_IMG_TEMP(ID INTEGER PRIMARY KEY AUTOINCREMENT,FILE BLOB,ROTATION INTEGER default 0,HEALTH_FILE_ID INTEGER,NAME TEXT not null,PAGE INTEGER not null,UPLOAD_STATE INTEGER DEFAULT 0,FOREIGN KEY(HEALTH_FILE_ID) REFERENCES HEALTH_FILE_TEMP(ID) ON DELETE CASCADE);");

        for (Health health : healths) {
            healthDao.insert(health);

            for (HealthFile healthFile : health.getListHealthFile()) {
                // The file's new temp-table row id is kept so that its images can point to it.
                long healthFileId = healthFileDao.insert(healthFile);

                for (HealthImg healthImg : healthFile.getListHealthImg()) {
                    // Each image is linked to the file row just inserted, not to any earlier id it
                    // carried. Every image stored here is marked UPLOADED.
                    healthImg.setHealthFileId(healthFileId);
                    healthImg.setEUploadStateOrdinal(HealthImg.eUploadState.UPLOADED.ordinal());
                    long healthImgId = healthImgDao.insert(healthImg);

                    // The image object now carries its temp-table id, so later lookups by id hit
                    // HEALTH_IMG_TEMP.
                    healthImg.setId(healthImgId);
                }
            }
        }
    }

    /**
     * refresh=true looks the patient up by uuid (getPatientByUuid), and false looks them up by
     * code (getPatientByCode). userType becomes PRO only for a logged-in Pro user. It stays
     * PATIENT otherwise, even when nobody is logged in and loggedUser stays null.
     */
    private void fetchData(final boolean refresh, String info, final LoadCallback callback) {
        ApiClient.UserType userType = ApiClient.UserType.PATIENT;
        User loggedUser = null;
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            loggedUser = UserSessionManager.getInstance().getCurrentUser();

            if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
                userType = ApiClient.UserType.PRO;
            }
        }

        if (refresh) {
            ApiClient.getInstance().getPatientByUuid(userType, loggedUser, info, new Callbacks.PatientLoadCallback() {
                @Override
                public void onError(ErrorCode errorCode) {
                    callback.onError(errorCode);
                }

                @Override
                public void onPatientLoaded(eVisibility visibility, Patient patient, ProfilePhoto photo, List<EmergencyContact> contacts, Imc imc, List<PatientEmergencyHealth> diseases, List<PatientEmergencyHealth> allergies, List<PatientEmergencyHealth> treatments, List<PatientEmergencyHealth> transplants, List<PatientEmergencyHealth> vaccines, List<PatientEmergencyHealth> histories, List<Health> healths, List<Event> events) {
                    storeEmergencyData(visibility, patient, photo, contacts, imc, diseases, allergies,treatments,transplants,vaccines,histories, healths, events, callback);
                }
            });
        }
        else {
            ApiClient.getInstance().getPatientByCode(userType, loggedUser, info, new Callbacks.PatientLoadCallback() {
                @Override
                public void onError(ErrorCode errorCode) {
                    callback.onError(errorCode);
                }

                @Override
                public void onPatientLoaded(eVisibility visibility, Patient patient, ProfilePhoto photo, List<EmergencyContact> contacts, Imc imc, List<PatientEmergencyHealth> diseases, List<PatientEmergencyHealth> allergies, List<PatientEmergencyHealth> treatments, List<PatientEmergencyHealth> transplants, List<PatientEmergencyHealth> vaccines, List<PatientEmergencyHealth> histories, List<Health> healths, List<Event> events) {
                    storeEmergencyData(visibility, patient,photo, contacts, imc, diseases,allergies,treatments,transplants,vaccines,histories, healths, events, callback);
                }
            });
        }
    }

    /**
     * This leaves events alone, unlike clearNonPublicData.
     */
    private void clearPublicData() {
        publicPatient = null;
        publicPhoto = null;
        publicContacts = null;
        publicImc = null;
        publicDiseases = null;
        publicAllergies = null;
        publicTreatments = null;
        publicTransplants = null;
        publicVaccines = null;
        publicHistories = null;
    }

    private void clearNonPublicData() {
        nonPublicPatient = null;
        nonPublicPhoto = null;
        nonPublicContacts = null;
        nonPublicImc = null;
        nonPublicDiseases = null;
        nonPublicAllergies = null;
        nonPublicTreatments = null;
        nonPublicTransplants = null;
        nonPublicVaccines = null;
        nonPublicHistories = null;
        events = null;
    }


    // --------- Réglages de mode urgence ------------

    public void setEmergencyInfo(EmergencyInfo info) {
        emergencyInfo = info;
    }

    public EmergencyInfo getEmergencyInfo() {
        return emergencyInfo;
    }

    /**
     * The info string is sent as a code through getPatientByCode.
     */
    public void fetchPatient(final String info, final LoadCallback callback) {
        fetchData(false, info, callback);
    }

    /**
     * The same string is sent instead as a uuid through getPatientByUuid.
     */
    public void refreshPatient(final String info, final LoadCallback callback) {
        fetchData(true, info, callback);
    }

    /**
     * Needs a logged-in user and an earlier public load, because the request uses publicPatient's
     * id together with the given code.
     */
    public void fetchPatientWithCode(final String code, final LoadCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
        }
        else {
            ApiClient.UserType userType = ApiClient.UserType.PATIENT;
            if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
                userType = ApiClient.UserType.PRO;
            }

            // The result goes to whichever visibility the server reports. If it is not PUBLIC, the
            // public fields used here stay as they were.
            ApiClient.getInstance().getPatientForConsultation(userType, UserSessionManager.getInstance().getCurrentUser(), publicPatient.getId(), code, new Callbacks.PatientLoadCallback() {
                @Override
                public void onError(ErrorCode errorCode) {
                    callback.onError(errorCode);
                }

                @Override
                public void onPatientLoaded(eVisibility visibility, Patient patient, ProfilePhoto photo, List<EmergencyContact> contacts, Imc imc, List<PatientEmergencyHealth> diseases, List<PatientEmergencyHealth> allergies,List<PatientEmergencyHealth> treatments,List<PatientEmergencyHealth> transplants,List<PatientEmergencyHealth> vaccines,List<PatientEmergencyHealth> histories, List<Health> healths,List<Event> events) {
                    storeEmergencyData(visibility, patient, photo, contacts, imc, diseases,allergies,treatments,transplants,vaccines,histories, healths, events, callback);
                }
            });
        }
    }

    /**
     * Unlike the other fetches, this one sends no user type. It needs a logged-in user and passes
     * false as getMyPatient's third argument.
     */
    public void fetchPatientById(long patientId, final LoadCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
        }
        else {
            ApiClient.getInstance().getMyPatient(UserSessionManager.getInstance().getCurrentUser(), patientId, false, new Callbacks.PatientLoadCallback() {
                @Override
                public void onError(ErrorCode errorCode) {
                    callback.onError(errorCode);
                }

                @Override
                public void onPatientLoaded(eVisibility visibility, Patient patient, ProfilePhoto photo, List<EmergencyContact> contacts, Imc imc, List<PatientEmergencyHealth> diseases, List<PatientEmergencyHealth> allergies,List<PatientEmergencyHealth> treatments,List<PatientEmergencyHealth> transplants,List<PatientEmergencyHealth> vaccines,List<PatientEmergencyHealth> histories,List<Health> healths, List<Event> events) {
                    storeEmergencyData(visibility, patient, photo, contacts, imc, diseases,allergies,treatments,transplants,vaccines,histories, healths, events, callback);
                }
            });
        }

    }

    /**
     * Works with or without a logged-in user. The user type is chosen the same way as in
     * fetchData.
     */
    public void fetchPatientRecords(String code, final LoadCallback callback) {
        ApiClient.UserType userType = ApiClient.UserType.PATIENT;
        User loggedUser = null;
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            loggedUser = UserSessionManager.getInstance().getCurrentUser();

            if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
                userType = ApiClient.UserType.PRO;
            }
        }

        ApiClient.getInstance().getPatientForEmergency(userType, loggedUser, code, new Callbacks.PatientLoadCallback() {
            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onPatientLoaded(eVisibility visibility, Patient patient, ProfilePhoto photo, List<EmergencyContact> contacts, Imc imc, List<PatientEmergencyHealth> diseases, List<PatientEmergencyHealth> allergies,List<PatientEmergencyHealth> treatments,List<PatientEmergencyHealth> transplants,List<PatientEmergencyHealth> vaccines,List<PatientEmergencyHealth> histories, List<Health> healths, List<Event> events) {
                storeEmergencyData(visibility, patient, photo, contacts, imc, diseases,allergies,treatments,transplants,vaccines,histories, healths, events, callback);
            }
        });
    }

    /**
     * Each per-visibility getter returns null for a visibility that has not been loaded yet. Any
     * value other than PUBLIC reads the non-public field.
     */
    public Patient getPatient(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicPatient;
        }
        else {
            return nonPublicPatient;
        }
    }

    public ProfilePhoto getPhoto(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicPhoto;
        }
        else {
            return nonPublicPhoto;
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up for later callers.
     */
    public List<EmergencyContact> getContacts(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicContacts;
        }
        else {
            return nonPublicContacts;
        }
    }

    public Imc getImc(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicImc;
        }
        else {
            return nonPublicImc;
        }
    }

    /**
     * Keys are the ids of the referenced entries, kept in the order the parse step inserted them.
     */
    public LinkedHashMap<Long,EmergencyHealth> getDiseases(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicDiseases;
        }
        else {
            return nonPublicDiseases;
        }
    }

    public LinkedHashMap<Long,EmergencyHealth> getAllergies(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicAllergies;
        }
        else {
            return nonPublicAllergies;
        }
    }

    public LinkedHashMap<Long,EmergencyHealth> getTreatments(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicTreatments;
        }
        else {
            return nonPublicTreatments;
        }
    }

    public LinkedHashMap<Long,EmergencyHealth> getTransplants(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicTransplants;
        }
        else {
            return nonPublicTransplants;
        }
    }

    public LinkedHashMap<Long,EmergencyHealth> getVaccines(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicVaccines;
        }
        else {
            return nonPublicVaccines;
        }
    }

    public LinkedHashMap<Long,EmergencyHealth> getHistories(eVisibility visibility) {
        if (visibility == eVisibility.PUBLIC) {
            return publicHistories;
        }
        else {
            return nonPublicHistories;
        }
    }

    /**
     * Returns whichever load ran last, public or not. It is null before any load.
     */
    public List<Event> getEvents() {
        return events;
    }

    /**
     * Linear scan by id. It returns null when no events are loaded or none matches.
     */
    public Event getEventById(long eventId){
        if (events != null) {
            for (Event event : events) {
                if (event.getId() == eventId) {
                    return event;
                }
            }
        }
        return null;
    }



    /**
     * Each null filter is passed to findFiltered as 0. The date is converted from milliseconds to
     * seconds, for example 1500000000000 ms becomes 1500000000. The visibility is mapped to its
     * reference id through ReferenceDataManager.
     */
    public List<Health> getHealths(Calendar calendar, HealthType healthType, eVisibility visibility2, Event event){

        return healthDao.findFiltered(calendar == null ? 0 : calendar.getTimeInMillis()/1000,
                healthType == null ? 0 : healthType.getId(),
                visibility2 == null ? 0 : ReferenceDataManager.getInstance().getVisibilityId(visibility2),
                event == null ? 0 : event.getId());
    }

    /**
     * Reads HEALTH_FILE_TEMP, so it only finds files written by the last load. The health must not
     * be null.
     */
    public List<HealthFile> getHealthFiles(Health health){
        return healthFileDao.findByHealthId(health.getId());
    }

    /**
     * Returns the images whose HEALTH_FILE_ID equals this file's temp-table id, the value set in
     * saveHealthsTemp.
     */
    public ArrayList<HealthImg> getHealthImgs(HealthFile healthFile){
        return healthImgDao.findByFileId(healthFile.getId());
    }

    /**
     * Looks the image up by name in HEALTH_IMG_TEMP only.
     */
    public HealthImg getHealthImg(String name) {
        return healthImgDao.findByName(name);
    }

    /**
     * Images are dropped first, then files, then health records. Each child table goes before the
     * table its foreign key points to. Called at the start of every saveHealthsTemp, and callers
     * may also use it to discard the temp data.
     */
    public void clearTempHealthData(){
        // Nettoie les imgs
        healthImgDao.dropTempTable();
        // Nettoie les files
        healthFileDao.dropTempTable();
        // Nettoie les healths
        healthDao.dropTempTable();
    }

    /**
     * onLoaded reports which visibility was filled, so the caller knows which getter argument
     * returns the new data.
     */
    public interface LoadCallback {
        void onLoaded(eVisibility visibility);
        void onError(ErrorCode errorCode);
    }
}
