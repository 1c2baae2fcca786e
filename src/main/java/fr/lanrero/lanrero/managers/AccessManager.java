/*
 * Keeps the logged-in user's accesses in step between the server and the local access table. Each
 * write method first checks that a user is logged in. It then calls ApiClient with the current
 * user, and in the anonymous callback it fills the Access object from the server's answer and
 * writes it to the local table before telling the caller. getAccesses and saveAccesses work only
 * on the local table, keyed by the current user's id. Doctor entries get readable speciality names
 * from ReferenceDataManager.
 */
package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.models.EmergencyInfo;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Main data access methods
 * Server calls are asynchronous and return using a callback
 */
public class AccessManager extends AbstractManager {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards, so all
     * callers share one AccessDao.
     */
    private static AccessManager instance;

    private AccessDao accessTable;

    public static AccessManager getInstance() {
        if (instance == null) {
            instance = new AccessManager();
        }
        return instance;
    }

    private AccessManager() {
        accessTable = new AccessDao();
    }

    /**
     * Turns speciality ids into one comma-separated text, e.g. ids whose rows are named
     * "Cardiology" and "Neurology" give "Cardiology, Neurology". Names follow the order
     * ReferenceDataManager returns them, and ids it cannot find add nothing. A null or empty list
     * gives "".
     */
    private String buildSpecialityNames(List<Long> specialityIds) {
        if (specialityIds != null && specialityIds.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (Speciality speciality: ReferenceDataManager.getInstance().getSpecialities(specialityIds)) {
                builder.append(speciality.getName());
                builder.append(", ");
            }
            // Drops the trailing ", ". If no speciality matches the ids, the builder is empty and
            // "" is returned.
            return builder.length() == 0 ? "" : builder.substring(0, builder.length() - 2);
        }
        return "";
    }

    /**
     * Asks the server for an access code for the given id, tagged PRO when the current user is a
     * Pro and PATIENT otherwise. Nothing is stored locally; the outcome is only passed on.
     */
    public void requestPatientAccess(long id, final PatientAccessCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            // we need to be logged in
            if (callback != null) {
                // error_400_3 is what the login checks in this class report; the server is not
                // contacted in that case.
                callback.onError(ErrorCode.error_400_3);
            }
            return;
        }
        ApiClient.UserType userType = ApiClient.UserType.PATIENT;
        if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
            userType = ApiClient.UserType.PRO;
        }
        ApiClient.getInstance().requestAccessCode(userType, UserSessionManager.getInstance().getCurrentUser(), id, new Callbacks.RequestAccessCodeCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Creates the access on the server, and the server's answer picks the branch. A patient-side
     * access gets its id, creation date and code filled in. A doctor-side access also gets an
     * address, a mail and speciality names. In both branches the filled Access is inserted locally
     * before the caller is told.
     */
    public void createAccess(final Access access, final CreateAccessCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            // we need to be logged in
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
            return;
        }
        ApiClient.getInstance().addAccess(UserSessionManager.getInstance().getCurrentUser(), access, new Callbacks.AddAccessCallback() {
            @Override
            public void onCreatedPatient(long accessId, long date, String code) {
                access.setDoctor(false);
                access.setId(accessId);
                access.setTimestampCreationDate(date);
                access.setAccessCode(code);
                accessTable.insert(access);
                callback.onCreatedPatient(access);
            }

            @Override
            public void onCreatedDoctor(long accessId, long date, String code, List<Long> specialityIds, String place, String mail) {
                access.setDoctor(true);
                access.setId(accessId);
                access.setTimestampCreationDate(date);
                access.setAccessCode(code);
                access.setDoctorAddress(place);
                access.setDoctorMail(mail);
                // The local row keeps names rather than ids, resolved here from the local
                // speciality table; ids not yet stored there are dropped from the text.
                access.setDoctorSpecialities(buildSpecialityNames(specialityIds));
                accessTable.insert(access);
                callback.onCreatedDoctor(access);
            }

            @Override
            public void onSuccess() {
                // Passed on without writing any local row.
                callback.onSuccess();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Deletes on the server first and only then from the local table. If the server succeeds but
     * no local row has this access's id (deleteById returns 0), the caller gets error_1006 instead
     * of onDeleted.
     */
    public void deleteAccess(final Access access, final DeleteAccessCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            // we need to be logged in
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
            return;
        }
        ApiClient.getInstance().deleteAccess(UserSessionManager.getInstance().getCurrentUser(), access, new Callbacks.DeleteAccessCallback() {
            @Override
            public void onSuccess() {
                if (accessTable.deleteById(access.getId()) == 0) {
                    callback.onError(ErrorCode.error_1006);
                } else {
                    callback.onDeleted();
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Sends the edited access. The server returns a new creation timestamp and access code, which
     * overwrite the object's values before the local row is updated and the same object is handed
     * back.
     */
    public void updateAccess(final Access access, final UpdateAccessCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            // we need to be logged in
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
            return;
        }
        ApiClient.getInstance().editAccess(UserSessionManager.getInstance().getCurrentUser(), access, new Callbacks.EditAccessCallback() {
            @Override
            public void onSuccess(long date, String code) {
                access.setTimestampCreationDate(date);
                access.setAccessCode(code);
                accessTable.update(access);
                callback.onUpdated(access);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Unlike the other server calls here, this works without a login: with no current user it
     * sends a null user tagged PATIENT. The EmergencyInfo passed in comes back unchanged through
     * onSuccess.
     */
    public void sendEmergencyInfo(final EmergencyInfo info, final EmergencyInfoCallback callback) {
        ApiClient.UserType userType = ApiClient.UserType.PATIENT;
        User user = null;
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            user = UserSessionManager.getInstance().getCurrentUser();
            if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
                userType = ApiClient.UserType.PRO;
            }
        }
        ApiClient.getInstance().requestAccessForEmergency(userType, user, info, new Callbacks.RequestEmergencyAccessCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(info);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Replaces every stored access of the current user with the given list: it deletes the user's
     * rows, then saves each entry. A logged-in user is required, since getCurrentUser() is used
     * without a check. Doctor entries get their speciality names rebuilt from their ids, so
     * specialities missing from reference data are left out of the names.
     */
    void saveAccesses(List<Access> accesses) {
        accessTable.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
        for (Access access: accesses) {
            if (access.isDoctor()) {
                access.setDoctorSpecialities(buildSpecialityNames(access.getDoctorSpecialitiesIds()));
            }
            accessTable.save(access);
        }
    }

    /**
     * Reads only the local table; with no logged-in user it returns an empty list, not null.
     */
    public List<Access> getAccesses() {
        List<Access> accesses = new ArrayList<>();
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            accesses = accessTable.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
        }
        return accesses;
    }

    /**
     * Access creation callback
     */
    public interface CreateAccessCallback {
        void onSuccess();
        void onCreatedPatient(Access access);
        void onCreatedDoctor(Access access);
        void onError(ErrorCode errorCode);
    }

    /**
     * Access modification callback
     */
    public interface UpdateAccessCallback {
        void onUpdated(Access access);
        void onError(ErrorCode errorCode);
    }

    /**
     * Access deletion callback
     */
    public interface DeleteAccessCallback {
        void onDeleted();
        void onError(ErrorCode errorCode);
    }

    /**
     * Emergency info request callback
     */
    public interface EmergencyInfoCallback {
        void onSuccess(EmergencyInfo info);
        void onError(ErrorCode errorCode);
    }

    /**
     * Patient access request callback
     */
    public interface PatientAccessCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }

}
