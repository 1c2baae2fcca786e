/*
 * Manages the signed-in patient's events: reads come from the local event store, while adds, edits
 * and deletes go to the server through ApiClient. The local store is written only from the success
 * callbacks. Deleting an event also either deletes or detaches its healths in the health store.
 */
package fr.lanrero.lanrero.managers;

import com.google.gson.Gson;

import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;

import java.util.List;

public class EventSyncManager extends AbstractManager {
	private final static String TAG = "EventSyncManager";

	private static EventSyncManager instance = null;

	private EventManager eventStore = new EventManager();
	private HealthManager healthStore = new HealthManager();

	private EventSyncManager() {}

	public static EventSyncManager getInstance() {
		if (instance == null) {
			instance = new EventSyncManager();
		}
		return instance;
	}

	public Event getEvent(long eventId) {
		return eventStore.findById(eventId);
	}

	/**
	 * Needs a signed-in user, because the id is read without a null check.
	 */
	public List<Event> getEvents() {
		return eventStore.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
	}

	public interface EventSaveCallback {
		void onSuccess();

		void onEventSaved(Event event);

		void onError(ErrorCode error);
	}

	public void updateEvent(final Event event, final EventSaveCallback callback) {
		// An event whose Gson JSON equals the stored copy ends with onSuccess and no server call,
		// while a changed one ends with onEventSaved, so callers must handle both outcomes.
		final Event existing = eventStore.findById(event.getId());
		if (existing != null) {//nothing to upload if the event is unchanged
			Gson gson = new Gson();
			String json1 = gson.toJson(existing);
			String json2 = gson.toJson(event);
			if (json1.equals(json2)) {
				callback.onSuccess();
				return;
			}
		}

		if (UserSessionManager.getInstance().getCurrentUser() == null) {
			if (callback != null) {
				callback.onError(ErrorCode.error_400_3);
			}
			return;
		}
		ApiClient.getInstance().editEvent(UserSessionManager.getInstance().getCurrentUser(), event, new Callbacks.EditEventCallback() {
			@Override
			public void onSuccess() {
				eventStore.save(event);

				callback.onEventSaved(event);
			}

			@Override
			public void onError(ErrorCode error) {
				callback.onError(error);
			}
		});
	}

	public interface EventAddCallback {
		void onEventAdded(Event event);

		void onError(ErrorCode error);
	}

	public void addEvent(final Event event, final EventAddCallback callback) {
		if (UserSessionManager.getInstance().getCurrentUser() == null) {
			if (callback != null) {
				callback.onError(ErrorCode.error_400_3);
			}
			return;
		}
		// The server assigns the id, which is set on the passed event before the local save, so
		// the caller's object carries it afterwards.
		ApiClient.getInstance().putEvent(UserSessionManager.getInstance().getCurrentUser(), event, new Callbacks.PutEventCallback() {
			@Override
			public void onSuccess(long id) {
				event.setId(id);
				eventStore.save(event);

				callback.onEventAdded(event);
			}

			@Override
			public void onError(ErrorCode error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Replaces all of the current user's local events with the given list, without a server call.
	 */
	void saveEvents(List<Event> events) {
		//delete old events
		eventStore.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());

		for (Event event : events) {
			eventStore.save(event);
		}
	}

	public interface EventDeleteCallback {
		void onSuccess();

		void onError(ErrorCode error);
	}

	public void deleteEvent(final boolean deleteHealths, final Event event, final EventDeleteCallback callback) {
		if (UserSessionManager.getInstance().getCurrentUser() == null) {
			if (callback != null) {
				callback.onError(ErrorCode.error_400_3);
			}
			return;
		}

		ApiClient.getInstance().deleteEvent(UserSessionManager.getInstance().getCurrentUser(), deleteHealths, event, new Callbacks.DeleteEventCallback() {
			@Override
			public void onSuccess() {
				// Local healths are handled only after the server confirms the delete; with
				// deleteHealths they are removed by event id.
				if (deleteHealths) {
					healthStore.deleteByEventId(event.getId());
				} else {
					// detach the event's healths instead of deleting them
					List<Health> healths = HealthSyncManager.getInstance().findHealths(null, null, null, event);
					for (Health health : healths) {
						// Each health keeps its data, but its event id is set to 0.
						health.setEventId(0L);
						healthStore.update(health);
					}
				}

				// The event row is removed last, after its healths have been handled.
				eventStore.deleteById(event.getId());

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
	}
}
