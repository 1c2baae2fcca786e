/*
 * Stand-in for the app's remote API: the patient's events (api.md section 2.5), PUT_EVENT, EDIT_EVENT and
 * DELETE_EVENT, kept in the account's "event" list that CONNECTION exports. Deleting an event deletes its
 * health records ("cascade": true) or detaches them (event_id = 0).
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

final class EventEndpoints {

    private final Store store;

    EventEndpoints(Store store) {
        this.store = store;
    }

    /** Gson of Event {id: 0, timestamp, title, desc, patient_id} -> {"id"}. */
    Reply put(Call c) {
        JsonObject event = checked(c);
        event.addProperty("id", store.nextId("event"));
        list(c.signer, "event").add(event);
        JsonObject out = new JsonObject();
        out.addProperty("id", event.get("id").getAsLong());
        return Reply.json(out);
    }

    /** The same body with the event's id: the stored event takes the new values. */
    Reply edit(Call c) {
        JsonObject stored = find(c.signer, c.json());
        JsonObject event = checked(c);
        for (String key : new String[]{"timestamp", "title", "desc"}) stored.add(key, event.get(key));
        return Reply.empty();
    }

    /** {"id", "cascade"?}: the event goes; its records go with it when cascade is true, else lose the link. */
    Reply delete(Call c) {
        JsonObject b = c.json();
        JsonObject stored = find(c.signer, b);
        long id = stored.get("id").getAsLong();
        boolean cascade = b.has("cascade") && "true".equals(Endpoints.str(b, "cascade"));
        for (Iterator<JsonElement> it = list(c.signer, "health").iterator(); it.hasNext(); ) {
            JsonObject health = it.next().getAsJsonObject();
            if (!health.has("event_id") || health.get("event_id").getAsLong() != id) continue;
            if (cascade) {
                it.remove();
                if (health.has("files"))
                    for (JsonElement file : health.getAsJsonArray("files")) {
                        for (JsonElement img : file.getAsJsonObject().getAsJsonArray("imgs"))
                            store.files.remove(img.getAsJsonObject().get("name").getAsString());
                        store.files.remove(file.getAsJsonObject().get("name").getAsString());
                    }
            } else {
                health.addProperty("event_id", 0);
            }
        }
        list(c.signer, "event").remove(stored);
        return Reply.empty();
    }

    /** The event fields of the body, checked: a title of 1..50 characters, a description of at most 250. */
    private static JsonObject checked(Call c) {
        if (!Store.isPatient(c.signer)) throw new ApiError(Endpoints.BAD_SIGNATURE);
        JsonObject b = c.json();
        String title = Endpoints.required(b, "title");
        String desc = Endpoints.str(b, "desc") == null ? "" : Endpoints.str(b, "desc").trim();
        if (title.length() > 50 || desc.length() > 250) throw new ApiError(Endpoints.INVALID);
        JsonObject event = new JsonObject();
        try {
            event.addProperty("timestamp", Long.parseLong(Endpoints.required(b, "timestamp")));
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.INVALID);
        }
        event.addProperty("title", title);
        event.addProperty("desc", desc);
        event.addProperty("patient_id", c.signer.get("id").getAsLong());
        return event;
    }

    /** The signer's stored event with the body's id; error 0 when he has none such. */
    private static JsonObject find(JsonObject account, JsonObject b) {
        if (!Store.isPatient(account)) throw new ApiError(Endpoints.BAD_SIGNATURE);
        String id = Endpoints.required(b, "id");
        for (JsonElement e : list(account, "event"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new ApiError(Endpoints.INVALID);
    }

    static JsonArray list(JsonObject account, String key) {
        if (!account.has(key) || !account.get(key).isJsonArray()) account.add(key, new JsonArray());
        return account.getAsJsonArray(key);
    }
}
