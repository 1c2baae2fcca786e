/*
 * Stand-in for the app's remote API: looking at another patient (api.md section 2.7). The QR scan and
 * the patient-number lookup give the public view (or has_access), GET_MY_PATIENT_PRO and a typed
 * consultation code give the private view, REQUEST_ACCESS_CODE makes a code for the requester and
 * notifies the patient. Each view holds only the data of its visibility; each look is recorded as an
 * activity of the patient (Store.recordActivity).
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

final class Consultation {

    static final int NO_CARD_OWNER = -69;   // no patient owns this QR uuid (a blank card)
    static final int NO_PATIENT = -70;      // no patient with this number or id
    static final int NO_ACCESS = -71;       // the caller has no live access to this patient
    static final int CODE_WRONG = -20;      // consultation code wrong or expired

    /** Keys that only the private view carries, and the lists no view carries. */
    private static final List<String> PRIVATE_KEYS = List.of("email", "phone", "address", "socialnumber", "mutualnumber", "how");
    private static final List<String> OWN_LISTS = List.of("subscription", "doctor", "access", "activities");
    private static final List<String> LINKS = List.of("diseases", "allergies", "treatments", "transplants", "vaccines", "histories");

    private final Store store;

    Consultation(Store store) {
        this.store = store;
    }

    /** SCAN_PATIENT_*: {"patient_uuid"} or {"patient_code"} -> {"patient": public view, "has_access"}. */
    Reply scan(Call c) {
        JsonObject b = c.json();
        String uuid = Endpoints.str(b, "patient_uuid");
        JsonObject patient = null;
        for (JsonObject a : store.accounts.values()) {
            if (!Store.isPatient(a)) continue;
            if (uuid != null ? uuid.equals(a.get("uuid").getAsString())
                    : Endpoints.required(b, "patient_code").equals(a.get("code_patient").getAsString())) patient = a;
        }
        if (patient == null) throw new ApiError(uuid != null ? NO_CARD_OWNER : NO_PATIENT);
        boolean hasAccess = c.signer != null && liveAccess(patient, c.signer) != null;
        if (!hasAccess) record(patient, c.signer, 0, Catalogues.PUBLIC);
        JsonObject out = new JsonObject();
        out.add("patient", view(patient, Catalogues.PUBLIC));
        out.addProperty("has_access", hasAccess);
        return Reply.json(out);
    }

    /** GET_MY_PATIENT_PRO: {"patient_id"} -> {"patient": private view}, for a caller with a live access. */
    Reply myPatient(Call c) {
        JsonObject patient = patient(c.json());
        JsonObject access = liveAccess(patient, c.signer);
        if (access == null) throw new ApiError(NO_ACCESS);
        record(patient, c.signer, access.get("access_type").getAsLong(), Catalogues.PRIVATE);
        return privateView(patient);
    }

    /**
     * REQUEST_ACCESS_CODE_*: {"patient_id"}: a provisional access for the caller, with a new code, is
     * added to the patient's accesses; the patient is notified with the code, to share it or not.
     */
    Reply requestAccessCode(Call c) {
        JsonObject patient = patient(c.json());
        JsonObject me = c.signer;
        long now = Store.now();
        JsonObject access = new JsonObject();
        access.addProperty("id", store.nextId("access"));
        access.addProperty("firstname", me.get("firstname").getAsString());
        access.addProperty("lastname", me.get("lastname").getAsString());
        access.addProperty("email", me.get("email").getAsString());
        access.addProperty("creation_date", now);
        access.addProperty("expiration_date", now + Catalogues.ACCESS_TEMP_DURATION * 3600L);
        access.addProperty("access_type", 2);   // provisional
        String code = store.digits(6);
        access.addProperty("access_code", code);
        access.addProperty("active", true);
        boolean pro = !Store.isPatient(me);
        access.addProperty("is_doctor", pro);
        if (pro) {
            access.addProperty("doctor_address", me.get("address").getAsString());
            access.addProperty("doctor_email", me.get("email").getAsString());
        }
        access.addProperty("patient_id", patient.get("id").getAsLong());
        list(patient, "access").add(access);
        store.send("PUSH to " + patient.get("email").getAsString() + ": " + me.get("firstname").getAsString() + " "
                + me.get("lastname").getAsString() + " asks to consult your record: access code " + code);
        return Reply.empty();
    }

    /** GET_PATIENT_FOR_CONSULTATION_*: {"patient_id", "consultation_code"} -> {"patient": private view}. */
    Reply consultation(Call c) {
        JsonObject b = c.json();
        JsonObject patient = patient(b);
        String code = Endpoints.required(b, "consultation_code");
        JsonObject access = null;
        for (JsonElement e : list(patient, "access"))
            if (live(e.getAsJsonObject()) && code.equalsIgnoreCase(e.getAsJsonObject().get("access_code").getAsString()))
                access = e.getAsJsonObject();
        if (access == null) throw new ApiError(CODE_WRONG);
        record(patient, c.signer, access.get("access_type").getAsLong(), Catalogues.PRIVATE);
        if (!Store.isPatient(c.signer)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", patient.get("id").getAsLong());
            row.addProperty("firstname", patient.get("firstname").getAsString());
            row.addProperty("lastname", patient.get("lastname").getAsString());
            row.addProperty("age", java.time.Period.between(java.time.LocalDate.parse(patient.get("birthdate").getAsString()),
                    java.time.LocalDate.now()).getYears());
            row.addProperty("timestamp", Store.now());
            row.addProperty("access_type", access.get("access_type").getAsLong());
            row.addProperty("pro_id", c.signer.get("id").getAsLong());
            JsonArray patients = list(c.signer, "patients");
            for (int i = patients.size() - 1; i >= 0; i--)
                if (patients.get(i).getAsJsonObject().get("id").getAsLong() == patient.get("id").getAsLong()) patients.remove(i);
            patients.add(row);
        }
        return privateView(patient);
    }

    /**
     * The patient as a viewer at this level sees him: only the items whose visibility is at most the
     * level (public 1 < emergency 2 < private 3); below private, no personal contact data; events only
     * where a visible record is linked to them. A view never carries accesses, activities or doctors.
     */
    JsonObject view(JsonObject account, long level) {
        JsonObject p = store.export(account);
        for (String key : OWN_LISTS) p.remove(key);
        if (level < Catalogues.PRIVATE) for (String key : PRIVATE_KEYS) p.remove(key);
        for (String key : List.of("imc", "profile_picture"))
            if (p.has(key) && p.getAsJsonObject(key).get("visibility").getAsLong() > level) p.remove(key);
        for (String key : LINKS) p.add(key, filter(p.getAsJsonArray(key), level));
        JsonArray healths = filter(p.getAsJsonArray("health"), level);
        p.add("health", healths);
        if (level < Catalogues.PRIVATE) {
            JsonArray events = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("event"))
                for (JsonElement h : healths)
                    if (h.getAsJsonObject().has("event_id") && h.getAsJsonObject().get("event_id").getAsLong()
                            == e.getAsJsonObject().get("id").getAsLong() && !events.contains(e)) events.add(e);
            p.add("event", events);
        }
        return p;
    }

    /** The uuid of a blank QR card (its URL, as scanned), or null when it is not a card or already owned. */
    String cardUuid(String url) {
        if (url == null || !url.startsWith(Store.QR_BASE)) return null;
        String uuid;
        try {
            uuid = new String(Base64.getDecoder().decode(url.substring(Store.QR_BASE.length())), StandardCharsets.US_ASCII);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonObject a : store.accounts.values())
            if (a.has("uuid") && a.get("uuid").getAsString().equals(uuid)) return null;
        return uuid;
    }

    private Reply privateView(JsonObject patient) {
        JsonObject out = new JsonObject();
        out.add("patient", view(patient, Catalogues.PRIVATE));
        return Reply.json(out);
    }

    private static JsonArray filter(JsonArray items, long level) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items)
            if (e.getAsJsonObject().get("visibility_id").getAsLong() <= level) out.add(e);
        return out;
    }

    private JsonObject patient(JsonObject b) {
        String id = Endpoints.required(b, "patient_id");
        for (JsonObject a : store.accounts.values())
            if (Store.isPatient(a) && a.get("id").getAsString().equals(id)) return a;
        throw new ApiError(NO_PATIENT);
    }

    /** The caller's live access to this patient (by e-mail), or null. */
    private static JsonObject liveAccess(JsonObject patient, JsonObject caller) {
        for (JsonElement e : list(patient, "access")) {
            JsonObject a = e.getAsJsonObject();
            if (live(a) && a.get("email").getAsString().equalsIgnoreCase(caller.get("email").getAsString())) return a;
        }
        return null;
    }

    /** Active, and permanent (type 1) or not yet expired. */
    private static boolean live(JsonObject access) {
        return access.get("active").getAsBoolean()
                && (access.get("access_type").getAsLong() == 1 || access.get("expiration_date").getAsLong() > Store.now());
    }

    /** One activity of the patient: who looked (the guest: no name), when, at which visibility. */
    private void record(JsonObject patient, JsonObject viewer, long accessType, long visibility) {
        store.recordActivity(patient, viewer, "", "", "", accessType, visibility, "");
    }

    private static JsonArray list(JsonObject account, String key) {
        if (!account.has(key) || !account.get(key).isJsonArray()) account.add(key, new JsonArray());
        return account.getAsJsonArray(key);
    }
}
