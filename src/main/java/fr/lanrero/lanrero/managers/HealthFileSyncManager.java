/*
 * Uploads and downloads the images attached to health files, and keeps local health files in step
 * with lists from the server. Uploads run one at a time through a queue. pendingImgs holds the
 * images, pendingIndex points at the current one, and uploadingImgId names the image in flight, or
 * -1 when none is. uploadNext moves the cursor and calls uploadImg, whose callbacks call
 * uploadNext again, so a single call works through the whole queue. Uploads, deletes and counts
 * read the user from AppPreferences, while downloads use UserSessionManager.
 */
package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthFile;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.User;
import fr.lanrero.lanrero.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class HealthFileSyncManager extends AbstractManager {
	private final static String TAG = "HealthFileSyncManager";

	private static HealthFileSyncManager instance = null;

	private HealthManager healthStore = new HealthManager();
	private HealthFileManager healthFileStore = new HealthFileManager();
	private HealthImgManager healthImgStore = new HealthImgManager();
	private TempHealthImgManager tempHealthImgStore = new TempHealthImgManager();

	/**
	 * Each method that uses this field reloads it from AppPreferences first.
	 */
	private User currentUser = null;

	private HealthFileSyncManager() {}

	public static HealthFileSyncManager getInstance() {
		if (instance == null) {
			instance = new HealthFileSyncManager();
		}
		return instance;
	}

	/**
	 * Queue state shared by uploadImg, uploadNext, queueUnuploadedImgs and uploadPendingImgs; a
	 * pendingIndex of -1 means the cursor is before the first image.
	 */
	private ArrayList<HealthImg> pendingImgs = new ArrayList<>();
	private int pendingIndex = -1;
	private long uploadingImgId = -1;

	private void uploadImg(final HealthImg healthImg) {
		// An image already in flight is not started twice; this return does not advance the queue.
		if (uploadingImgId == healthImg.getId()) {
			return;
		}

		currentUser = AppPreferences.getConnectedUser();
		if (currentUser == null) {
			uploadingImgId = -1;
			return;
		}

		final HealthFile healthFile = healthFileStore.findById(healthImg.getHealthFileId());
		// Expects the image's health file and its health to be present locally, since both lookups
		// are dereferenced.
		final Health health = healthStore.findById(healthFile.getHealthId());

		final byte[] imgBytes = getImgBytes(false, healthImg.getId());
		uploadingImgId = healthImg.getId();
		// An image with no stored bytes is marked NOT_UPLOADED and skipped, and uploadNext is
		// called synchronously here, so a run of such images recurses.
		if (imgBytes == null) {
			healthImg.setEUploadStateOrdinal(HealthImg.eUploadState.NOT_UPLOADED.ordinal());
			healthImgStore.update(healthImg);
			uploadNext();
			return;
		}
		// IN_PROGRESS is stored before the request goes out, so deleteHealthFile, which switches
		// on the stored state, can refuse to delete the file while it is uploading.
		healthImg.setEUploadStateOrdinal(HealthImg.eUploadState.IN_PROGRESS.ordinal());
		healthImgStore.update(healthImg);
		ApiClient.getInstance().uploadHealthImg(currentUser, health.getId(), imgBytes, new Callbacks.UploadHealthImgCallback() {
			@Override
			public void onPath(String imgName) {
				uploadingImgId = -1;

				//refresh healthFile here
				healthFile.setName(imgName);
				healthFileStore.update(healthFile);

				// The server-given name is stored on both the file and the image for later
				// downloads, and the bytes stay in the local row.
				healthImg.setFile(imgBytes);
				healthImg.setName(imgName);
				healthImg.setEUploadStateOrdinal(HealthImg.eUploadState.UPLOADED.ordinal());
				healthImgStore.update(healthImg);

				uploadNext();
			}

			@Override
			public void onError(ErrorCode error) {
				uploadingImgId = -1;

				healthImg.setFile(imgBytes);
				healthImg.setEUploadStateOrdinal(HealthImg.eUploadState.NOT_UPLOADED.ordinal());
				healthImgStore.update(healthImg);

				// For error_400_65 the image row is removed after being marked, so it cannot be
				// queued again.
				if (error == ErrorCode.error_400_65) {
					healthImgStore.deleteById(healthImg.getId());
				}

				uploadNext();
			}

			@Override
			public void onPhotos(String healthFileName, ArrayList<HealthImg> listHealthImg) {
				uploadingImgId = -1;

				healthFile.setName(healthFileName);
				healthFileStore.update(healthFile);

				for (HealthImg healthImg : listHealthImg) {
					healthImg.setHealthFileId(healthFile.getId());
					healthImg.setEUploadStateOrdinal(HealthImg.eUploadState.UPLOADED.ordinal());
					healthImgStore.insert(healthImg);
				}
				// Here healthImg again means the image that was sent, because the loop variable
				// shadows it only inside the loop.
				healthImgStore.deleteById(healthImg.getId());

				uploadNext();
			}
		});
	}

	/**
	 * Advances the cursor and uploads the next image; running past the end throws
	 * IndexOutOfBoundsException, which resets the queue. With two queued images, pendingIndex goes
	 * -1, 0, 1, then 2 throws and the state returns to empty, -1, -1.
	 */
	private void uploadNext() {
		try {
			uploadImg(pendingImgs.get(++pendingIndex));
		} catch (IndexOutOfBoundsException e) {
			pendingImgs = new ArrayList<>();
			pendingIndex = -1;
			uploadingImgId = -1;
		}
	}

	public ArrayList<HealthImg> getHealthImgs(HealthFile healthFile) {
		return healthImgStore.findByFileId(healthFile.getId());
	}

	public List<HealthFile> getHealthFiles(Health health) {
		return healthFileStore.findByHealthId(health.getId());
	}

	/**
	 * Makes this health's local files match the server's list, matching them through HealthFile
	 * equals. The passed list is changed by removeAll, so afterwards the caller's list holds only
	 * the files that were inserted.
	 */
	void syncHealthFiles(Health health, List<HealthFile> healthFiles) {
		//clean old healthFiles
		List<HealthFile> toDelete = getHealthFiles(health);
		toDelete.removeAll(healthFiles);
		for (HealthFile healthFile : toDelete) {
			// A file with an empty name has no server name yet, so its absence from the server
			// list is expected, and it is kept.
			if (!healthFile.getName().isEmpty()) {
				healthFileStore.deleteById(healthFile.getId());
			}
		}

		//add new healthFiles
		healthFiles.removeAll(getHealthFiles(health));
		for (HealthFile healthFile : healthFiles) {
			// Images of a new file are attached to the id returned by insert, and they are marked
			// UPLOADED because they came from the server.
			long healthFileId = healthFileStore.insert(healthFile);

			for (HealthImg tempImg : healthFile.getListHealthImg()) {
				tempImg.setHealthFileId(healthFileId);
				tempImg.setEUploadStateOrdinal(HealthImg.eUploadState.UPLOADED.ordinal());
				healthImgStore.save(tempImg);
			}
		}

		//clean healthFiles without a name and without an image (a dropped upload); a file still to upload keeps its image
		for (HealthFile healthFile : healthFileStore.findAll()) {
			if (healthFile.getName().isEmpty() && getHealthImgs(healthFile).isEmpty()) {
				healthFileStore.deleteById(healthFile.getId());
			}
		}
	}

	public interface HealthFileCallback {
		void onSuccess();

		void onError(ErrorCode error);
	}

	public void deleteHealthFile(final HealthFile healthFile, final HealthFileCallback callback) {
		currentUser = AppPreferences.getConnectedUser();
		if (currentUser == null) {
			if (callback == null) {
				return;
			}
			callback.onError(ErrorCode.error_400_3);
			return;
		}

		// The stored upload state picks the path: an unsent file is removed only locally, one in
		// flight is refused with error_1018, and an uploaded one is deleted on the server first.
		switch (healthImgStore.getUploadState(healthFile.getId())) {
			case NOT_UPLOADED:
				healthFileStore.deleteById(healthFile.getId());
				if (callback != null) {
					callback.onSuccess();
				}
				break;

			case IN_PROGRESS:
				if (callback != null) {
					callback.onError(ErrorCode.error_1018);
				}
				break;

			case UPLOADED:
				//init current updated HealthFile
				final HealthFile current = healthFileStore.findById(healthFile.getId());
				// The file is reloaded because an upload may have given the stored row its server
				// name after the caller took its copy.
				ApiClient.getInstance().deleteHealthFile(currentUser, current, new Callbacks.DeleteHealthFileCallback() {
					@Override
					public void onSuccess() {
						healthFileStore.deleteById(current.getId());
						if (callback != null) {
							callback.onSuccess();
						}
					}

					@Override
					public void onError(ErrorCode error) {
						if (callback != null) {
							callback.onError(error);
						}
					}
				});
				break;
		}
	}

	public byte[] getImgBytes(boolean inTempFile, long id) {
		if (inTempFile) {
			return tempHealthImgStore.getFileBytes(id);
		} else {
			return healthImgStore.getFileBytes(id);
		}
	}

	/**
	 * Returns 0 when no user is connected.
	 */
	public int countHealthFiles() {
		currentUser = AppPreferences.getConnectedUser();
		if (currentUser == null) {
			return 0;
		}
		return healthFileStore.countByPatientId(currentUser.getId());
	}

	void queueUnuploadedImgs(Health health) {
		//loop through different healthFiles, first img if unuploaded
		pendingImgs = new ArrayList<>();

		for (HealthFile healthFile : getHealthFiles(health)) {
			// Only each file's first image is queued; a file with no images queues nothing.
			ArrayList<HealthImg> healthImgs = getHealthImgs(healthFile);
			HealthImg healthImg = healthImgs.isEmpty() ? null : healthImgs.get(0);
			if (healthImg != null && healthImg.getEUploadStateOrdinal() != HealthImg.eUploadState.UPLOADED.ordinal()) {
				pendingImgs.add(healthImg);
			}
		}
		pendingIndex = -1;

		uploadNext();
	}

	public void uploadPendingImgs() {
		// Does nothing while an upload is in flight, so the running queue is not replaced.
		if (uploadingImgId != -1) {
			return;
		}

		currentUser = AppPreferences.getConnectedUser();
		if (currentUser == null) {
			uploadingImgId = -1;
			return;
		}

		// Queues every image that the store's findAll returns, starting from the first.
		pendingImgs = healthImgStore.findAll();
		pendingIndex = -1;

		uploadNext();
	}

	public interface HealthImgCallback {
		void onSuccess(HealthImg healthImg);

		void onError(ErrorCode error);
	}

	public void downloadImgFile(final boolean temp, final HealthImg healthImg, final HealthImgCallback callback) {
		// A temporary download may run without a session user, but a stored download needs one.
		if (!temp && UserSessionManager.getInstance().getCurrentUser() == null) {
			if (callback != null) {
				callback.onError(ErrorCode.error_400_3);
			}
			return;
		}

		// Pro users download as PRO; anyone else, including no user, downloads as PATIENT.
		ApiClient.UserType userType = ApiClient.UserType.PATIENT;
		if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
			userType = ApiClient.UserType.PRO;
		}
		ApiClient.getInstance().downloadFile(userType, UserSessionManager.getInstance().getCurrentUser(), healthImg.getName(), new Callbacks.BytesCallback() {
			@Override
			public void onBytes(byte[] imgBytes) {
				healthImg.setFile(imgBytes);
				// The bytes go back to the store the image belongs to, either the temporary store
				// or the main one.
				if (temp) {
					tempHealthImgStore.update(healthImg);
				} else {
					healthImgStore.update(healthImg);
				}

				if (callback != null) {
					callback.onSuccess(healthImg);
				}
			}

			@Override
			public void onError(ErrorCode error) {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
	}

	public HealthImg getHealthImgByName(String imgName) {
		return healthImgStore.findByName(imgName);
	}
}
