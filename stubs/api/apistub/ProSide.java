/*
 * Stand-in for the app's remote API: the professional side (api.md sections 2.2, 2.7, 2.0.2):
 * UPDATE_PROFILE_PRO (with "specialism"), GET_MY_PATIENT_PRO, and the "patients" list a pro's
 * CONNECTION carries, derived from the live accesses patients gave to the pro's e-mail.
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

    static final int NO_ACCESS = -4;   // GET_MY_PATIENT_PRO for a patient who gave the caller no live access
    // A code of the wrong shape, as the app's pro form reports it (error_400_21/22/25): ADELI, RPPS, FINESS.
    private static final Map<String, Integer> CODE_ERRORS = Map.of("adeli", -21, "rpps", -22, "finess", -25);

    private final Store store;

    ProSide(Store store) {
        this.store = store;
    }

    /**
     * PATCH pro /user: the changed keys, checked first, then applied at once. ADELI 9, RPPS 11 and
     * FINESS 14 digits (empty allowed; SEND_MAIL_VERIFICATION_PRO when the body has "resent"); "specialism": [{"specialism_id"}] replaces the whole list,
     * each id from the CONFIG catalogue.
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

    /** POST pro /mypatient {"patient_id"} -> {"patient": P(private)}, for the patient or a pro he gave access to. */
    Reply myPatient(Call c) {
        long patientId;
        try {
            patientId = Long.parseLong(Endpoints.required(c.json(), "patient_id"));
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.INVALID);
        }
        JsonObject patient = store.accounts.get(patientId);
        if (!Store.isPatient(patient)) throw new ApiError(NO_ACCESS);
        boolean self = c.signer.get("id").getAsLong() == patientId;
        if (!self && (Store.isPatient(c.signer) || !patients(c.signer).containsKey(patientId)))
            throw new ApiError(NO_ACCESS);
        JsonObject view = store.export(patient);
        for (String key : List.of("doctor", "access", "activities")) view.remove(key);
        JsonObject out = new JsonObject();
        out.add("patient", view);
        return Reply.json(out);
    }

    /**
     * The pro's PatientForPro rows by patient id: those stored on the account, then one for each
     * patient with a live access (active, not expired) given to the pro's e-mail.
     */
    Map<Long, JsonObject> patients(JsonObject pro) {
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        if (pro.has("patients") && pro.get("patients").isJsonArray())
            for (JsonElement e : pro.getAsJsonArray("patients"))
                out.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        String email = pro.get("email").getAsString();
        for (JsonObject patient : store.accounts.values()) {
            if (!Store.isPatient(patient) || !patient.has("access")) continue;
            for (JsonElement e : patient.getAsJsonArray("access")) {
                JsonObject access = e.getAsJsonObject();
                if (!email.equalsIgnoreCase(access.get("email").getAsString()) || !live(access)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", patient.get("id").getAsLong());
                row.addProperty("firstname", patient.get("firstname").getAsString());
                row.addProperty("lastname", patient.get("lastname").getAsString());
                row.addProperty("age", Period.between(LocalDate.parse(patient.get("birthdate").getAsString()), LocalDate.now()).getYears());
                row.addProperty("timestamp", access.get("creation_date").getAsLong());
                row.addProperty("access_type", access.get("access_type").getAsLong());
                row.addProperty("pro_id", pro.get("id").getAsLong());
                out.put(patient.get("id").getAsLong(), row);
            }
        }
        return out;
    }

    /** The "patients" array of the pro's CONNECTION export. */
    JsonArray patientList(JsonObject pro) {
        JsonArray a = new JsonArray();
        for (JsonObject row : patients(pro).values()) a.add(Store.copy(row));
        return a;
    }

    /** Active, and before its expiration date (a provisional access without one lasts access_temp_duration hours). */
    private boolean live(JsonObject access) {
        if (access.has("active") && !access.get("active").getAsBoolean()) return false;
        long expiration = access.has("expiration_date") ? access.get("expiration_date").getAsLong() : 0;
        if (expiration == 0 && provisional(access.get("access_type").getAsLong()))
            expiration = access.get("creation_date").getAsLong() + Catalogues.ACCESS_TEMP_DURATION * 3600L;
        return expiration == 0 || expiration > Store.now();
    }

    private boolean provisional(long accessTypeId) {
        for (JsonElement e : store.catalogues.list("access_type")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsLong() == accessTypeId) return "provisional".equals(t.get("key").getAsString());
        }
        return false;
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
        a.addProperty("expiration_date", 0);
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
            if (!granteeEmail.equalsIgnoreCase(e.getAsJsonObject().get("email").getAsString())) kept.add(e);
        patient.add("access", kept);
    }

    private static String orEmpty(JsonObject b, String key) {
        String s = Endpoints.str(b, key);
        return s == null ? "" : s;
    }
}
