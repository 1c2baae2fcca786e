/*
 * Keeps the signed-in patient or professional for the app process and routes account actions
 * through ApiClient, mirroring each server success into the local managers and AppPreferences. A
 * lazily built singleton restores the connected user from preferences. Login, registration and
 * profile edits then replace the patient or pro field, write the database row and store the user
 * back into preferences, so these three copies are kept in step. Login imports the whole exported
 * profile, generates missing QR images on a background task, and only then arms the session-expiry
 * timer and reports to the caller. Logout clears preferences and drops the singleton, so the next
 * getInstance starts from an empty session.
 */
package fr.lanrero.lanrero.managers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Pair;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.models.Activity;
import fr.lanrero.lanrero.models.Doctor;
import fr.lanrero.lanrero.models.EmergencyContact;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;
import fr.lanrero.lanrero.models.PatientForPro;
import fr.lanrero.lanrero.models.PatientSubscription;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProSpeciality;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.models.User;
import fr.lanrero.lanrero.utils.AppFileManager;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.ScreenSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * At most one of patient and pro is expected to be set. Methods take the patient branch whenever
 * patient is non-null, so the patient takes precedence if both were set.
 */
public class UserSessionManager extends AbstractManager {

    private static final String TAG = "UserSessionManager";
    /**
     * Shared instance. Logout resets it to null, so the next getInstance builds a new one from
     * whatever AppPreferences then holds.
     */
    private static UserSessionManager instance = null;

    /**
     * The managers and DAOs are created once per instance, and each call on them reads or writes
     * the local store directly.
     */
    private PatientManager patientDao = new PatientManager();
    /**
     * The signed-in patient, or null when the session belongs to a pro or to nobody. It is
     * replaced after login, registration and profile updates.
     */
    private Patient patient = null;
    private DoctorDao doctorDao = new DoctorDao();
    private ProManager proDao = new ProManager();
    /**
     * The signed-in professional, or null whenever a patient is the active user.
     */
    private Pro pro = null;
    private ProSpecialityManager proSpecialityDao = new ProSpecialityManager();
    private SpecialityDao specialityDao = new SpecialityDao();
    private PatientSubscriptionManager subscriptionDao = new PatientSubscriptionManager();
    private SubscriptionDao patientExtraDao = new SubscriptionDao();
    private ProfilePhotoManager photoDao = new ProfilePhotoManager();
    /**
     * Countdown armed by scheduleSessionExpiry. Only one runs at a time, because each new schedule
     * cancels the old timer and logout cancels it too.
     */
    private CountDownTimer sessionTimer = null;

    /**
     * Read through isSessionExpired. It is set by the timer, or by scheduleSessionExpiry when the
     * session is already past its duration, and it is reset on logout.
     */
    private boolean sessionExpired = false;

    /**
     * Restores the session from preferences. The subtype of the stored user decides which field is
     * filled, and both fields stay null when nothing is stored.
     */
    private UserSessionManager() {
        if (AppPreferences.getConnectedUser() instanceof Patient)
            patient = (Patient) AppPreferences.getConnectedUser();
        if (AppPreferences.getConnectedUser() instanceof Pro)
            pro = (Pro) AppPreferences.getConnectedUser();
    }

    /**
     * Creates the instance on the first call, which reads preferences. No locking is done around
     * the check.
     */
    public static UserSessionManager getInstance() {
        if (instance == null)
            instance = new UserSessionManager();
        return instance;
    }

    /**
     * Writes the two QR images for a patient off the main thread, then hands the same Patient
     * object back in onPostExecute with its file paths set.
     */
    private static class QRCodeGeneratorTask extends AsyncTask<Void, Void, Void> {
        private Patient patient;
        private QRCodeListener listener;

        QRCodeGeneratorTask(Patient p, QRCodeListener l) {
            patient = p;
            listener = l;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each image is made only while its path is empty, so a path restored from the
            // database skips the work. If writing fails, the path stays empty and the check in
            // login starts the task again on the next login.
            if (patient.getQRProfileFileUri().isEmpty()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // The compact image uses the bg colour and the true flag of createQrCode, sized to
                // half the screen width. For example, a 1080-pixel-wide screen gives 540.
                Bitmap bitmap = AppUtils.createQrCode(LanreRo.instance.getApplicationContext(),
                        patient.getUrl(),
                        (ScreenSize.getScreenWidth(LanreRo.instance.getApplicationContext()) / 2),
                        LanreRo.instance.getApplicationContext().getResources().getColor(R.color.bg), true);
                // PNG is lossless, so the quality argument of 100 does not change the output. The
                // bytes are buffered in memory before the file is opened.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                // The file name embeds the patient's first and last names. Both images pass the
                // same first argument, built from the patient id.
                File qrFile = AppFileManager.getInstance(LanreRo.instance.getApplicationContext()).getFile("QR_" + patient.getId(), "QR_MINI_MMB_" + patient.getFirstName() + "_" + patient.getLastName() + ".png");

                try {
                    FileOutputStream out = new FileOutputStream(qrFile);
                    out.write(byteArray);
                    out.close();
                    stream.close();

                    // The path is recorded only after the write and both closes have succeeded.
                    patient.setQRProfileFileUri(qrFile.getPath());
                } catch (IOException e) {
                    Log.e(TAG, "QRCodeGeneratorAsyncTask-doInBackground", e);
                }
            }

            // The full image differs from the compact one only in its white colour, its false flag
            // and its file name.
            if (patient.getQRFullFileUri().isEmpty()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                Bitmap bitmap = AppUtils.createQrCode(LanreRo.instance.getApplicationContext(),
                        patient.getUrl(),
                        (ScreenSize.getScreenWidth(LanreRo.instance.getApplicationContext()) / 2),
                        LanreRo.instance.getApplicationContext().getResources().getColor(android.R.color.white), false);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                File qrFile = AppFileManager.getInstance(LanreRo.instance.getApplicationContext()).getFile("QR_" + patient.getId(), "QR_MMB_" + patient.getFirstName() + "_" + patient.getLastName() + ".png");

                try {
                    FileOutputStream out = new FileOutputStream(qrFile);
                    out.write(byteArray);
                    out.close();
                    stream.close();

                    patient.setQRFullFileUri(qrFile.getPath());
                } catch (IOException e) {
                    Log.e(TAG, "QRCodeGeneratorAsyncTask-doInBackground", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after both steps even when a write failed, so the listener can receive a
            // patient with an empty path.
            if (listener != null)
                listener.onPatientReady(patient);
        }

        public interface QRCodeListener {
            void onPatientReady(Patient p);
        }
    }

    /**
     * Builds the partial update body by comparing newUser with the current patient, or with the
     * pro when no patient is set. Only fields that differ are added, keyed by server field names.
     * First name, last name, password, email and gender are compared by calling equals on the new
     * values, so those must be non-null. A null birth date or address means unchanged rather than
     * cleared. Example: if only the email differs, the map holds one entry, email.
     */
    private HashMap<String, Object> changedUserFields(User newUser) {
        User user = (patient == null) ? pro : patient;
        HashMap<String, Object> fields = new HashMap<>();

        if (!newUser.getFirstName().equals(user.getFirstName()))
            fields.put("firstname", newUser.getFirstName());
        if (!newUser.getLastName().equals(user.getLastName()))
            fields.put("lastname", newUser.getLastName());
        if (!newUser.getP().equals(user.getP()))
            fields.put("password", newUser.getP());
        if (!newUser.getEmail().equals(user.getEmail()))
            fields.put("email", newUser.getEmail());
        if (!newUser.getGender().equals(user.getGender()))
            fields.put("gender", newUser.getGender());

        if (newUser.getBirthDate() != null && !newUser.getBirthDate().equals(user.getBirthDate()))
            fields.put("birthdate", newUser.getBirthDate());

        if (newUser.getAddress() != null && !newUser.getAddress().equals(user.getAddress()))
            fields.put("address", newUser.getAddress());

        return fields;
    }

    /**
     * Records a photo the server has accepted and makes sure its bytes are kept locally. The photo
     * is marked uploaded and compared with the row stored for the current user. A download follows
     * only when the relevant copy lacks bytes. The downloaded bytes are set on p, with rotation
     * reset to 0, before p is updated. The callback may be null.
     */
    private void storeProfilePhoto(ProfilePhoto p, PhotoUploadCallback callback) {
        boolean doLoad;
        ApiClient.UserType type;
        ProfilePhoto dbPhoto;
        p.setUploaded(true);

        if (patient == null) {
            dbPhoto = photoDao.findByUserId(pro.getId());
            type = ApiClient.UserType.PRO;
        } else {
            dbPhoto = photoDao.findByUserId(patient.getId());
            type = ApiClient.UserType.PATIENT;
        }

        // No stored photo: p is inserted, and it is downloaded only if it arrived without bytes.
        if (dbPhoto == null) {
            photoDao.insert(p);
            doLoad = (p.getFile() == null);
        } else if (!p.getName().equals(dbPhoto.getName())) {
            photoDao.deleteById(dbPhoto.getId());
            photoDao.insert(p);
            doLoad = (p.getFile() == null);
        } else {
            doLoad = dbPhoto.getFile() == null;
        }

        if (doLoad) {
            ApiClient.getInstance().downloadFile(
                    type,
                    getCurrentUser(),
                    p.getName(),
                    new Callbacks.BytesCallback() {
                        @Override
                        public void onBytes(byte[] bytes) {
                            p.setFile(bytes);
                            p.setRotation(0);
                            photoDao.update(p);

                            if (callback != null)
                                callback.onPhotoUploaded(p);
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            if (callback != null)
                                callback.onError(error);
                        }
                    }
            );
        } else {
            if (callback != null)
                callback.onPhotoUploaded(p);
        }
    }

    /**
     * Login outcome. The method called depends on the kind of profile the server exports, or is
     * onNoUser for the 400_2 and 400_3 errors when a user is already held.
     */
    public interface LoginCallback {
        void onPatientLogin(String version, Patient patient);

        void onNoUser();

        void onProLogin(String version, Pro pro);

        void onLoginError(ErrorCode error);
    }

    public interface PatientRegisterCallback {
        void onSuccess();

        void onError(ErrorCode error);
    }

    /**
     * onValidated carries the flag the server sends during pro registration, separately from
     * success or error.
     */
    public interface ProRegisterCallback {
        void onSuccess();

        void onRegisterError(ErrorCode error);

        void onValidated(boolean validated);
    }

    public interface SendCallback {
        void onSent();

        void onError(ErrorCode error);
    }

    public interface PhoneCallback {
        void onSuccess();

        void onPhoneError(ErrorCode error);
    }

    public interface PhoneVerifyCallback {
        void onPhoneVerified();

        void onPhoneVerifyError(ErrorCode error);
    }

    public interface PatientUpdateCallback {
        void onPatientUpdated();

        void onPatientUpdateError(ErrorCode error);
    }

    public interface ProUpdateCallback {
        void onSuccess();

        void onError(ErrorCode error);
    }

    public interface PhotoUploadCallback {
        void onPhotoUploaded(ProfilePhoto photo);

        void onError(ErrorCode error);
    }

    /**
     * onSuccess means no photo is stored for the user, while onPhotoLoaded delivers one with its
     * bytes.
     */
    public interface PhotoCallback {
        void onSuccess();

        void onPhotoLoaded(ProfilePhoto photo);

        void onPhotoError(ErrorCode error);
    }

    public interface UnsubscribeCallback {
        void onSuccess();

        void onError(ErrorCode error);
    }

    public interface VerificationMailCallback {
        void onSuccess();

        void onError(ErrorCode error);
    }

    /**
     * Shared body of the three public login variants. The email is looked up among stored
     * patients, then pros. When neither has it, a blank Patient carries the credentials and
     * userKnown is false. With alreadyKnown, the session duration is set from longSession before
     * the request and the session timestamp is taken from the response. loginSimple leaves both
     * untouched.
     */
    private void login(final String email, final String password, boolean alreadyKnown, final boolean longSession, final LoginCallback callback) {
        User user = findUserByEmail(email);
        boolean userKnown = false;

        if (user == null) {
            user = new Patient();
            userKnown = false;
        } else {
            userKnown = true;
        }

        user.setEmail(email);
        user.setP(password);

        // Example: longSession true picks getSessionDurationMax and false picks
        // getSessionDurationMin. scheduleSessionExpiry later reads whichever value was stored.
        if (alreadyKnown)
            AppPreferences.setSessionDuration(longSession ? AppPreferences.getSessionDurationMax() : AppPreferences.getSessionDurationMin());

        ApiClient.getInstance().connectOrFetch(
                user,
                userKnown,
                AppPreferences.getPushToken(),
                AppUtils.getAndroidId(LanreRo.instance.getApplicationContext()),
                alreadyKnown,
                new Callbacks.ExportDataCallback() {
                    @Override
                    public void onPatientExported(String version, Patient p, ProfilePhoto photo, List<Doctor> doctors,
                                                  List<EmergencyContact> contacts, List<Access> accesses,
                                                  List<Activity> activities, Imc imc, List<PatientEmergencyHealth> diseases,
                                                  List<PatientEmergencyHealth> allergies, List<PatientEmergencyHealth> treatments,
                                                  List<PatientEmergencyHealth> transplants, List<PatientEmergencyHealth> vaccins, List<PatientEmergencyHealth> histories,
                                                  List<Health> history, List<Event> events) {

                        // The password passed in is set on the exported patient before saving, so
                        // the stored row and preferences keep it.
                        p.setP(password);

                        Patient dbPatient = patientDao.findById(p.getId());

                        // A new patient is inserted, and an insert result of -1 ends the login
                        // with error_1006. An existing row lends its QR file paths to p before the
                        // update, so images already on disk are not regenerated.
                        if (dbPatient == null) {
                            long res = patientDao.insert(p);
                            if (res == -1) {
                                callback.onLoginError(ErrorCode.error_1006);
                                return;
                            }
                        } else {
                            p.setQRProfileFileUri(dbPatient.getQRProfileFileUri());
                            p.setQRFullFileUri(dbPatient.getQRFullFileUri());
                            patientDao.update(p);
                        }
                        // From here the exported patient becomes the session user. The second
                        // update writes the same object again.
                        patient = p;

                        AppPreferences.setConnectedUser(patient);
                        patientDao.update(patient);
                        if (alreadyKnown) AppPreferences.setSessionTimestamp(patient.getTimestampLastUserGet());

                        // The photo is stored without a callback, so any download it starts
                        // finishes independently of the login callback.
                        if (photo != null) storeProfilePhoto(photo, null);

                        // Each manager receives its list as exported. Doctors are replaced
                        // wholesale by first deleting the patient's rows, so a null doctor list
                        // leaves none.
                        EmergencyContactManager.getInstance().saveContacts(contacts);
                        AccessManager.getInstance().saveAccesses(accesses);
                        ActivityManager.getInstance().saveActivities(activities);
                        doctorDao.deleteByPatientId(p.getId());
                        if (doctors != null) {
                            for (Doctor doctor : doctors)
                                doctorDao.insert(doctor);
                        }
                        if (imc != null) EmergencyHealthManager.getInstance().saveImc(imc);
                        EmergencyHealthManager.getInstance().saveDiseases(diseases);
                        EmergencyHealthManager.getInstance().saveAllergies(allergies);
                        EmergencyHealthManager.getInstance().saveTreatments(treatments);
                        EmergencyHealthManager.getInstance().saveTransplants(transplants);
                        EmergencyHealthManager.getInstance().saveVaccines(vaccins);
                        EmergencyHealthManager.getInstance().saveHistories(histories);
                        EventSyncManager.getInstance().saveEvents(events);
                        HealthSyncManager.getInstance().syncHealths(history);

                        // Subscriptions are rebuilt from the patient's own list after its old rows
                        // are deleted.
                        subscriptionDao.deleteByPatientId(p.getId());
                        for (PatientSubscription subscription : p.getListPatientSubscription())
                            subscriptionDao.insert(subscription);

                        // QR code files are generated only when missing
                        if (patientDao.findById(p.getId()).getQRProfileFileUri().isEmpty() ||
                                patientDao.findById(p.getId()).getQRFullFileUri().isEmpty()) {

                            // The task changes this same patient instance. Only after it finishes
                            // are the paths saved, the session timer armed and the caller told, so
                            // onPatientLogin follows the QR step.
                            new QRCodeGeneratorTask(patient, new QRCodeGeneratorTask.QRCodeListener() {
                                @Override
                                public void onPatientReady(Patient p) {
                                    patient = p;
                                    AppPreferences.setConnectedUser(patient);
                                    patientDao.update(patient);

                                    scheduleSessionExpiry();
                                    callback.onPatientLogin(version, p);
                                }
                            }).execute();
                        } else {
                            scheduleSessionExpiry();
                            callback.onPatientLogin(version, p);
                        }
                    }

                    @Override
                    public void onProExported(String version, Pro p, ProfilePhoto photo, List<ProSpeciality> specialities,
                                              List<PatientForPro> patients) {

                        // Same pattern as the patient path: the password is set again, the pro is
                        // inserted or updated, and an insert result of -1 maps to error_1006.
                        p.setP(password);
                        Pro dbPro = proDao.findById(p.getId());

                        if (dbPro == null) {
                            long res = proDao.insert(p);
                            if (res == -1) {
                                callback.onLoginError(ErrorCode.error_1006);
                                return;
                            }
                        } else {
                            proDao.update(p);
                        }
                        pro = p;

                        AppPreferences.setConnectedUser(pro);
                        proDao.update(pro);
                        if (alreadyKnown) AppPreferences.setSessionTimestamp(pro.getTimestampLastUserGet());

                        if (photo != null) storeProfilePhoto(photo, null);

                        // Specialities are replaced by deleting the pro's rows and inserting the
                        // exported ones. The patients linked to the pro go to
                        // PatientForProSyncManager.
                        proSpecialityDao.deleteByProId(p.getId());
                        for (ProSpeciality proSpeciality : specialities)
                            proSpecialityDao.insert(proSpeciality);

                        PatientForProSyncManager.getInstance().syncPatientsForPro(patients);

                        scheduleSessionExpiry();
                        callback.onProLogin(version, p);
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        // error_400_2 and error_400_3 become onNoUser only when a user is already
                        // held, for instance one restored from preferences. Otherwise, and for
                        // every other code, onLoginError is called.
                        if ((error == ErrorCode.error_400_2 || error == ErrorCode.error_400_3) && getInstance().getCurrentUser() != null) {
                            callback.onNoUser();
                            return;
                        }

                        callback.onLoginError(error);
                    }
                }
        );
    }

    // Flags the session as expired once the configured duration (in minutes) has elapsed
    private void scheduleSessionExpiry() {
        // Elapsed is the user's last fetch timestamp minus the stored session timestamp, and the
        // duration setting is multiplied by 60 before the two are compared.
        long millisUntilFinished = getCurrentUser().getTimestampLastUserGet() - AppPreferences.getSessionTimestamp();
        long sessionDuration = AppPreferences.getSessionDuration() * 60;

        if (millisUntilFinished > sessionDuration) {
            sessionExpired = true;
            return;
        }

        // Any previous timer is cancelled first, so two countdowns cannot both write
        // sessionExpired.
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }

        // onTick keeps the flag false during the countdown and onFinish sets it. Example: a
        // duration of 30 gives 1800. An elapsed value of 600 makes the timer run 1000 × 1200 =
        // 1,200,000 ms. An elapsed value of 2000 exceeds 1800, so the flag is set at once with no
        // timer.
        sessionTimer = new CountDownTimer(1000 * (sessionDuration - millisUntilFinished), 1) {
            @Override
            public void onTick(long l) {
                sessionExpired = false;
            }

            @Override
            public void onFinish() {
                sessionExpired = true;
            }
        };
        sessionTimer.start();
    }

    /**
     * Patients are searched first, so an email present in both tables resolves to the patient.
     * Returns null when neither table has it.
     */
    public User findUserByEmail(String email) {
        User p = patientDao.findByEmail(email);
        return (p == null ? proDao.findByEmail(email) : p);
    }

    /**
     * Reports only through the callback. It sends error_400_3 when no user is held, onSuccess when
     * no photo row exists, and otherwise onPhotoLoaded with the bytes.
     */
    public void getProfilePhoto(PhotoCallback callback) {
        if (patient == null && pro == null) {
            callback.onPhotoError(ErrorCode.error_400_3);
            return;
        }

        ProfilePhoto photo;
        ApiClient.UserType type;

        if (patient == null) {
            photo = photoDao.findByUserId(pro.getId());
            type = ApiClient.UserType.PRO;
        } else {
            photo = photoDao.findByUserId(patient.getId());
            type = ApiClient.UserType.PATIENT;
        }

        if (photo == null) {
            callback.onSuccess();
            return;
        }

        // Missing bytes are fetched once and written into the row, so later calls are answered
        // from the database.
        if (photo.getFile() == null) {
            final ProfilePhoto p = photo;
            ApiClient.getInstance().downloadFile(
                    type,
                    getCurrentUser(),
                    p.getName(),
                    new Callbacks.BytesCallback() {
                        @Override
                        public void onBytes(byte[] bytes) {
                            p.setFile(bytes);
                            photoDao.update(p);
                            callback.onPhotoLoaded(p);
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            callback.onPhotoError(error);
                        }
                    }
            );
        } else {
            callback.onPhotoLoaded(photo);
        }
    }

    /**
     * Chooses the pro or patient mail endpoint by the active user. The callback may be null only
     * when no user is signed in, because the other branches call it without a check.
     */
    public void resendVerificationMail(final VerificationMailCallback callback) {
        if (patient == null && pro == null) {
            if (callback != null) callback.onError(ErrorCode.error_400_3);
            return;
        }

        if (patient == null) {
            ApiClient.getInstance().sendMailVerificationPro(
                    pro,
                    new Callbacks.MailVerificationCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            callback.onError(error);
                        }
                    }
            );
        } else {
            ApiClient.getInstance().sendMailVerificationPatient(
                    patient,
                    new Callbacks.MailVerificationCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            callback.onError(error);
                        }
                    }
            );
        }
    }

    /**
     * Only a patient can unsubscribe. With no patient, the method returns without calling the
     * callback.
     */
    public void unsubscribe(final UnsubscribeCallback callback) {
        if (patient == null) return;

        ApiClient.getInstance().unsubscribe(
                patient,
                new Callbacks.UnsubscribeCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onError(error);
                    }
                }
        );
    }

    /**
     * Sends only what differs from the held patient. The fields from changedUserFields are joined
     * by the social and mutual numbers, the distinguish and body ids, and the photo visibility.
     * With nothing changed, the callback fires at once and no request is made. On success the
     * local patient, photo and doctors are rewritten.
     */
    public void updatePatient(final Patient patient, final ProfilePhoto photo, final List<Doctor> doctors, final PatientUpdateCallback callback) {
        final HashMap<String, Object> changes = changedUserFields(patient);

        // A null protection number means unchanged, not cleared.
        if (patient.getNumberSocialProtection() != null && !patient.getNumberSocialProtection().equals(this.patient.getNumberSocialProtection()))
            changes.put("socialnumber", patient.getNumberSocialProtection());
        if (patient.getNumberOptionalProtection() != null && !patient.getNumberOptionalProtection().equals(this.patient.getNumberOptionalProtection()))
            changes.put("mutualnumber", patient.getNumberOptionalProtection());
        if (patient.getDistinguishId() != this.patient.getDistinguishId())
            changes.put("distinguish_id", patient.getDistinguishId());
        if (patient.getBodyId() != this.patient.getBodyId())
            changes.put("body_id", patient.getBodyId());

        // The visibility of the currently stored photo is the reference. A changed visibility, or
        // any visibility when no photo is stored, is sent as part of the profile update.
        ProfilePhoto lastPhoto = (this.patient == null) ? photoDao.findByUserId(pro.getId()) : photoDao.findByUserId(this.patient.getId());
        if (photo != null && (lastPhoto == null || photo.getVisibilityId() != lastPhoto.getVisibilityId()))
            changes.put("visibility_id", photo.getVisibilityId());

        boolean doctorsChanged = false;
        // A null doctors argument means the list was not edited. The list counts as changed when
        // its length differs or any id differs at the same position. Example: stored ids [3,5]
        // against given [5,3] differ at index 0, so doctorsChanged is true even though only the
        // order moved.
        if (doctors != null) {
            List<Doctor> dbDoctors = getDoctors();

            if (dbDoctors.size() != doctors.size()) {
                doctorsChanged = true;
            } else {
                for (int i = 0; i < doctors.size(); ++i) {
                    if (i == doctors.size() || doctors.get(i).getId() != dbDoctors.get(i).getId()) {
                        doctorsChanged = true;
                        break;
                    }
                }
            }
        }

        if (changes.size() == 0 && !doctorsChanged) {
            callback.onPatientUpdated();
            return;
        }

        // The request is made against the held patient. The edited copy replaces it locally only
        // after success.
        ApiClient.getInstance().updateProfilePatient(this.patient,
                changes,
                doctorsChanged ? doctors : null,
                new Callbacks.UpdateProfilePatientCallback() {
                    @Override
                    public void onSuccess(List<Long> ids) {
                        // The photo row is updated only when visibility was part of the request.
                        if (changes.containsKey("visibility_id"))
                            photoDao.update(photo);

                        patientDao.update(patient);

                        AppPreferences.setConnectedUser(patient);
                        UserSessionManager.this.patient = patient;

                        // Server ids are assigned to the doctors by position after the old rows
                        // are deleted, so ids must hold at least doctors.size() entries. When ids
                        // is null, the local doctors stay as they were.
                        if (ids != null) {
                            doctorDao.deleteByPatientId(UserSessionManager.this.patient.getId());
                            for (int i = 0; i < doctors.size(); ++i) {
                                Doctor d = doctors.get(i);
                                d.setId(ids.get(i));

                                doctorDao.insert(d);
                            }
                        }

                        callback.onPatientUpdated();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onPatientUpdateError(error);
                    }
                });
    }

    /**
     * Pro counterpart of updatePatient. The pro phone and the ADELI, RPPS and FINESS codes join
     * the common fields, and a null value means unchanged.
     */
    public void updatePro(final Pro pro, final LinkedHashMap<Long, Speciality> specialities, final ProUpdateCallback callback) {
        final HashMap<String, Object> changes = changedUserFields(pro);

        if (pro.getProPhone() != null && !pro.getProPhone().equals(this.pro.getProPhone()))
            changes.put("pro_phone", pro.getProPhone());
        if (pro.getCodeAdeli() != null && !pro.getCodeAdeli().equals(this.pro.getCodeAdeli()))
            changes.put("adeli", pro.getCodeAdeli());
        if (pro.getCodeRPPS() != null && !pro.getCodeRPPS().equals(this.pro.getCodeRPPS()))
            changes.put("rpps", pro.getCodeRPPS());
        if (pro.getCodeFiness() != null && !pro.getCodeFiness().equals(this.pro.getCodeFiness()))
            changes.put("finess", pro.getCodeFiness());

        // The map's values are copied in insertion order. A null map leaves specialities
        // untouched. An empty map is still sent, and on success it clears them all locally.
        final List<Speciality> capturedSpecialities =
                (specialities != null) ? new ArrayList<>(specialities.values()) : null ;


        // Example: when no field changed and specialities is null, onSuccess is called with no
        // request.
        if (changes.size() == 0 && capturedSpecialities == null) {
            callback.onSuccess();
            return;
        }

        ApiClient.getInstance().updateProfilePro(this.pro,
                changes,
                capturedSpecialities,
                new Callbacks.UpdateProfileProCallback() {
                    @Override
                    public void onSuccess() {
                        if (capturedSpecialities != null) {
                            // The rows are rebuilt from the captured list, pairing the held pro's
                            // id with each speciality id.
                            proSpecialityDao.deleteByProId(UserSessionManager.this.pro.getId());

                            for (Speciality s : capturedSpecialities) {
                                ProSpeciality proSpeciality = new ProSpeciality(
                                        UserSessionManager.this.pro.getId(),
                                        s.getId()
                                );
                                proSpecialityDao.insert(proSpeciality);
                            }
                        }

                        // The edited pro replaces the held one only after the server accepts the
                        // change.
                        proDao.update(pro);
                        AppPreferences.setConnectedUser(pro);

                        UserSessionManager.this.pro = pro;

                        callback.onSuccess();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Uploads the image file first. The server's id and name are then stored through
     * storeProfilePhoto, which may download the bytes again.
     */
    public void savePhoto(final ProfilePhoto photo, File f, final PhotoUploadCallback listener) {
        if (patient == null && pro == null) {
            if (listener != null) listener.onError(ErrorCode.error_400_3);
            return;
        }

        // The upload goes to the pro or patient endpoint by active user and carries the photo's
        // visibility. The returned id and name are set on the same photo object before it is
        // stored.
        ApiClient.UserType type = (patient == null) ? ApiClient.UserType.PRO : ApiClient.UserType.PATIENT;
        ApiClient.getInstance().updateProfilePhoto(
                type,
                getCurrentUser(),
                f,
                photo.getVisibilityId(),
                new Callbacks.UpdateProfilePhotoCallback() {
                    @Override
                    public void onSuccess(long id, String name) {
                        photo.setId(id);
                        photo.setName(name);

                        storeProfilePhoto(photo, listener);
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        listener.onError(error);
                    }
                });
    }

    /**
     * Asks the server to start validating a new number. On success the phone is saved locally as
     * unverified until verifyPhone confirms it with the SMS code.
     */
    public void updatePhone(final String phone, final PhoneCallback callback) {
        if (patient == null && pro == null) {
            if (callback != null) callback.onPhoneError(ErrorCode.error_400_3);
            return;
        }

        if (patient == null) {
            ApiClient.getInstance().validatePhonePro(
                    pro,
                    phone,
                    new Callbacks.PhoneValidationCallback() {
                        @Override
                        public void onSuccess() {
                            pro.setPhone(phone);
                            pro.setVerified(false);

                            proDao.update(pro);

                            AppPreferences.setConnectedUser(pro);

                            callback.onSuccess();
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            callback.onPhoneError(error);
                        }
                    }
            );
        } else {
            ApiClient.getInstance().validatePhonePatient(
                    patient,
                    phone,
                    new Callbacks.PhoneValidationCallback() {
                        @Override
                        public void onSuccess() {
                            patient.setPhone(phone);
                            patient.setVerified(false);

                            patientDao.update(patient);

                            AppPreferences.setConnectedUser(patient);

                            callback.onSuccess();
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            callback.onPhoneError(error);
                        }
                    }
            );
        }
    }

    /**
     * Completes the phone check with the SMS code. The phone stored is the value the server
     * returns, not the one given to updatePhone, and the user is marked verified.
     */
    public void verifyPhone(final String code, final PhoneVerifyCallback callback) {
        if (patient == null && pro == null) {
            if (callback != null) callback.onPhoneVerifyError(ErrorCode.error_400_3);
            return;
        }

        if (patient == null) {
            ApiClient.getInstance().validateSmsPro(
                    pro,
                    code,
                    new Callbacks.SmsValidationCallback() {
                        @Override
                        public void onError(ErrorCode error) {
                            callback.onPhoneVerifyError(error);
                        }

                        @Override
                        public void onSuccess(String result) {
                            pro.setPhone(result);
                            pro.setVerified(true);

                            proDao.update(pro);

                            AppPreferences.setConnectedUser(pro);

                            callback.onPhoneVerified();
                        }
                    }
            );
        } else {
            ApiClient.getInstance().validateSmsPatient(
                    patient,
                    code,
                    new Callbacks.SmsValidationCallback() {
                        @Override
                        public void onError(ErrorCode error) {
                            callback.onPhoneVerifyError(error);
                        }

                        @Override
                        public void onSuccess(String result) {
                            patient.setPhone(result);
                            patient.setVerified(true);

                            patientDao.update(patient);

                            AppPreferences.setConnectedUser(patient);

                            callback.onPhoneVerified();
                        }
                    }
            );
        }
    }

    /**
     * Actions
     */
    public void loginSimple(String email, String password, LoginCallback callback) {
        // No session duration or timestamp changes here, so expiry uses whatever values are
        // already stored.
        login(email, password, false, false, callback);
    }

    /**
     * Sends the ADELI, RPPS and FINESS codes through the server's report endpoint for a manual
     * check. The caller is told only whether sending worked.
     */
    public void reportProfilePro(String adeli, String rpps, String finess, final SendCallback callback) {
        // Unlike most actions in this class, no current-user check comes before the request.
        ApiClient.getInstance().reportProfilePro(
                adeli,
                rpps,
                finess,
                new Callbacks.ReportProfileCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSent();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onError(error);
                    }
                }
        );
    }

    /**
     * Creates a patient account. The password is hashed with SHA-512 into hex before it is sent
     * and stored, so the local row holds the hash. On success the server id and timestamp are set,
     * the row is inserted and the patient becomes the session user. The how and partnerCode values
     * go only to the server.
     */
    public void registerPatient(final String email,
                                final String password,
                                final String lastname,
                                final String firstname,
                                final String birthdate,
                                final String gender,
                                final String how,
                                final String partnerCode,
                                final PatientRegisterCallback callback) {

        final String newPassword = AppUtils.sha512Hex(password);
        final Patient patient = new Patient();

        patient.setFirstName(firstname);
        patient.setLastName(lastname);
        patient.setEmail(email);
        patient.setP(newPassword);
        patient.setGender(gender);
        patient.setBirthDate(birthdate);
        patient.setVerified(false);

        ApiClient.getInstance().createAccountPatient(
                email,
                newPassword,
                lastname,
                firstname,
                birthdate,
                gender,
                how,
                partnerCode,
                AppUtils.getAndroidId(LanreRo.instance.getApplicationContext()),
                new Callbacks.CreateAccountPatientCallback() {
                    @Override
                    public void onSuccess(long id, long timestamp) {
                        patient.setId(id);
                        patient.setCreationDate(timestamp);

                        patientDao.insert(patient);

                        AppPreferences.setConnectedUser(patient);
                        UserSessionManager.this.patient = patient;

                        callback.onSuccess();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onError(error);
                    }
                }
        );
    }

    /**
     * alreadyKnown is true, so the session duration comes from longSession and the session
     * timestamp is refreshed.
     */
    public void loginWithUpdate(String email, String password, boolean longSession, LoginCallback callback) {
        login(email, password, true, longSession, callback);
    }

    /**
     * With notifyServer and a user held, calls logoutOtherDevices with this device's Android id.
     * Local session state is then cleared whether or not that request was made.
     */
    public void logout(boolean notifyServer) {
        if (notifyServer && (patient != null || pro != null)) {
            final ApiClient.UserType type = (patient == null) ? ApiClient.UserType.PRO : ApiClient.UserType.PATIENT;
            ApiClient.getInstance().logoutOtherDevices(
                    type,
                    getCurrentUser(),
                    AppUtils.getAndroidId(LanreRo.instance.getApplicationContext())
            );
        }
        // Preferences are cleared first, so an instance built later restores no user.
        AppPreferences.setConnectedUser(null);
        AppPreferences.setLastConsultationPatientId(0);

        // Callers still holding this object keep a detached, emptied session, since its fields are
        // nulled as well.
        instance = null;
        patient = null;
        pro = null;
        // The session timer is cancelled here, since the next instance cannot reach it.
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
        sessionExpired = false;
    }

    /**
     * Pro counterpart of registerPatient. The force value is passed straight to the server, and
     * the validated value from onFlag is forwarded to onValidated.
     */
    public void registerPro(boolean force,
                            final String email,
                            final String password,
                            final String lastname,
                            final String firstname,
                            final String phone,
                            final String address,
                            final String codeAdeli,
                            final String codeRPPS,
                            final String codeFiness,
                            final String gender,
                            final String how,
                            final ProRegisterCallback callback) {

        final String newPassword = AppUtils.sha512Hex(password);
        final Pro pro = new Pro();

        pro.setFirstName(firstname);
        pro.setLastName(lastname);
        pro.setProPhone(phone);
        pro.setAddress(address);
        pro.setCodeAdeli(codeAdeli);
        pro.setCodeRPPS(codeRPPS);
        pro.setCodeFiness(codeFiness);
        pro.setEmail(email);
        pro.setP(newPassword);
        pro.setGender(gender);
        pro.setVerified(false);

        ApiClient.getInstance().createAccountPro(force,
                email,
                newPassword,
                lastname,
                firstname,
                phone,
                address,
                codeAdeli,
                codeRPPS,
                codeFiness,
                gender,
                how,
                AppUtils.getAndroidId(LanreRo.instance.getApplicationContext()),
                new Callbacks.CreateAccountProCallback() {
                    @Override
                    public void onSuccess(long id, long timestamp) {
                        pro.setId(id);
                        pro.setCreationDate(timestamp);

                        proDao.insert(pro);

                        AppPreferences.setConnectedUser(pro);
                        UserSessionManager.this.pro = pro;

                        callback.onSuccess();
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        callback.onRegisterError(error);
                    }

                    @Override
                    public void onFlag(boolean validated) {
                        callback.onValidated(validated);
                    }
                }
        );
    }

    /**
     * Returns the patient when one is set, otherwise the pro, and null when nobody is signed in.
     */
    public User getCurrentUser() {
        return (patient == null) ? pro : patient;
    }

    /**
     * Reloads the stored user for this email into the session and preferences. Both tables are
     * checked, and if the email is in both, the pro is written to preferences last. Nothing
     * changes when neither table has it.
     */
    public void refreshUser(String email) {
        if (patientDao.findByEmail(email) != null) {
            patient = patientDao.findByEmail(email);
            AppPreferences.setConnectedUser(patient);
        }

        if (proDao.findByEmail(email) != null) {
            pro = proDao.findByEmail(email);
            AppPreferences.setConnectedUser(pro);
        }
    }

    /**
     * Always a long session, because alreadyKnown and longSession are both true.
     */
    public void loginAndSync(String email, String password, LoginCallback callback) {
        login(email, password, true, true, callback);
    }

    /**
     * Requires a signed-in patient, since patient.getId() is read directly.
     */
    public ArrayList<Pair<PatientSubscription, Subscription>> getSubscriptions() {
        return subscriptionDao.findWithSubscriptions(patient.getId());
    }

    /**
     * Returns an empty list rather than null when no patient is held, so updatePatient can compare
     * sizes safely.
     */
    public List<Doctor> getDoctors() {
        List<Doctor> doctors = new ArrayList<>();

        if (patient != null)
            doctors = doctorDao.findByPatientId(patient.getId());

        return doctors;
    }

    /**
     * Returns an empty map when no pro is held.
     */
    public LinkedHashMap<Long, Speciality> getSpecialities() {
        LinkedHashMap<Long, Speciality> specialities = new LinkedHashMap<>();

        if (pro != null)
            specialities = specialityDao.findByProId(pro.getId());

        return specialities;
    }

    /**
     * False until the timer finishes or the elapsed check finds the session past its duration.
     */
    public boolean isSessionExpired() {
        return sessionExpired;
    }

    /**
     * Returns the patient's tuto flag, and false for a pro or when no user is held.
     */
    public boolean isTutorialSeen() {
        return (patient != null) && patient.isTuto();
    }

    /**
     * Sends tuto=false for the held patient. Local state changes only on success and errors are
     * ignored, so the flag stays as it was if the request fails.
     */
    public void disableTutorial() {
        HashMap<String, Object> changes = new HashMap<>();
        changes.put("tuto", false);

        ApiClient.getInstance().updateProfilePatient(
                patient,
                changes,
                null,
                new Callbacks.UpdateProfilePatientCallback() {
                    @Override
                    public void onSuccess(List<Long> ids) {
                        patient.setTuto(false);
                        patientDao.update(patient);

                        AppPreferences.setConnectedUser(patient);
                    }

                    @Override
                    public void onError(ErrorCode error) {}
                }
        );
    }
}
