/*
 * Declares the listener interfaces the manager classes use to hand back results. Each interface
 * has a result method, usually onSuccess, and an onError(ErrorCode) method, so a failure arrives
 * as an error code rather than as a thrown exception. The result methods carry what the caller
 * needs to keep: new record ids, creation dates, access codes, or whole lists of reference and
 * patient data. ConfigCallback and PatientLoadCallback pass the six emergency-health lists in the
 * same order: diseases, allergies, treatments, transplants, vaccines, histories.
 */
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
 * The interfaces declare no access modifier, so they are package-private and can be implemented
 * only by code in the managers package.
 */
class Callbacks {
    interface ConfigCallback {
        /**
         * Delivers all the reference lists in one call, together with the terms and lost-password
         * links, the emergency phone number and the session and temporary access durations.
         */
        void onLoaded(List<HowMMB> howMmbs, List<Visibility> visibilities, List<Speciality> specialities, List<AccessType> accessTypes
                , List<EmergencyHealth> diseases, List<EmergencyHealth> allergies, List<EmergencyHealth> treatments
                , List<EmergencyHealth> transplants, List<EmergencyHealth> vaccines, List<EmergencyHealth> histories
                , List<HealthType> healthTypes, List<Body> bodies, List<Distinguish> distinguishes, List<MedicalContact> medicalContacts
                , List<Subscription> subscriptions, String agreementLink, String lostPassLink, String emergencyPhone, int shortSession
                , int longSession, int accessLifetime);

        /**
         * Called instead of onLoaded, with the ErrorCode describing why the configuration could
         * not be delivered.
         */
        void onError(ErrorCode errorCode);
    }

    interface RequestAccessCodeCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface DeleteEmergencyContactCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface UnsubscribeCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface DeleteHealthCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface DeleteHealthFileCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface PutEventCallback {
        /**
         * The long passed here is the id of the stored event; a caller that keeps it can later
         * edit or delete that event.
         */
        void onSuccess(long id);
        void onError(ErrorCode errorCode);
    }

    interface DeleteEventCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface ReportProfileCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface EditAccessCallback {
        /**
         * Returns the same creation date and access code pair that AddAccessCallback gives when an
         * access is first created.
         */
        void onSuccess(long creationDate, String accessCode);
        void onError(ErrorCode errorCode);
    }

    interface UpdateProfilePatientCallback {
        /**
         * Passes a list of doctor ids rather than a no-argument success.
         */
        void onSuccess(List<Long> doctorIds);
        void onError(ErrorCode errorCode);
    }

    interface RequestEmergencyAccessCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface CreateAccountProCallback {
        void onSuccess(long proId, long creationDate);
        void onError(ErrorCode errorCode);
        /**
         * Carries a boolean outside the success and error pair, so implementers must handle three
         * methods here.
         */
        void onFlag(boolean flag);
    }

    interface SmsValidationCallback {
        /**
         * Success passes back a phone string instead of returning with no value.
         */
        void onSuccess(String phone);
        void onError(ErrorCode errorCode);
    }

    interface UpdateProfileProCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    /**
     * onPath passes the stored file's name alone, while onPhotos passes it together with the list
     * of images.
     */
    interface UploadHealthImgCallback {
        void onPath(String fileName);
        void onPhotos(String fileName, ArrayList<HealthImg> photos);
        void onError(ErrorCode errorCode);
    }

    interface PutImcCallback {
        /**
         * Delivers the server's id, computed IMC, size and weight timestamp and amenorrhea week.
         */
        void onSuccess(long imcId, float imc, long sizeWeightTimestamp, int amenorrheaWeek);
        void onError(ErrorCode errorCode);
    }

    interface BytesCallback {
        /**
         * Uses onBytes with a raw byte array in place of an onSuccess method.
         */
        void onBytes(byte[] bytes);
        void onError(ErrorCode errorCode);
    }

    interface MailVerificationCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    /**
     * onCreatedPatient and onCreatedDoctor both carry the new access's id, creation date and code;
     * onCreatedDoctor also carries the doctor's speciality ids, address and email.
     */
    interface AddAccessCallback {
        void onCreatedPatient(long accessId, long creationDate, String accessCode);
        void onCreatedDoctor(long accessId, long creationDate, String accessCode, List<Long> specialityIds, String doctorAddress, String doctorEmail);
        /**
         * A third success variant that takes no arguments, alongside the two onCreated methods.
         */
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface EmergencyHealthCallback {
        /**
         * Success hands back a single EmergencyHealth object.
         */
        void onSuccess(EmergencyHealth emergencyHealth);
        void onError(ErrorCode errorCode);
    }

    interface PatientLoadCallback {
        /**
         * Alongside the patient, passes the visibility as a CountryCodes.eVisibility enum value
         * rather than a Visibility record, then the six patient emergency-health lists followed by
         * healths and events.
         */
        void onPatientLoaded(CountryCodes.eVisibility visibility, Patient patient, ProfilePhoto profilePhoto, List<EmergencyContact> emergencyContacts
                , Imc imc, List<PatientEmergencyHealth> patientDiseases, List<PatientEmergencyHealth> patientAllergies, List<PatientEmergencyHealth> patientTreatments
                , List<PatientEmergencyHealth> patientTransplants, List<PatientEmergencyHealth> patientVaccines, List<PatientEmergencyHealth> patientHistories
                , List<Health> healths, List<Event> events);

        void onError(ErrorCode errorCode);
    }

    interface ExportDataCallback {
        /**
         * Compared with onPatientLoaded, the patient export also carries a version string, the
         * doctors, the accesses and the activities.
         */
        void onPatientExported(String version, Patient patient, ProfilePhoto profilePhoto, List<Doctor> doctors, List<EmergencyContact> emergencyContacts
                , List<Access> accesses, List<Activity> activities, Imc imc, List<PatientEmergencyHealth> patientDiseases, List<PatientEmergencyHealth> patientAllergies
                , List<PatientEmergencyHealth> patientTreatments, List<PatientEmergencyHealth> patientTransplants, List<PatientEmergencyHealth> patientVaccines
                , List<PatientEmergencyHealth> patientHistories, List<Health> healths, List<Event> events);

        /**
         * The professional export takes a different set: the pro, its photo, its specialities and
         * its patients.
         */
        void onProExported(String version, Pro pro, ProfilePhoto profilePhoto, List<ProSpeciality> proSpecialities, List<PatientForPro> patientForPros);

        void onError(ErrorCode errorCode);
    }

    interface CreateAccountPatientCallback {
        /**
         * Returns both the new patient's id and its creation date.
         */
        void onSuccess(long patientId, long creationDate);
        void onError(ErrorCode errorCode);
    }

    interface UpdateProfilePhotoCallback {
        /**
         * Returns the stored picture's id together with its name.
         */
        void onSuccess(long pictureId, String name);

        void onError(ErrorCode errorCode);
    }

    interface PhoneValidationCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface DeleteAccessCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface AddEmergencyContactCallback {
        /**
         * The long is the id of the added emergency contact.
         */
        void onSuccess(long id);
        void onError(ErrorCode errorCode);
    }

    interface PutHealthCallback {
        /**
         * The long is the id of the stored health entry.
         */
        void onSuccess(long id);
        void onError(ErrorCode errorCode);
    }

    interface EditEventCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

    interface EditHealthCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }
}
