/*
 * Keeps the local emergency contacts in step with the server for the logged-in user. Save and
 * delete first call ApiClient. Only when the server succeeds do they change the local row through
 * EmergencyContactDao and notify the caller. With nobody logged in, both report error_400_3 at
 * once and make no network call. saveContacts replaces the user's whole local list, and
 * getContacts reads it back from the DAO.
 */
package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.EmergencyContact;

import java.util.ArrayList;
import java.util.List;

public class EmergencyContactManager extends AbstractManager {
    private static EmergencyContactManager instance;

    /**
     * All local reads and writes of contacts go through this DAO. It is created once with the
     * singleton.
     */
    private EmergencyContactDao contactDao;

    private EmergencyContactManager() {
        super();
        contactDao = new EmergencyContactDao();
    }

    public static EmergencyContactManager getInstance() {
        if (instance == null) {
            instance = new EmergencyContactManager();
        }
        return instance;
    }

    public void saveContact(final EmergencyContact contact, final SaveCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
        }
        else {
            ApiClient.getInstance().addEmergencyContact(UserSessionManager.getInstance().getCurrentUser(), contact, new Callbacks.AddEmergencyContactCallback() {
                @Override
                public void onSuccess(long id) {
                    // The id returned by the server is set on the contact before the local insert,
                    // so the local row and the server share one id.
                    contact.setId(id);
                    contactDao.insert(contact);
                    callback.onSaved(contact);
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    callback.onError(errorCode);
                }
            });
        }
    }

    public void deleteContact(final EmergencyContact contact, final DeleteCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
        }
        else {
            ApiClient.getInstance().deleteEmergencyContact(UserSessionManager.getInstance().getCurrentUser(), contact, new Callbacks.DeleteEmergencyContactCallback() {
                @Override
                public void onSuccess() {
                    // Effacer le lien
                    if (contactDao.deleteById(contact.getId()) == 0) {
                        callback.onError(ErrorCode.error_1006);
                    }
                    else {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    callback.onError(errorCode);
                }
            });
        }
    }

    /**
     * Package-private bulk replace. It needs a logged-in user, since it reads
     * getCurrentUser().getId() with no null check.
     */
    void saveContacts(List<EmergencyContact> contacts) {
        // Effacer les données courantes
        contactDao.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());

        // Each contact is passed to save(), not insert(), after the user's old rows were removed
        // above.
        for (EmergencyContact contact : contacts) {
            contactDao.save(contact);
        }
    }

    /**
     * Returns an empty list when nobody is logged in. Otherwise it returns whatever the DAO finds
     * for that user's id.
     */
    public List<EmergencyContact> getContacts() {
        List<EmergencyContact> contacts = new ArrayList<>();
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            contacts = contactDao.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
        }
        return contacts;
    }

    public interface SaveCallback {
        void onSaved(EmergencyContact newContact);
        void onError(ErrorCode errorCode);
    }

    public interface DeleteCallback {
        void onSuccess();
        void onError(ErrorCode errorCode);
    }
}
