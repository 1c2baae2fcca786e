/*
 * Stand-in for the app's remote API: the professional side (api.md sections 2.2, 2.0.2):
 * UPDATE_PROFILE_PRO (with "specialism") and the "patients" list a pro's CONNECTION carries: the
 * rows kept on the account (consultations) and one per live access a patient gave to the pro's e-mail.
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ProSide {

    // A code of the wrong shape, as the app's pro form reports it (error_400_21/22/25): ADELI, RPPS, FINESS.
    private static final Map<String, Integer> CODE_ERRORS = Map.of("adeli", -21, "rpps", -22, "finess", -25);

    private final Store store;

    ProSide(Store store) {
        this.store = store;
    }

    /**
     * PATCH pro /user (SEND_MAIL_VERIFICATION_PRO when the body has "resent"): the changed keys,
     * checked first, then applied at once. ADELI 9, RPPS 11 and FINESS 14 digits (empty allowed);
     * "specialism": [{"specialism_id"}] replaces the whole list, each id from the CONFIG catalogue.
     */
    Reply updateProfile(Call c) {
        JsonObject me = c.signer;
        if (Store.isPatient(me)) throw new ApiError(Endpoints.BAD_SIGNATURE);
        JsonObject b = c.json();
        if (b.has("resent")) {  // SEND_MAIL_VERIFICATION_PRO
            store.send("MAIL to " + me.get("email").getAsString() + ": please confirm your e-mail address");
            return Reply.empty();
        }
        long myId = me.get("id").getAsLong();
        JsonObject changes = new JsonObject();
        for (String key : List.of("firstname", "lastname", "password", "gender"))
            if (b.has(key)) changes.addProperty(key, Endpoints.required(b, key));
        if (b.has("email")) {
            String email = Endpoints.required(b, "email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(Endpoints.EMAIL);
            if (store.emailTaken(email, myId)) throw new ApiError(Endpoints.EMAIL_TAKEN);
            changes.addProperty("email", email);
        }
        if (b.has("birthdate")) {
            try {
                changes.addProperty("birthdate", LocalDate.parse(Endpoints.required(b, "birthdate")).toString());
            } catch (DateTimeParseException e) {
                throw new ApiError(Endpoints.INVALID);
            }
        }
        for (String key : List.of("address", "pro_phone")) if (b.has(key)) changes.addProperty(key, orEmpty(b, key));
        Map<String, Integer> lengths = Map.of("adeli", 9, "rpps", 11, "finess", 14);
        for (Map.Entry<String, Integer> e : lengths.entrySet()) {
            if (!b.has(e.getKey())) continue;
            String code = orEmpty(b, e.getKey()).trim();
            if (!code.isEmpty() && !code.matches("[0-9]{" + e.getValue() + "}")) throw new ApiError(CODE_ERRORS.get(e.getKey()));
            changes.addProperty(e.getKey(), code);
        }
        JsonArray specialism = null;
        if (b.has("specialism")) {
            if (!b.get("specialism").isJsonArray()) throw new ApiError(Endpoints.INVALID);
            specialism = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("specialism")) {
                if (!e.isJsonObject()) throw new ApiError(Endpoints.INVALID);
                long id;
                try {
                    id = Long.parseLong(Endpoints.required(e.getAsJsonObject(), "specialism_id"));
                } catch (NumberFormatException ex) {
                    throw new ApiError(Endpoints.INVALID);
                }
                if (!store.catalogues.has("specialism", id)) throw new ApiError(Endpoints.INVALID);
                JsonObject s = new JsonObject();
                s.addProperty("id", id);
                s.addProperty("pro_id", myId);
                specialism.add(s);
            }
        }
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) me.add(e.getKey(), e.getValue());
        if (specialism != null) me.add("specialism", specialism);
        return Reply.empty();
    }

    /**
     * The "patients" array of the pro's CONNECTION export (PatientForPro): the rows stored on the
     * account, then one for each patient with a live access given to the pro's e-mail.
     */
    JsonArray patientList(JsonObject pro) {
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        if (pro.has("patients") && pro.get("patients").isJsonArray())
            for (JsonElement e : pro.getAsJsonArray("patients"))
                out.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        String email = pro.get("email").getAsString();
        for (JsonObject patient : store.accounts.values()) {
            if (!Store.isPatient(patient) || !patient.has("access")) continue;
            for (JsonElement e : patient.getAsJsonArray("access")) {
                JsonObject access = e.getAsJsonObject();
                if (!email.equalsIgnoreCase(Endpoints.str(access, "email")) || !live(access)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", patient.get("id").getAsLong());
                row.addProperty("firstname", patient.get("firstname").getAsString());
                row.addProperty("lastname", patient.get("lastname").getAsString());
                row.addProperty("age", Period.between(LocalDate.parse(patient.get("birthdate").getAsString()), LocalDate.now()).getYears());
                row.addProperty("timestamp", num(access, "creation_date"));
                row.addProperty("access_type", num(access, "access_type"));
                row.addProperty("pro_id", pro.get("id").getAsLong());
                out.put(patient.get("id").getAsLong(), row);
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject row : out.values()) a.add(Store.copy(row));
        return a;
    }

    /** Active, and permanent (expiration_date 0) or not yet expired, as ADD_ACCESS stores an access. */
    private static boolean live(JsonObject access) {
        long expiration = num(access, "expiration_date");
        return (!access.has("active") || access.get("active").getAsBoolean()) && (expiration == 0 || expiration > Store.now());
    }

    /**
     * An access as ADD_ACCESS stores it in the patient's "access" list (api.md 2.6): the grantee's
     * identity and e-mail, the access type id, a new code; is_doctor when a pro holds the e-mail.
     */
    void grant(JsonObject patient, JsonObject grantee, String accessTypeKey) {
        long type = 0;
        for (JsonElement e : store.catalogues.list("access_type"))
            if (e.getAsJsonObject().get("key").getAsString().equals(accessTypeKey)) type = e.getAsJsonObject().get("id").getAsLong();
        JsonObject a = new JsonObject();
        a.addProperty("id", store.nextId("access"));
        a.addProperty("firstname", grantee.get("firstname").getAsString());
        a.addProperty("lastname", grantee.get("lastname").getAsString());
        a.addProperty("email", grantee.get("email").getAsString());
        a.addProperty("creation_date", Store.now());
        a.addProperty("expiration_date", accessTypeKey.equals("provisional") ? Store.now() + Catalogues.ACCESS_TEMP_DURATION * 3600L : 0);
        a.addProperty("access_type", type);
        a.addProperty("access_code", store.digits(6));
        a.addProperty("active", true);
        a.addProperty("is_doctor", !Store.isPatient(grantee));
        a.addProperty("patient_id", patient.get("id").getAsLong());
        if (!patient.has("access")) patient.add("access", new JsonArray());
        patient.getAsJsonArray("access").add(a);
    }

    void revoke(JsonObject patient, String granteeEmail) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : patient.getAsJsonArray("access"))
            if (!granteeEmail.equalsIgnoreCase(Endpoints.str(e.getAsJsonObject(), "email"))) kept.add(e);
        patient.add("access", kept);
    }

    /** A number kept on an item, 0 when absent or null. */
    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static String orEmpty(JsonObject b, String key) {
        String s = Endpoints.str(b, key);
        return s == null ? "" : s;
    }
}
