/*
 * Stand-in for the app's remote API: the patient's health records and their files (api.md section 2.4).
 * A record is kept in the patient's "health" list as CONNECTION exports it ({id, timestamp, type_id,
 * desc, visibility_id, event_id, patient_id, files: [{name, health_id, imgs: [{name, page}]}]}); a
 * file's bytes are kept in Store.files under its generated name, where DOWNLOAD_FILE serves them.
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

final class HealthRecords {

    static final int MAX_FILES = 3;
    static final int TOO_MANY_FILES = -65;   // error_400_65: the record already has 3 files

    private final Store store;

    HealthRecords(Store store) {
        this.store = store;
    }

    /** PUT_HEALTH: Gson of Health -> {"id"}, a new record without files. */
    Reply put(Call c) {
        JsonObject record = new JsonObject();
        record.addProperty("id", store.nextId("health"));
        fill(record, c);
        record.addProperty("patient_id", me(c).get("id").getAsLong());
        record.add("files", new JsonArray());
        healths(c).add(record);
        JsonObject out = new JsonObject();
        out.addProperty("id", record.get("id").getAsLong());
        return Reply.json(out);
    }

    /** EDIT_HEALTH: Gson of Health with its id; the record's fields change, its files stay. */
    Reply edit(Call c) {
        fill(record(c, number(c.json(), "id")), c);
        return Reply.empty();
    }

    /** DELETE_HEALTH {"id"}: the record and its files. */
    Reply delete(Call c) {
        JsonObject record = record(c, number(c.json(), "id"));
        for (JsonElement f : record.getAsJsonArray("files")) store.files.remove(f.getAsJsonObject().get("name").getAsString());
        healths(c).remove(record);
        return Reply.empty();
    }

    /** UPLOAD_HEALTH_IMG: raw bytes, header Health-Id -> {"name"}, a new file of one image. */
    Reply upload(Call c) {
        String healthId = c.headers.get("health-id");
        if (healthId == null) throw new ApiError(Endpoints.REQUIRED);
        JsonObject record;
        try {
            record = record(c, Long.parseLong(healthId.trim()));
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.INVALID);
        }
        if (c.body.length == 0) throw new ApiError(Endpoints.REQUIRED);
        JsonArray files = record.getAsJsonArray("files");
        if (files.size() >= MAX_FILES) throw new ApiError(TOO_MANY_FILES);

        String name = "health_" + record.get("id").getAsLong() + "_" + store.digits(8) + extension(c.body);
        store.files.put(name, c.body);
        JsonObject img = new JsonObject();
        img.addProperty("name", name);
        img.addProperty("page", 0);
        JsonArray imgs = new JsonArray();
        imgs.add(img);
        JsonObject file = new JsonObject();
        file.addProperty("name", name);
        file.addProperty("health_id", record.get("id").getAsLong());
        file.add("imgs", imgs);
        files.add(file);

        JsonObject out = new JsonObject();
        out.addProperty("name", name);
        return Reply.json(out);
    }

    /** DELETE_HEALTH_FILE {"name"}: one of the signer's files. */
    Reply deleteFile(Call c) {
        String name = Endpoints.required(c.json(), "name");
        for (JsonElement r : healths(c)) {
            for (Iterator<JsonElement> it = r.getAsJsonObject().getAsJsonArray("files").iterator(); it.hasNext(); ) {
                if (it.next().getAsJsonObject().get("name").getAsString().equals(name)) {
                    it.remove();
                    store.files.remove(name);
                    return Reply.empty();
                }
            }
        }
        throw new ApiError(Endpoints.INVALID);
    }

    /** The record fields of a Health body, each checked against the catalogues and the signer's events. */
    private void fill(JsonObject record, Call c) {
        JsonObject b = c.json();
        long timestamp = number(b, "timestamp");
        long type = number(b, "type_id"), visibility = number(b, "visibility_id");
        if (!store.catalogues.has("health_type", type) || !store.catalogues.has("visibility", visibility))
            throw new ApiError(Endpoints.INVALID);
        long event = b.has("event_id") ? number(b, "event_id") : 0;
        if (event != 0 && !hasEvent(c, event)) throw new ApiError(Endpoints.INVALID);
        record.addProperty("timestamp", timestamp);
        record.addProperty("type_id", type);
        record.addProperty("desc", Endpoints.required(b, "desc"));
        record.addProperty("visibility_id", visibility);
        record.addProperty("event_id", event);
    }

    private boolean hasEvent(Call c, long id) {
        JsonObject me = me(c);
        if (!me.has("event")) return false;
        for (JsonElement e : me.getAsJsonArray("event")) if (e.getAsJsonObject().get("id").getAsLong() == id) return true;
        return false;
    }

    private JsonObject record(Call c, long id) {
        for (JsonElement r : healths(c)) if (r.getAsJsonObject().get("id").getAsLong() == id) return r.getAsJsonObject();
        throw new ApiError(Endpoints.INVALID);
    }

    private JsonArray healths(Call c) {
        JsonObject me = me(c);
        if (!me.has("health") || !me.get("health").isJsonArray()) me.add("health", new JsonArray());
        return me.getAsJsonArray("health");
    }

    private static JsonObject me(Call c) {
        if (!Store.isPatient(c.signer)) throw new ApiError(Endpoints.BAD_SIGNATURE);
        return c.signer;
    }

    private static long number(JsonObject b, String key) {
        try {
            return Long.parseLong(Endpoints.required(b, key));
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.INVALID);
        }
    }

    /** The file's kind from its first bytes, so DOWNLOAD_FILE can name its type. */
    private static String extension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return ".jpg";
        if (b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return ".png";
        if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') return ".pdf";
        return "";
    }
}
