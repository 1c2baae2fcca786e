/*
 * Keeps the current user's health records in step between the server and the local tables.
 * createHealth, updateHealth and deleteHealth call ApiClient first and change local health, file
 * and image rows only inside its success callback; syncHealths reconciles a full list passed in,
 * deleting local records missing from it and inserting or updating the rest. Images not yet
 * uploaded are stored locally and handed to HealthFileSyncManager's upload queue. The lazily built
 * singleton owns the three managers that all these methods share.
 */
package fr.lanrero.lanrero.managers;

import com.google.gson.Gson;

import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthFile;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.Calendar;
import java.util.List;

public class HealthSyncManager extends AbstractManager {

    private static final String TAG = "HealthSyncManager";

    private static HealthSyncManager instance;

    private HealthFileManager healthFileDao = new HealthFileManager();
    private HealthImgManager healthImgDao = new HealthImgManager();
    private HealthManager healthDao = new HealthManager();

    private HealthSyncManager() {
    }

    public static HealthSyncManager getInstance() {
        if (instance == null) {
            instance = new HealthSyncManager();
        }
        return instance;
    }

    /**
     * Calls getId on the current user without a null check, so it must only run while a user is
     * set.
     */
    private List<Health> getCurrentUserHealths() {
        return healthDao.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
    }

    public List<Health> findHealths(Calendar calendar, HealthType type, CountryCodes.eVisibility visibility, Event event) {
        long date, typeId, visibilityId, eventId;
        // Each null filter becomes 0, and the calendar is converted from milliseconds to seconds,
        // so 90,000 ms gives 90.
        date = (calendar == null) ? 0 : calendar.getTimeInMillis() / 1000;
        typeId = (type == null) ? 0 : type.getId();
        visibilityId = (visibility == null) ? 0 : ReferenceDataManager.getInstance().getVisibilityId(visibility);
        eventId = (event == null) ? 0 : event.getId();

        return healthDao.searchByFilters(UserSessionManager.getInstance().getCurrentUser().getId(), date, typeId, visibilityId, eventId);
    }

    /*
		SIMPLE HEALTH
	*/

    public void deleteHealth(final Health health, final DeleteCallback callback) {
        // Without a logged-in user no request is sent and error_400_3 is reported.
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onDeleteError(ErrorCode.error_400_3);
            }
            return;
        }
        ApiClient.getInstance().deleteHealth(UserSessionManager.getInstance().getCurrentUser(), health, new Callbacks.DeleteHealthCallback() {
            @Override
            public void onSuccess() {
                // The local row is removed only after the server confirms, so a failed call leaves
                // the local copy intact. A null callback is allowed, as in the early return above.
                healthDao.deleteById(health.getId());
                if (callback != null) {
                    callback.onDeleted();
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                if (callback != null) {
                    callback.onDeleteError(errorCode);
                }
            }
        });
    }

    public void updateHealth(final Health health, final HealthFile[] healthFiles, final SaveCallback callback) {
        Health dbHealth = healthDao.findById(health.getId());

        boolean isEditing = false;
        if (dbHealth != null) {
            Gson gson = new Gson();
            // Both versions are serialized with Gson and compared as JSON text; equal text means
            // nothing changed. A record with no local copy always counts as changed.
            isEditing = !(gson.toJson(dbHealth).equals(gson.toJson(health)));
        }

        if (dbHealth != null && !isEditing) {
            // An unchanged record returns here without any network call.
            if (callback != null) { callback.onUnchanged(); }
            return;
        }

        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) { callback.onSaveError(ErrorCode.error_400_3); }
            return;
        }

        ApiClient.getInstance().editHealth(UserSessionManager.getInstance().getCurrentUser(), health, new Callbacks.EditHealthCallback() {
            @Override
            public void onSuccess() {
                boolean hasUnuploadedImg = false;
                if (healthFiles != null) {
                    for (HealthFile hf : healthFiles) {
                        if (hf != null) {
                            // Only the first image of each file is examined.
                            HealthImg healthImg = hf.getListHealthImg().get(0);
                            // Only images in the NOT_UPLOADED state are stored here; states are
                            // compared by ordinal.
                            if (healthImg != null && healthImg.getEUploadStateOrdinal() == HealthImg.eUploadState.NOT_UPLOADED.ordinal()) {
                                hasUnuploadedImg = true;

                                // The file row is inserted first so its generated id can link the
                                // image row to it.
                                long healthFileId = healthFileDao.insert(hf);
                                healthImg.setHealthFileId(healthFileId);
                                healthImgDao.insert(healthImg);
                            }
                        }
                    }
                }
                if (hasUnuploadedImg) {
                    // Queued after the loop, so the queue sees every image inserted above.
                    HealthFileSyncManager.getInstance().queueUnuploadedImgs(health);
                }

                // Counts the files the record now holds: callers pass only the files they add.
                health.setCountHealthFile(healthFileDao.findByHealthId(health.getId()).size());
                // save inserts the record when it has no local copy and updates it otherwise.
                healthDao.save(health);

                if (callback != null) {
                    callback.onSaved(health);
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                if (callback != null) {
                    callback.onSaveError(errorCode);
                }
            }
        });
    }

    public void createHealth(final Health health, final HealthFile[] healthFiles, final HealthCallback callback) {
        if (UserSessionManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError(ErrorCode.error_400_3);
            }
            return;
        }
        ApiClient.getInstance().putHealth(UserSessionManager.getInstance().getCurrentUser(), health, new Callbacks.PutHealthCallback() {
            @Override
            public void onSuccess(long id) {
                // The server-assigned id is set before anything is stored, so the record and its
                // files share it.
                health.setId(id);
                // Saved first so the record exists locally while its files are linked, then saved
                // again once the file count is known.
                healthDao.save(health);

                int countHealthFile = 0;
                boolean hasUnuploadedImg = false;
                if (healthFiles != null) {
                    for (HealthFile hf : healthFiles) {
                        if (hf != null) {
                            // Counts every non-null file, uploaded or not: three files with one
                            // already uploaded give a count of 3 while only two are inserted.
                            ++countHealthFile;
                            HealthImg healthImg = hf.getListHealthImg().get(0);
                            // Unlike updateHealth, any state other than UPLOADED qualifies here.
                            if (healthImg != null && healthImg.getEUploadStateOrdinal() != HealthImg.eUploadState.UPLOADED.ordinal()) {
                                hasUnuploadedImg = true;
                                hf.setHealthId(id);

                                long healthFileId = healthFileDao.insert(hf);
                                healthImg.setHealthFileId(healthFileId);
                                healthImgDao.insert(healthImg);
                            }
                        }
                    }
                }
                if (hasUnuploadedImg) {
                    HealthFileSyncManager.getInstance().queueUnuploadedImgs(health);
                }

                health.setCountHealthFile(countHealthFile);
                healthDao.save(health);

                // Both outcomes call the callback directly, so it must be non-null for this
                // method.
                callback.onSuccess(health);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    void syncHealths(List<Health> healths) {
        List<Health> oldHealths = getCurrentUserHealths();
        // removeAll relies on Health.equals to drop records still in the incoming list; what
        // remains exists only locally and is deleted below.
        oldHealths.removeAll(healths);
        for (Health h : oldHealths) {
            healthDao.deleteById(h.getId());
        }
        for (Health h : healths) {
            Health dbHealth = healthDao.findById(h.getId());
            if (dbHealth == null) {
                /* insert */
                healthDao.insert(h);
                for (HealthFile hf : h.getListHealthFile()) {
                    long healthFileId = healthFileDao.insert(hf);
                    // The file takes its new local row id, which its images then reference.
                    hf.setId(healthFileId);
                    for (HealthImg hi : hf.getListHealthImg()) {
                        hi.setHealthFileId(healthFileId);
                        // Images arriving with a new record are marked UPLOADED, so they are not
                        // queued for upload.
                        hi.setEUploadStateOrdinal(HealthImg.eUploadState.UPLOADED.ordinal());
                        healthImgDao.save(hi);
                    }
                }
            } else {
                /* update */
                healthDao.save(h);
                // For a record already stored, reconciling its files is left to
                // HealthFileSyncManager.
                HealthFileSyncManager.getInstance().syncHealthFiles(h, h.getListHealthFile());
            }
        }
    }

    public interface DeleteCallback {
        void onDeleted();

        void onDeleteError(ErrorCode errorCode);
    }

    /**
     * onUnchanged fires when the record equals its stored copy and no request was sent.
     */
    public interface SaveCallback {
        void onSaved(Health health);

        void onUnchanged();

        void onSaveError(ErrorCode errorCode);
    }

    public interface HealthCallback {
        void onSuccess(Health health);

        void onError(ErrorCode errorCode);
    }
}
