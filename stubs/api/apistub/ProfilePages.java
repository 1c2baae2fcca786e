/*
 * Stand-in for the app's remote API: the patient-profile pages' endpoints (api.md sections 2.2, 2.3, 2.6):
 * emergency contacts (/close), the accesses a patient grants (/access) and UNSUBSCRIBE (/subscribe).
 * Routed from Endpoints; each reply is computed from the request and the Store.
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static apistub.Endpoints.required;
import static apistub.Endpoints.str;

final class ProfilePages {

    private final Store store;

    ProfilePages(Store store) {
        this.store = store;
    }

    /** Gson of EmergencyContact -> {"close_id"}: kept pending until the contact confirms; he is told by SMS. */
    Reply addContact(Call c) {
        JsonObject me = patient(c), b = c.json(), contact = new JsonObject();
        long id = store.nextId("close");
        contact.addProperty("id", id);
        contact.addProperty("firstname", required(b, "firstname"));
        contact.addProperty("lastname", required(b, "lastname"));
        String phone = required(b, "phone").replaceAll("[\\s.()\\-]", "");
        if (!phone.matches("\\+[1-9][0-9]{6,14}")) throw new ApiError(Endpoints.PHONE);
        contact.addProperty("phone", phone);
        String email = orEmpty(str(b, "email")).trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(Endpoints.EMAIL);
        contact.addProperty("email", email);
        contact.addProperty("city", orEmpty(str(b, "city")));
        contact.addProperty("country", orEmpty(str(b, "country")));
        contact.addProperty("pending", true);
        contact.addProperty("patient_id", me.get("id").getAsLong());
        list(me, "close").add(contact);
        store.send("SMS to " + phone + ": " + me.get("firstname").getAsString() + " " + me.get("lastname").getAsString()
                + " names you as an emergency contact; reply YES to confirm");
        JsonObject out = new JsonObject();
        out.addProperty("close_id", id);
        return Reply.json(out);
    }

    /** {"id"}: the contact is removed from the patient's list. */
    Reply deleteContact(Call c) {
        list(patient(c), "close").remove(find(patient(c), "close", c));
        return Reply.empty();
    }

    /**
     * Gson of Access -> {"id", "creation_date", "access_code", "is_doctor"[, doctor_*]}. A provisional access
     * expires access_temp_duration hours (CONFIG) after its creation; a permanent one never (expiration_date 0).
     * When the e-mail is a professional's, the access is a doctor's and carries his address and specialities.
     */
    Reply addAccess(Call c) {
        JsonObject me = patient(c), b = c.json(), access = new JsonObject();
        String email = required(b, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(Endpoints.EMAIL);
        long type = number(b, "access_type");
        String key = null;
        for (JsonElement t : store.catalogues.list("access_type"))
            if (t.getAsJsonObject().get("id").getAsLong() == type) key = t.getAsJsonObject().get("key").getAsString();
        if (key == null) throw new ApiError(Endpoints.INVALID);
        long now = Store.now();
        access.addProperty("id", store.nextId("access"));
        access.addProperty("firstname", required(b, "firstname"));
        access.addProperty("lastname", required(b, "lastname"));
        access.addProperty("email", email);
        access.addProperty("creation_date", now);
        access.addProperty("expiration_date", expiration(key, now));
        access.addProperty("access_type", type);
        access.addProperty("access_code", newCode());
        access.addProperty("active", true);
        JsonObject pro = store.find(email);
        boolean doctor = pro != null && !Store.isPatient(pro);
        access.addProperty("is_doctor", doctor);
        if (doctor) {
            JsonArray specialities = new JsonArray();
            for (JsonElement s : list(pro, "specialism"))
                specialities.add(s.isJsonObject() ? s.getAsJsonObject().get("id") : s);
            access.add("doctor_specialism", specialities);
            access.addProperty("doctor_address", orEmpty(str(pro, "address")));
            access.addProperty("doctor_email", pro.get("email").getAsString());
        }
        access.addProperty("patient_id", me.get("id").getAsLong());
        list(me, "access").add(access);
        store.send("MAIL to " + email + ": " + me.get("firstname").getAsString() + " " + me.get("lastname").getAsString()
                + " gives you access to his health record with the code " + access.get("access_code").getAsString());

        JsonObject out = new JsonObject();
        for (String k : new String[]{"id", "creation_date", "access_code", "is_doctor", "doctor_specialism",
                "doctor_address", "doctor_email"})
            if (access.has(k)) out.add(k, access.get(k));
        return Reply.json(out);
    }

    /** {"id"} -> {"creation_date", "access_code"}: renewed, a new code, its lifetime counted again from now. */
    Reply editAccess(Call c) {
        JsonObject access = find(patient(c), "access", c);
        long now = Store.now();
        String key = "permanent";
        for (JsonElement t : store.catalogues.list("access_type"))
            if (t.getAsJsonObject().get("id").getAsLong() == access.get("access_type").getAsLong())
                key = t.getAsJsonObject().get("key").getAsString();
        access.addProperty("creation_date", now);
        access.addProperty("expiration_date", expiration(key, now));
        access.addProperty("access_code", newCode());
        access.addProperty("active", true);
        JsonObject out = new JsonObject();
        out.add("creation_date", access.get("creation_date"));
        out.add("access_code", access.get("access_code"));
        return Reply.json(out);
    }

    /** {"id"}: the access is revoked (removed). */
    Reply deleteAccess(Call c) {
        list(patient(c), "access").remove(find(patient(c), "access", c));
        return Reply.empty();
    }

    /** Empty body: each paid plan of the patient still running is churned now (it ends; no renewal). */
    Reply unsubscribe(Call c) {
        JsonObject me = patient(c);
        for (JsonElement e : list(me, "subscription")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("churn_date").getAsLong() == 0) {
                s.addProperty("churn_date", Store.now());
                store.send("MAIL to " + me.get("email").getAsString() + ": your subscription is cancelled");
            }
        }
        return Reply.empty();
    }

    private long expiration(String accessTypeKey, long creation) {
        return "provisional".equals(accessTypeKey) ? creation + store.catalogues.accessTempDuration * 3600L : 0;
    }

    /** Six letters/digits, unique among all accesses. */
    private String newCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 6; i++) s.append(alphabet.charAt(Integer.parseInt(store.digits(2)) % alphabet.length()));
            boolean taken = false;
            for (JsonObject a : store.accounts.values())
                if (a.has("access"))
                    for (JsonElement e : a.getAsJsonArray("access"))
                        taken |= e.getAsJsonObject().get("access_code").getAsString().equals(s.toString());
            if (!taken) return s.toString();
        }
    }

    private static JsonObject patient(Call c) {
        if (!Store.isPatient(c.signer)) throw new ApiError(Endpoints.BAD_SIGNATURE);
        return c.signer;
    }

    private static JsonArray list(JsonObject account, String key) {
        if (!account.has(key) || !account.get(key).isJsonArray()) account.add(key, new JsonArray());
        return account.getAsJsonArray(key);
    }

    /** The element of the account's list whose id the body names; error 0 when there is none. */
    private static JsonObject find(JsonObject account, String key, Call c) {
        long id = number(c.json(), "id");
        for (JsonElement e : list(account, key))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new ApiError(Endpoints.INVALID);
    }

    private static long number(JsonObject b, String key) {
        try {
            return Long.parseLong(required(b, key));
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.INVALID);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
