/*
 * Keeps the signed-in patient's emergency health data in step between the server and the local
 * stores. This data is an IMC record plus six categories of linked entries. Writes go to the
 * server first through ApiClient, and only its success callback rewrites local rows, so a failed
 * request leaves local data as it was. Each category has a link store, holding patient-to-entry
 * rows, and a mapper that resolves those links into entries. The CategoryType value picks which
 * pair is used. Reads and writes are keyed by the id of UserSessionManager's current user, so most
 * methods need a session to exist before they are called.
 */
package fr.lanrero.lanrero.managers;

import com.google.gson.Gson;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;
import fr.lanrero.lanrero.utils.CountryCodes.CategoryType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A single instance is created lazily by getInstance and then shared, and the stores below are
 * created with it and live as long as it does.
 */
public class EmergencyHealthManager extends AbstractManager {
	private static EmergencyHealthManager instance = null;

	/**
	 * Holds the locally stored IMC record, which getImc reads and updateImc replaces by patient
	 * id.
	 */
	private ImcManager imcStore = new ImcManager();
	/**
	 * Link stores, one per category, each holding rows that tie a patient id to an entry id and a
	 * visibility id; saveCategory and syncCategory replace a patient's rows wholesale.
	 */
	private PatientDiseaseManager diseaseStore = new PatientDiseaseManager();
	private PatientAllergyManager allergyStore = new PatientAllergyManager();
	private PatientTreatmentManager treatmentStore = new PatientTreatmentManager();
	private PatientTransplantManager transplantStore = new PatientTransplantManager();
	private PatientVaccineManager vaccineStore = new PatientVaccineManager();
	private PatientHistoryManager historyStore = new PatientHistoryManager();
	/**
	 * Mappers, one per category: each reads entries for a patient or for a list of links, and
	 * saves a single entry returned by the server.
	 */
	private DiseaseDao diseaseMapper = new DiseaseDao();
	private AllergyDao allergyMapper = new AllergyDao();
	private TreatmentDao treatmentMapper = new TreatmentDao();
	private TransplantDao transplantMapper = new TransplantDao();
	private VaccineDao vaccineMapper = new VaccineDao();
	private HistoryDao historyMapper = new HistoryDao();

	private EmergencyHealthManager() {}

	public static EmergencyHealthManager getInstance() {
		if (instance == null) {
			instance = new EmergencyHealthManager();
		}
		return instance;
	}

	/**
	 * Returns null when no user is signed in, which also makes updateImc skip its unchanged check.
	 */
	public Imc getImc() {
		if (UserSessionManager.getInstance().getCurrentUser() == null) {
			return null;
		}
		return imcStore.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	void saveImc(Imc imc) {
		imcStore.save(imc);
	}

	public void updateImc(final Imc imc, final ImcCallback callback) {
		final Imc existing = getImc();
		if (existing != null) {//nothing to upload if the imc is unchanged
			// Equality is judged on the Gson JSON of both objects, so every serialised field
			// counts; a record that differs from the stored one only in its id is treated as
			// changed and uploaded.
			Gson gson = new Gson();
			String json1 = gson.toJson(existing);
			String json2 = gson.toJson(imc);
			if (json1.equals(json2)) {
				callback.onUnchanged();
				return;
			}
		}

		// Because getImc already returned null without a user, this branch is reached whenever no
		// session exists, and it reports error_400_3.
		if (UserSessionManager.getInstance().getCurrentUser() == null) {
			if (callback != null) {
				callback.onError(ErrorCode.error_400_3);
			}
			return;
		}
		ApiClient.getInstance().putImc(UserSessionManager.getInstance().getCurrentUser(), imc, new Callbacks.PutImcCallback() {
			@Override
			public void onSuccess(long id, float imcNumber, long sizeWeightTimestamp, int amenorrheaWeek) {
				// The server reply wins: the stored row for the IMC's own patient id is removed,
				// then the passed object gets the server id, IMC value, measurement timestamp and
				// amenorrhoea week and is saved, so the caller's object carries these values
				// afterwards.
				imcStore.deleteByPatientId(imc.getPatientId());
				imc.setId(id);
				imc.setImc(imcNumber);
				imc.setSizeWeightTimestamp(sizeWeightTimestamp);
				imc.setAmenorrheaWeek(amenorrheaWeek);
				imcStore.save(imc);

				callback.onSuccess();
			}

			@Override
			public void onError(ErrorCode error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Replaces one category's local links for the current user with the given list, with no server
	 * call. It needs a signed-in user because the delete reads its id, and an empty list leaves
	 * that category with no links.
	 */
	private void saveCategory(List<PatientEmergencyHealth> healthIds, CategoryType categoryType) {
		PatientEmergencyHealthTable store = null;
		switch (categoryType) {
			case DISEASES:
				store = diseaseStore;
				break;
			case ALLERGIES:
				store = allergyStore;
				break;
			case TREATMENTS:
				store = treatmentStore;
				break;
			case TRANSPLANTS:
				store = transplantStore;
				break;
			case VACCINES:
				store = vaccineStore;
				break;
			case HISTORIES:
				store = historyStore;
				break;
		}

		// Delete comes before insert so the list becomes the exact set of links instead of being
		// merged with old rows.
		store.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
		 for (PatientEmergencyHealth link : healthIds) {
			store.insert(link);
		}
	}

	/**
	 * Sends a category's full list to the server and, on success, rebuilds the local links from
	 * that same list. The list is the whole new state, not a change set: a null or empty map sends
	 * an empty list and, on success, removes every local link of that category.
	 */
	private void syncCategory(final LinkedHashMap<Long, EmergencyHealth> healthMap,
							  final CategoryType categoryType, final EmergencyHealthCallback callback) {
		if (UserSessionManager.getInstance().getCurrentUser() == null) {
			if (callback != null) {
				callback.onError(ErrorCode.error_400_3);
			}
			return;
		}

		final List<EmergencyHealth> healths;
		// LinkedHashMap keeps insertion order, so the server receives the entries in the order the
		// caller added them to the map.
		if (healthMap != null && healthMap.size() > 0) {
			healths = new ArrayList<>(healthMap.values());
		} else {
			healths = new ArrayList<>();
		}

		// The six cases differ only in the ApiClient method, link store and mapper, so a change to
		// one case usually needs the same change in the other five.
		switch (categoryType) {
			case DISEASES:
				ApiClient.getInstance().putDiseases(UserSessionManager.getInstance().getCurrentUser(), healths, new Callbacks.EmergencyHealthCallback() {
					@Override
					public void onSuccess(EmergencyHealth saved) {
						// The user is read again when the reply arrives, and links are built from
						// the list that was sent, not from the reply; sending entries 4 and 9
						// stores exactly two links, for 4 and 9.
						diseaseStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
						for (EmergencyHealth health : healths) {
							PatientEmergencyHealth link = new PatientEmergencyHealth(health.getId(), UserSessionManager.getInstance().getCurrentUser().getId(), health.getVisibilityId());
							diseaseStore.insert(link);
						}
						// The server may return one saved entry; only then is it written through
						// the mapper, so the getter for this category can resolve it.
						if (saved != null) {
							diseaseMapper.save(saved);
						}
						callback.onSuccess();
					}

					@Override
					public void onError(ErrorCode error) {
						callback.onError(error);
					}
				});
				break;
			case ALLERGIES:
				ApiClient.getInstance().putAllergies(UserSessionManager.getInstance().getCurrentUser(), healths, new Callbacks.EmergencyHealthCallback() {
					@Override
					public void onSuccess(EmergencyHealth saved) {
						allergyStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
						for (EmergencyHealth health : healths) {
							PatientEmergencyHealth link = new PatientEmergencyHealth(health.getId(), UserSessionManager.getInstance().getCurrentUser().getId(), health.getVisibilityId());
							allergyStore.insert(link);
						}
						if (saved != null) {
							allergyMapper.save(saved);
						}
						callback.onSuccess();
					}

					@Override
					public void onError(ErrorCode error) {
						callback.onError(error);
					}
				});
				break;
			case TREATMENTS:
				ApiClient.getInstance().putTreatments(UserSessionManager.getInstance().getCurrentUser(), healths, new Callbacks.EmergencyHealthCallback() {
					@Override
					public void onSuccess(EmergencyHealth saved) {
						treatmentStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
						for (EmergencyHealth health : healths) {
							PatientEmergencyHealth link = new PatientEmergencyHealth(health.getId(), UserSessionManager.getInstance().getCurrentUser().getId(), health.getVisibilityId());
							treatmentStore.insert(link);
						}
						if (saved != null) {
							treatmentMapper.save(saved);
						}
						callback.onSuccess();
					}

					@Override
					public void onError(ErrorCode error) {
						callback.onError(error);
					}
				});
				break;
			case TRANSPLANTS:
				ApiClient.getInstance().putTransplants(UserSessionManager.getInstance().getCurrentUser(), healths, new Callbacks.EmergencyHealthCallback() {
					@Override
					public void onSuccess(EmergencyHealth saved) {
						transplantStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
						for (EmergencyHealth health : healths) {
							PatientEmergencyHealth link = new PatientEmergencyHealth(health.getId(), UserSessionManager.getInstance().getCurrentUser().getId(), health.getVisibilityId());
							transplantStore.insert(link);
						}
						if (saved != null) {
							transplantMapper.save(saved);
						}
						callback.onSuccess();
					}

					@Override
					public void onError(ErrorCode error) {
						callback.onError(error);
					}
				});
				break;
			case VACCINES:
				ApiClient.getInstance().putVaccines(UserSessionManager.getInstance().getCurrentUser(), healths, new Callbacks.EmergencyHealthCallback() {
					@Override
					public void onSuccess(EmergencyHealth saved) {
						vaccineStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
						for (EmergencyHealth health : healths) {
							PatientEmergencyHealth link = new PatientEmergencyHealth(health.getId(), UserSessionManager.getInstance().getCurrentUser().getId(), health.getVisibilityId());
							vaccineStore.insert(link);
						}
						if (saved != null) {
							vaccineMapper.save(saved);
						}
						callback.onSuccess();
					}

					@Override
					public void onError(ErrorCode error) {
						callback.onError(error);
					}
				});
				break;
			case HISTORIES:
				ApiClient.getInstance().putHistories(UserSessionManager.getInstance().getCurrentUser(), healths, new Callbacks.EmergencyHealthCallback() {
					@Override
					public void onSuccess(EmergencyHealth saved) {
						historyStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
						for (EmergencyHealth health : healths) {
							PatientEmergencyHealth link = new PatientEmergencyHealth(health.getId(), UserSessionManager.getInstance().getCurrentUser().getId(), health.getVisibilityId());
							historyStore.insert(link);
						}
						if (saved != null) {
							historyMapper.save(saved);
						}
						callback.onSuccess();
					}

					@Override
					public void onError(ErrorCode error) {
						callback.onError(error);
					}
				});
				break;
		}
	}

	/**
	 * Public entry points, one per category, each forwarding to syncCategory with its
	 * CategoryType.
	 */
	public void syncDiseases(LinkedHashMap<Long, EmergencyHealth> diseases, EmergencyHealthCallback callback) {
		syncCategory(diseases, CategoryType.DISEASES, callback);
	}

	public void syncAllergies(LinkedHashMap<Long, EmergencyHealth> allergies, EmergencyHealthCallback callback) {
		syncCategory(allergies, CategoryType.ALLERGIES, callback);
	}

	public void syncTreatments(LinkedHashMap<Long, EmergencyHealth> treatments, EmergencyHealthCallback callback) {
		syncCategory(treatments, CategoryType.TREATMENTS, callback);
	}

	public void syncTransplants(LinkedHashMap<Long, EmergencyHealth> transplants, EmergencyHealthCallback callback) {
		syncCategory(transplants, CategoryType.TRANSPLANTS, callback);
	}

	public void syncVaccines(LinkedHashMap<Long, EmergencyHealth> vaccines, EmergencyHealthCallback callback) {
		syncCategory(vaccines, CategoryType.VACCINES, callback);
	}

	public void syncHistories(LinkedHashMap<Long, EmergencyHealth> histories, EmergencyHealthCallback callback) {
		syncCategory(histories, CategoryType.HISTORIES, callback);
	}

	/**
	 * Package-level entry points that replace local links without contacting the server.
	 */
	void saveDiseases(List<PatientEmergencyHealth> diseaseIds) {
		saveCategory(diseaseIds, CategoryType.DISEASES);
	}

	void saveAllergies(List<PatientEmergencyHealth> allergyIds) {
		saveCategory(allergyIds, CategoryType.ALLERGIES);
	}

	void saveTreatments(List<PatientEmergencyHealth> treatmentIds) {
		saveCategory(treatmentIds, CategoryType.TREATMENTS);
	}

	void saveTransplants(List<PatientEmergencyHealth> transplantIds) {
		saveCategory(transplantIds, CategoryType.TRANSPLANTS);
	}

	void saveVaccines(List<PatientEmergencyHealth> vaccineIds) {
		saveCategory(vaccineIds, CategoryType.VACCINES);
	}

	void saveHistories(List<PatientEmergencyHealth> historyIds) {
		saveCategory(historyIds, CategoryType.HISTORIES);
	}

	/**
	 * Reads this category's entries for the current user; unlike getImc there is no null-user
	 * check here, so a session must exist.
	 */
	public LinkedHashMap<Long, EmergencyHealth> getDiseases() {
		return diseaseMapper.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	/**
	 * Resolves a given list of links into an id-keyed map through the mapper, without touching the
	 * link store or the session.
	 */
	public LinkedHashMap<Long, EmergencyHealth> parseDiseases(List<PatientEmergencyHealth> diseaseIds) {
		return diseaseMapper.findByLinks(diseaseIds);
	}

	public LinkedHashMap<Long, EmergencyHealth> getAllergies() {
		return allergyMapper.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	public LinkedHashMap<Long, EmergencyHealth> parseAllergies(List<PatientEmergencyHealth> allergyIds) {
		return allergyMapper.findByLinks(allergyIds);
	}

	public LinkedHashMap<Long, EmergencyHealth> getTreatments() {
		return treatmentMapper.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	public LinkedHashMap<Long, EmergencyHealth> parseTreatments(List<PatientEmergencyHealth> treatmentIds) {
		return treatmentMapper.findByLinks(treatmentIds);
	}

	public LinkedHashMap<Long, EmergencyHealth> getTransplants() {
		return transplantMapper.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	public LinkedHashMap<Long, EmergencyHealth> parseTransplants(List<PatientEmergencyHealth> transplantIds) {
		return transplantMapper.findByLinks(transplantIds);
	}

	public LinkedHashMap<Long, EmergencyHealth> getVaccines() {
		return vaccineMapper.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	public LinkedHashMap<Long, EmergencyHealth> parseVaccines(List<PatientEmergencyHealth> vaccineIds) {
		return vaccineMapper.findByLinks(vaccineIds);
	}

	public LinkedHashMap<Long, EmergencyHealth> getHistories() {
		return historyMapper.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	public LinkedHashMap<Long, EmergencyHealth> parseHistories(List<PatientEmergencyHealth> historyIds) {
		return historyMapper.findByLinks(historyIds);
	}

	/**
	 * onSuccess is called only after the local links have been rewritten from the sent list.
	 */
	public interface EmergencyHealthCallback {
		void onSuccess();

		void onError(ErrorCode error);
	}

	/**
	 * onUnchanged reports that updateImc found the record identical to the stored one and made no
	 * server call.
	 */
	public interface ImcCallback {
		void onUnchanged();

		void onSuccess();

		void onError(ErrorCode error);
	}


}
