package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.models.AccessType;
import fr.lanrero.lanrero.models.Activity;
import fr.lanrero.lanrero.models.Body;
import fr.lanrero.lanrero.models.Distinguish;
import fr.lanrero.lanrero.models.Doctor;
import fr.lanrero.lanrero.models.EmergencyContact;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.models.HowMMB;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.MedicalContact;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;
import fr.lanrero.lanrero.models.PatientForPro;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProSpeciality;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.models.Visibility;

import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the listener interfaces for asynchronous manager operations; every interface reports
 * failure through onError with an ErrorCode.
 */
class Callbacks {
    interface LoadAllCallback {
        /**
         * Delivers all the reference lists in one call, together with the details of the current
         * subscription and of the free subscription.
         */
        void onLoaded(List<HowMMB> howMmbs, List<Visibility> visibilities, List<Speciality> specialities, List<AccessType> accessTypes
                , List<EmergencyHealth> accidents, List<EmergencyHealth> allergies, List<EmergencyHealth> bloodTypes
                , List<EmergencyHealth> diseases, List<EmergencyHealth> transplants, List<EmergencyHealth> treatments
                , List<HealthType> healthTypes, List<Body> bodies, List<Distinguish> distinguishes, List<MedicalContact> medicalContacts
                , List<Subscription> subscriptions, String subscriptionFree, String subscriptionName, String subscriptionPrice, int subscriptionFiles
                , int subscriptionFilesFree, int subscriptionPriceFree);

        void onError(ErrorCode errorCode);
    }

    interface LoadCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface LoginCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface DeleteCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface ResetCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface RefreshCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface IdCallback {
        void onSuccess(long id);
        void onError(ErrorCode errorCode);
    }

    interface SyncCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface UpdateCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface NamedCallback {
        void onSuccess(long id, String name);
        void onError(ErrorCode errorCode);
    }

    interface IdListCallback {
        void onSuccess(List<Long> ids);
        void onError(ErrorCode errorCode);
    }

    interface SaveCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    /**
     * Besides onSuccess and onError, this interface has a separate onFlag method for a boolean
     * result.
     */
    interface PairCallback {
        void onSuccess(long first, long second);
        void onError(ErrorCode errorCode);
        void onFlag(boolean flag);
    }

    interface StringCallback {
        void onSuccess(String result);
        void onError(ErrorCode errorCode);
    }

    interface CancelCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    /**
     * onPath passes a single slug, while onPhotos passes a slug together with the list of images.
     */
    interface PhotoPathCallback {
        void onPath(String slug);
        void onPhotos(String photosSlug, ArrayList<HealthImg> photos);
        void onError(ErrorCode errorCode);
    }

    interface PriceCallback {
        /**
         * Note the types here: price is a long, files is a float and filesFree is a long, unlike
         * the subscription fields in LoadAllCallback.
         */
        void onSuccess(long price, float files, long filesFree, int validity);
        void onError(ErrorCode errorCode);
    }

    interface BytesCallback {
        void onBytes(byte[] bytes);
        void onError(ErrorCode errorCode);
    }

    interface LogoutCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    /**
     * onCreated and onUpdated both identify the patient, the relative and the entity; onUpdated
     * also carries the affected ids, a summary and JSON.
     */
    interface EventCallback {
        void onCreated(long patientId, long relativeId, String entityMMBId);
        void onUpdated(long patientId, long relativeId, String entityMMBId, List<Long> ids, String summary, String json);
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface EmergencyHealthCallback {
        void onSuccess(EmergencyHealth emergencyHealth);
        void onError(ErrorCode errorCode);
    }

    /**
     * Delivers the patient's visibility level along with the profile, contacts and all the health
     * lists in one call.
     */
    interface PatientLoadCallback {
        void onPatientLoaded(CountryCodes.Visibility2 visibility, Patient patient, ProfilePhoto profilePhoto, List<EmergencyContact> emergencyContacts
                , Imc imc, List<PatientEmergencyHealth> patientDiseases, List<PatientEmergencyHealth> patientAllergies, List<PatientEmergencyHealth> patientTreatments
                , List<PatientEmergencyHealth> patientTransplants, List<PatientEmergencyHealth> patientVaccines, List<PatientEmergencyHealth> patientBloodTypes
                , List<Health> healths, List<Event> events);

        void onError(ErrorCode errorCode);
    }

    /**
     * A patient export and a pro export arrive through different methods, each with its own set of
     * data.
     */
    interface ExportDataCallback {
        void onPatientExported(String exportName, Patient patient, ProfilePhoto profilePhoto, List<Doctor> doctors, List<EmergencyContact> emergencyContacts
                , List<Access> accesses, List<Activity> activities, Imc imc, List<PatientEmergencyHealth> patientDiseases, List<PatientEmergencyHealth> patientAllergies
                , List<PatientEmergencyHealth> patientTreatments, List<PatientEmergencyHealth> patientTransplants, List<PatientEmergencyHealth> patientVaccines
                , List<PatientEmergencyHealth> patientBloodTypes, List<Health> healths, List<Event> events);

        void onProExported(String exportName, Pro pro, ProfilePhoto profilePhoto, List<ProSpeciality> proSpecialities, List<PatientForPro> patientForPros);

        void onError(ErrorCode errorCode);
    }

    interface LinkCallback {
        void onSuccess(long id, long accessId);
        void onError(ErrorCode errorCode);
    }

    interface NamedResultCallback {
        void onSuccess(long result, String param);

        void onError(ErrorCode errorCode);
    }

    interface PrintCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface FinishCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface DeleteIdCallback {
        void onSuccess(long id);
        void onError(ErrorCode errorCode);
    }

    interface IdErrorCallback {
        void onSuccess(long id);
        void onError(ErrorCode errorCode);
    }

    interface ExportCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface CloseCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }
}
