/*
 * Stand-in for the app's remote API: the endpoints (api.md section 2), one handler each, found by host +
 * HTTP verb + resource as in ApiClient.Endpoint. To add an endpoint, add one on(...) line in the
 * constructor and its handler method. Every reply is computed from the request and the Store.
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Auth;
import apistub.Http.Call;
import apistub.Http.Handler;
import apistub.Http.Host;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static apistub.Http.Auth.ANY;
import static apistub.Http.Auth.GUEST;
import static apistub.Http.Auth.USER;
import static apistub.Http.Host.PATIENT;
import static apistub.Http.Host.PRO;

final class Endpoints {

    // response_code values (the client shows error_400_N for -N; api.md section 1.6).
    static final int INVALID = 0;          // malformed body, wrong type, unknown reference id
    static final int REQUIRED = -1;        // a required field is empty
    static final int UNKNOWN_USER = -2;    // no account with the signing e-mail
    static final int BAD_SIGNATURE = -3;   // bad digest or timestamp, or a signer this endpoint does not take
    static final int EMAIL = -7;           // e-mail not valid
    static final int EMAIL_TAKEN = -8;     // e-mail already used by an account (patient or pro)
    static final int PHONE = -12;          // phone number not valid
    static final int CODE_BLANK = -19;     // SMS code empty
    static final int CODE_WRONG = -20;     // SMS code wrong or expired, or no number waiting for one
    static final int CODES_UNCHECKED = -24;  // pro codes could not be validated (client: onValidated(false))
    static final int CODES_IN_USE = -82;     // pro codes valid but held by another pro (client: onValidated(true))

    record Route(String name, Host host, String method, String resource, Auth auth, Handler handler) {}

    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Consultation consultation;

    Endpoints(Store store) {
        this.store = store;
        this.consultation = new Consultation(store);
        on("CONFIG", PATIENT, "POST", "config", ANY, this::config);
        // POST /user is two endpoints, told apart by the signer.
        on("GET_USER_BY_GUEST", PATIENT, "POST", "user", GUEST, this::userByGuest);
        on("CONNECTION", PATIENT, "POST", "user", USER, this::connection);
        on("CREATE_ACCOUNT_PATIENT", PATIENT, "PUT", "user", ANY, this::createPatient);
        on("CREATE_ACCOUNT_PRO", PRO, "PUT", "user", ANY, this::createPro);
        on("REPORT_PROFILE_PRO", PRO, "PUT", "report", ANY, this::reportPro);
        on("PHONE_VALIDATION_PATIENT", PATIENT, "PUT", "phone", USER, this::phoneValidation);
        on("PHONE_VALIDATION_PRO", PRO, "PUT", "phone", USER, this::phoneValidation);
        on("SMS_CODE_VALIDATION_PATIENT", PATIENT, "POST", "phone", USER, this::smsValidation);
        on("SMS_CODE_VALIDATION_PRO", PRO, "POST", "phone", USER, this::smsValidation);
        // PATCH /user is also SEND_MAIL_VERIFICATION_PATIENT when the body has "resent".
        on("UPDATE_PROFILE_PATIENT", PATIENT, "PATCH", "user", USER, this::updateProfilePatient);
        on("PUT_IMC", PATIENT, "PUT", "imc", USER, this::putImc);
        on("DOWNLOAD_FILE_PATIENT", PATIENT, "GET", "src", ANY, this::download);
        on("DOWNLOAD_FILE_PRO", PRO, "GET", "src", ANY, this::download);
        // events
        EventEndpoints events = new EventEndpoints(store);
        on("PUT_EVENT", PATIENT, "PUT", "event", USER, events::put);
        on("EDIT_EVENT", PATIENT, "PATCH", "event", USER, events::edit);
        on("DELETE_EVENT", PATIENT, "DELETE", "event", USER, events::delete);
        // emergency categories: the patient's own lists (PUT_DISEASES ... PUT_HISTORIES)
        on("PUT_DISEASES", PATIENT, "PUT", "diseases", USER, c -> putCategory(c, "diseases"));
        on("PUT_ALLERGIES", PATIENT, "PUT", "allergies", USER, c -> putCategory(c, "allergies"));
        on("PUT_TREATMENTS", PATIENT, "PUT", "treatments", USER, c -> putCategory(c, "treatments"));
        on("PUT_TRANSPLANTS", PATIENT, "PUT", "transplants", USER, c -> putCategory(c, "transplants"));
        on("PUT_VACCINES", PATIENT, "PUT", "vaccines", USER, c -> putCategory(c, "vaccines"));
        on("PUT_HISTORIES", PATIENT, "PUT", "history", USER, c -> putCategory(c, "histories"));
        // QR scan and consultation (issue 14)
        on("SCAN_PATIENT_PATIENT", PATIENT, "POST", "patient", ANY, consultation::scan);
        on("SCAN_PATIENT_PRO", PRO, "POST", "patient", USER, consultation::scan);
        on("GET_MY_PATIENT_PRO", PRO, "POST", "mypatient", USER, consultation::myPatient);
        on("REQUEST_ACCESS_CODE_PATIENT", PATIENT, "POST", "requestaccesscode", USER, consultation::requestAccessCode);
        on("REQUEST_ACCESS_CODE_PRO", PRO, "POST", "requestaccesscode", USER, consultation::requestAccessCode);
        on("GET_PATIENT_FOR_CONSULTATION_PATIENT", PATIENT, "POST", "consultation", USER, consultation::consultation);
        on("GET_PATIENT_FOR_CONSULTATION_PRO", PRO, "POST", "consultation", USER, consultation::consultation);
        // Professional side (ProSide)
        ProSide pro = new ProSide(store);
        on("UPDATE_PROFILE_PRO", PRO, "PATCH", "user", USER, pro::updateProfile);
        // emergency access by SMS code (EmergencyAccess)
        EmergencyAccess emergency = new EmergencyAccess(store, consultation);
        on("REQUEST_ACCESS_FOR_EMERGENCY_PATIENT", PATIENT, "PUT", "emergency", ANY, emergency::request);
        on("REQUEST_ACCESS_FOR_EMERGENCY_PRO", PRO, "PUT", "emergency", USER, emergency::request);
        on("GET_PATIENT_FOR_EMERGENCY_PATIENT", PATIENT, "POST", "emergency", ANY, emergency::patientForEmergency);
        on("GET_PATIENT_FOR_EMERGENCY_PRO", PRO, "POST", "emergency", USER, emergency::patientForEmergency);
        // Profile (issue 11)
        on("UPDATE_PROFILE_PHOTO_PATIENT", PATIENT, "PUT", "picture", USER, this::updateProfilePhoto);
        on("UPDATE_PROFILE_PHOTO_PRO", PRO, "PUT", "picture", USER, this::updateProfilePhoto);
        // patient profile pages: emergency contacts, accesses, plan (ProfilePages)
        ProfilePages pages = new ProfilePages(store);
        on("ADD_EMERGENCY_CONTACT", PATIENT, "PUT", "close", USER, pages::addContact);
        on("DELETE_EMERGENCY_CONTACT", PATIENT, "DELETE", "close", USER, pages::deleteContact);
        on("ADD_ACCESS", PATIENT, "PUT", "access", USER, pages::addAccess);
        on("EDIT_ACCESS", PATIENT, "PATCH", "access", USER, pages::editAccess);
        on("DELETE_ACCESS", PATIENT, "DELETE", "access", USER, pages::deleteAccess);
        on("UNSUBSCRIBE", PATIENT, "DELETE", "subscribe", USER, pages::unsubscribe);
        // health records and their files (HealthRecords)
        HealthRecords health = new HealthRecords(store);
        on("PUT_HEALTH", PATIENT, "PUT", "health", USER, health::put);
        on("EDIT_HEALTH", PATIENT, "PATCH", "health", USER, health::edit);
        on("DELETE_HEALTH", PATIENT, "DELETE", "health", USER, health::delete);
        on("UPLOAD_HEALTH_IMG", PATIENT, "PUT", "file", USER, health::upload);
        on("DELETE_HEALTH_FILE", PATIENT, "DELETE", "file", USER, health::deleteFile);
    }

    private void on(String name, Host host, String method, String resource, Auth auth, Handler handler) {
        routes.add(new Route(name, host, method, resource, auth, handler));
    }

    /** The route for a verified request; 404 when nothing is served there, -3 for the wrong signer. */
    Route route(Host host, String method, String resource, boolean guest) {
        boolean served = false;
        for (Route r : routes) {
            if (r.host() != host || !r.method().equals(method) || !r.resource().equals(resource)) continue;
            served = true;
            if (r.auth() == ANY || (r.auth() == GUEST) == guest) return r;
        }
        if (served) throw new ApiError(BAD_SIGNATURE);
        throw ApiError.status(404);
    }

    // ---- bootstrap and authentication ------------------------------------------------------

    private Reply config(Call c) {
        return Reply.json(store.catalogues.config(store.currentVersion));
    }

    /** {"email"} -> {"creation_date"}, the date the user's own signature needs. */
    private Reply userByGuest(Call c) {
        JsonObject account = store.find(required(c.json(), "email"));
        if (account == null) throw new ApiError(UNKNOWN_USER);
        JsonObject out = new JsonObject();
        out.addProperty("creation_date", account.get("creation_date").getAsLong());
        return Reply.json(out);
    }

    /** {"push_token", "device_id", "login"?} -> the whole account, as "patient" (P) or "pro" (R). */
    private Reply connection(Call c) {
        JsonObject b = c.json();
        rememberDevice(c.signer, str(b, "device_id"), str(b, "push_token"));
        JsonObject out = new JsonObject();
        out.addProperty("current_version", store.currentVersion);
        out.add(Store.isPatient(c.signer) ? "patient" : "pro", store.export(c.signer));
        return Reply.json(out);
    }

    private Reply createPatient(Call c) {
        JsonObject b = c.json();
        String email = newEmail(b, 0);
        String password = required(b, "password");
        String lastname = required(b, "lastname");
        String firstname = required(b, "firstname");
        String birthdate = date(required(b, "birthdate"));
        String gender = required(b, "gender");

        JsonObject p = newAccount("patient", email, password, lastname, firstname, gender);
        p.addProperty("birthdate", birthdate);
        p.addProperty("address", "");
        p.addProperty("how", orEmpty(str(b, "how")));
        p.addProperty("socialnumber", "");
        p.addProperty("mutualnumber", "");
        p.addProperty("body_id", 0);
        p.addProperty("distinguish_id", 0);
        // a blank QR card sent as partner_code (its scanned URL) becomes the new patient's own card
        String uuid = consultation.cardUuid(str(b, "partner_code"));
        if (uuid == null) uuid = store.newUuid();
        p.addProperty("uuid", uuid);
        p.addProperty("url", Store.qrUrl(uuid));
        p.addProperty("code_patient", store.newPatientCode());
        p.addProperty("tuto", true);    // true = the tutorial is still to show (UserSessionManager.isTutorialSeen)
        if (str(b, "partner_code") != null) p.addProperty("partner_code", str(b, "partner_code"));
        for (String list : Store.PATIENT_LISTS) p.add(list, new JsonArray());
        return created(p, "patient_id", str(b, "device_id"));
    }

    /*
     * Registry-code check of CREATE_ACCOUNT_PRO. The stand-in has no national registry, so it judges
     * the codes by their shape and by who already holds them; "force": true skips the check.
     *  -24 (client onValidated(false): the codes could not be validated): neither ADELI nor RPPS is
     *      given, or a code that is given is not all digits of its length: ADELI 9, RPPS 11, FINESS 14
     *      (the lengths the app's own pro form enforces, ProContactInfoFragment).
     *  -82 (client onValidated(true): the codes are well formed, but another pro account already holds
     *      this ADELI or this RPPS).
     * A forced account keeps the codes as sent, and a mail line asks support to check them.
     */
    private Reply createPro(Call c) {
        JsonObject b = c.json();
        String email = newEmail(b, 0);
        String password = required(b, "password");
        String lastname = required(b, "lastname");
        String firstname = required(b, "firstname");
        String gender = required(b, "gender");
        String adeli = orEmpty(str(b, "adeli")).trim();
        String rpps = orEmpty(str(b, "rpps")).trim();
        String finess = orEmpty(str(b, "finess")).trim();
        boolean force = b.has("force") && bool(b, "force");

        if (!force) {
            boolean wellFormed = !(adeli.isEmpty() && rpps.isEmpty())
                    && shape(adeli, 9) && shape(rpps, 11) && shape(finess, 14);
            if (!wellFormed) throw new ApiError(CODES_UNCHECKED);
            for (JsonObject other : store.accounts.values()) {
                if (Store.isPatient(other)) continue;
                if ((!adeli.isEmpty() && adeli.equals(other.get("adeli").getAsString()))
                        || (!rpps.isEmpty() && rpps.equals(other.get("rpps").getAsString())))
                    throw new ApiError(CODES_IN_USE);
            }
        }

        JsonObject p = newAccount("pro", email, password, lastname, firstname, gender);
        p.addProperty("address", orEmpty(str(b, "pro_address")));
        p.addProperty("pro_phone", orEmpty(str(b, "pro_phone")));
        p.addProperty("how", orEmpty(str(b, "how")));
        p.addProperty("adeli", adeli);
        p.addProperty("rpps", rpps);
        p.addProperty("finess", finess);
        for (String list : Store.PRO_LISTS) p.add(list, new JsonArray());
        if (force)
            store.send("MAIL to " + Store.SUPPORT_EMAIL + ": pro account " + email + " created with unchecked codes: "
                    + codes(adeli, rpps, finess));
        return created(p, "pro_id", str(b, "device_id"));
    }

    /** {"adeli", "rpps", "finess"} from a guest: passed on to support as a mail. */
    private Reply reportPro(Call c) {
        JsonObject b = c.json();
        String adeli = orEmpty(str(b, "adeli")), rpps = orEmpty(str(b, "rpps")), finess = orEmpty(str(b, "finess"));
        if ((adeli + rpps + finess).trim().isEmpty()) throw new ApiError(REQUIRED);
        store.send("MAIL to " + Store.SUPPORT_EMAIL + ": pro codes to check: " + codes(adeli, rpps, finess));
        return Reply.empty();
    }

    /**
     * {"phone"}: keeps a new six-digit code for the signer and "sends" it by SMS. The account's own
     * phone and "verified" flag change only when the code comes back.
     */
    private Reply phoneValidation(Call c) {
        String phone = required(c.json(), "phone").replaceAll("[\\s.()\\-]", "");
        if (!phone.matches("\\+[1-9][0-9]{6,14}")) throw new ApiError(PHONE);
        String code = store.digits(6);
        store.pendingPhones.put(id(c.signer), new Store.PendingPhone(phone, code, Store.now() + Store.SMS_CODE_LIFETIME));
        store.send("SMS to " + phone + " for " + c.signer.get("email").getAsString() + ": code " + code);
        return Reply.empty();
    }

    /** {"code"} -> {"phone"}: the right code stores the waiting number as the verified phone. */
    private Reply smsValidation(Call c) {
        String code = orEmpty(str(c.json(), "code")).trim();
        if (code.isEmpty()) throw new ApiError(CODE_BLANK);
        Store.PendingPhone pending = store.pendingPhones.get(id(c.signer));
        if (pending == null || pending.expires() < Store.now() || !pending.code().equals(code))
            throw new ApiError(CODE_WRONG);
        store.pendingPhones.remove(id(c.signer));
        c.signer.addProperty("phone", pending.phone());
        c.signer.addProperty("verified", true);
        JsonObject out = new JsonObject();
        out.addProperty("phone", pending.phone());
        return Reply.json(out);
    }

    // ---- profile -----------------------------------------------------------------------------

    /**
     * The changed keys only; everything is checked first, then applied at once (the client signs
     * with a new e-mail or password right after). Replies with an empty body, or with
     * {"doctors": [{"id"}...]} in the order of "professionals" when that full list was sent.
     */
    private Reply updateProfilePatient(Call c) {
        JsonObject me = c.signer;
        if (!Store.isPatient(me)) throw new ApiError(BAD_SIGNATURE);
        JsonObject b = c.json();
        if (b.has("resent")) {  // SEND_MAIL_VERIFICATION_PATIENT
            store.send("MAIL to " + me.get("email").getAsString() + ": please confirm your e-mail address");
            return Reply.empty();
        }

        JsonObject changes = new JsonObject();
        for (String key : List.of("firstname", "lastname", "password", "gender"))
            if (b.has(key)) changes.addProperty(key, required(b, key));
        if (b.has("email")) changes.addProperty("email", newEmail(b, id(me)));
        if (b.has("birthdate")) changes.addProperty("birthdate", date(required(b, "birthdate")));
        for (String key : List.of("address", "socialnumber", "mutualnumber"))
            if (b.has(key)) changes.addProperty(key, orEmpty(str(b, key)));
        if (b.has("body_id")) changes.addProperty("body_id", reference(b, "body_id", "bodies", true));
        if (b.has("distinguish_id")) changes.addProperty("distinguish_id", reference(b, "distinguish_id", "distinguishes", true));
        if (b.has("tuto")) changes.addProperty("tuto", bool(b, "tuto"));
        Long visibility = b.has("visibility_id") ? reference(b, "visibility_id", "visibility", false) : null;
        JsonArray doctors = b.has("professionals") ? doctors(b, id(me)) : null;

        for (Map.Entry<String, JsonElement> e : changes.entrySet()) me.add(e.getKey(), e.getValue());
        if (visibility != null && me.has("profile_picture"))
            me.getAsJsonObject("profile_picture").addProperty("visibility", visibility);
        if (doctors == null) return Reply.empty();

        JsonArray ids = new JsonArray();
        for (JsonElement d : doctors) {
            JsonObject id = new JsonObject();
            id.addProperty("id", d.getAsJsonObject().get("id").getAsLong());
            ids.add(id);
        }
        me.add("doctor", doctors);
        JsonObject out = new JsonObject();
        out.add("doctors", ids);
        return Reply.json(out);
    }

    /** "professionals": [{lastname, firstname, phone, contact_id}] -> stored Doctor objects, new ids. */
    private JsonArray doctors(JsonObject b, long patientId) {
        JsonElement list = b.get("professionals");
        if (!list.isJsonArray()) throw new ApiError(INVALID);
        JsonArray checked = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new ApiError(INVALID);
            JsonObject in = e.getAsJsonObject(), d = new JsonObject();
            d.addProperty("firstname", required(in, "firstname"));
            d.addProperty("lastname", required(in, "lastname"));
            d.addProperty("phone", orEmpty(str(in, "phone")));
            d.addProperty("contact_id", reference(in, "contact_id", "medical_contacts", false));
            d.addProperty("patient_id", patientId);
            checked.add(d);
        }
        for (JsonElement d : checked) d.getAsJsonObject().addProperty("id", store.nextId("doctor"));
        return checked;
    }

    // ---- emergency card ----------------------------------------------------------------------

    /**
     * Gson of Imc -> {"id", "imc", "size_weight_timestamp", "amenorrhea_week"}: the patient's one Imc,
     * replaced (it keeps its id). imc = weight / (size in m)^2, to one decimal; the date moves when
     * size or weight changes; the amenorrhea weeks count from pregnancy_timestamp.
     */
    private Reply putImc(Call c) {
        JsonObject me = c.signer;
        if (!Store.isPatient(me)) throw new ApiError(BAD_SIGNATURE);
        JsonObject b = c.json();
        long size = number(b, "size_cm"), weight = number(b, "weight_kg");
        if (size <= 0 || weight <= 0) throw new ApiError(INVALID);
        JsonObject old = me.has("imc") ? me.getAsJsonObject("imc") : null;
        boolean pregnancy = b.has("pregnancy") && bool(b, "pregnancy");
        long pregnancyDate = pregnancy ? number(b, "pregnancy_timestamp") : 0;

        JsonObject imc = new JsonObject();
        imc.addProperty("id", old != null ? old.get("id").getAsLong() : store.nextId("imc"));
        imc.addProperty("size_cm", size);
        imc.addProperty("weight_kg", weight);
        boolean moved = old == null || old.get("size_cm").getAsLong() != size || old.get("weight_kg").getAsLong() != weight;
        imc.addProperty("size_weight_timestamp", moved ? Store.now() : old.get("size_weight_timestamp").getAsLong());
        imc.addProperty("imc", Math.round(weight * 100000.0 / (size * size)) / 10.0);
        imc.addProperty("blood_group", required(b, "blood_group"));
        imc.addProperty("organ_donor", b.has("organ_donor") && bool(b, "organ_donor"));
        imc.addProperty("blood_transfusion", b.has("blood_transfusion") && bool(b, "blood_transfusion"));
        imc.addProperty("pregnancy", pregnancy);
        imc.addProperty("fetuses_count", pregnancy ? number(b, "fetuses_count") : 0);
        imc.addProperty("pregnancy_timestamp", pregnancyDate);
        imc.addProperty("amenorrhea_week", pregnancy ? Math.max(0, (Store.now() - pregnancyDate) / (7 * 24 * 3600)) : 0);
        imc.addProperty("visibility", reference(b, "visibility", "visibility", false));
        imc.addProperty("patient_id", id(me));
        me.add("imc", imc);

        JsonObject out = new JsonObject();
        for (String key : List.of("id", "imc", "size_weight_timestamp", "amenorrhea_week")) out.add(key, imc.get(key));
        return Reply.json(out);
    }

    // ---- files -------------------------------------------------------------------------------

    /** GET /src/0.0/<name>: the bytes kept under that name (any signer), or 404. */
    private Reply download(Call c) {
        byte[] data = store.files.get(c.fileName);
        if (data == null) throw ApiError.status(404);
        String type = URLConnection.guessContentTypeFromName(c.fileName);
        return Reply.bytes(data, type == null ? "application/octet-stream" : type);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private JsonObject newAccount(String type, String email, String password, String lastname, String firstname, String gender) {
        JsonObject a = new JsonObject();
        a.addProperty("type", type);
        a.addProperty("id", store.nextId("user"));
        a.addProperty("email", email);
        a.addProperty("password", password);   // sha512Hex as sent: the signing secret
        a.addProperty("lastname", lastname);
        a.addProperty("firstname", firstname);
        a.addProperty("gender", gender);
        a.addProperty("creation_date", Store.now());
        a.addProperty("verified", false);
        a.addProperty("email_verified", false);
        return a;
    }

    private Reply created(JsonObject account, String idKey, String deviceId) {
        store.accounts.put(id(account), account);
        rememberDevice(account, deviceId, null);
        JsonObject out = new JsonObject();
        out.addProperty(idKey, id(account));
        out.addProperty("creation_date", account.get("creation_date").getAsLong());
        return Reply.json(out);
    }

    private void rememberDevice(JsonObject account, String deviceId, String pushToken) {
        if (deviceId == null || deviceId.isEmpty()) return;
        store.devices.computeIfAbsent(id(account), k -> new HashMap<>()).put(deviceId, orEmpty(pushToken));
    }

    private String newEmail(JsonObject b, long exceptId) {
        String email = required(b, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(EMAIL);
        if (store.emailTaken(email, exceptId)) throw new ApiError(EMAIL_TAKEN);
        return email;
    }

    /** An id from a CONFIG list (0 allowed only where the client reads it as "none"). */
    private long reference(JsonObject b, String key, String list, boolean zeroAllowed) {
        long id;
        try {
            id = Long.parseLong(orEmpty(str(b, key)).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID);
        }
        if ((id == 0 && zeroAllowed) || store.catalogues.has(list, id)) return id;
        throw new ApiError(INVALID);
    }

    private static boolean shape(String code, int length) {
        return code.isEmpty() || code.matches("[0-9]{" + length + "}");
    }

    private static String codes(String adeli, String rpps, String finess) {
        return "adeli=" + adeli + " rpps=" + rpps + " finess=" + finess;
    }

    private static String date(String text) {
        try {
            return LocalDate.parse(text).toString();   // yyyy-MM-dd
        } catch (DateTimeParseException e) {
            throw new ApiError(INVALID);
        }
    }

    private static long id(JsonObject account) {
        return account.get("id").getAsLong();
    }

    /** A string (or number / boolean as text) field, null when absent or null. */
    static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new ApiError(INVALID);
        return e.getAsString();
    }

    static String required(JsonObject b, String key) {
        String s = str(b, key);
        if (s == null || s.trim().isEmpty()) throw new ApiError(REQUIRED);
        return s.trim();
    }

    private static long number(JsonObject b, String key) {
        try {
            return Long.parseLong(required(b, key));
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID);
        }
    }

    private static boolean bool(JsonObject b, String key) {
        String s = orEmpty(str(b, key));
        if (!s.equals("true") && !s.equals("false")) throw new ApiError(INVALID);
        return s.equals("true");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---- emergency categories ----------------------------------------------------------------

    /**
     * {"<key>": [{"id", "visibility"}...], "other_name"?, "other_visibility_id"?}: the full new list of
     * the patient's links in that category (key = the CONFIG catalogue and the patient's list, exported
     * at login as [{id, patient_id, visibility_id}]). An "other_name" becomes a new catalogue item,
     * hidden (it is this patient's own), linked too; the reply is then {"id"} of that item, else empty.
     */
    private Reply putCategory(Call c, String key) {
        JsonObject me = c.signer;
        if (!Store.isPatient(me)) throw new ApiError(BAD_SIGNATURE);
        JsonObject b = c.json();
        JsonElement list = b.get(key);
        if (list == null || !list.isJsonArray()) throw new ApiError(INVALID);
        JsonArray links = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new ApiError(INVALID);
            links.add(link(reference(e.getAsJsonObject(), "id", key, false),
                    reference(e.getAsJsonObject(), "visibility", "visibility", false), id(me)));
        }
        String otherName = str(b, "other_name");
        JsonObject item = null;
        if (otherName != null && !otherName.trim().isEmpty()) {
            long visibility = reference(b, "other_visibility_id", "visibility", false);
            long newId = 0;
            for (JsonElement e : store.catalogues.list(key)) newId = Math.max(newId, e.getAsJsonObject().get("id").getAsLong());
            item = new JsonObject();
            item.addProperty("id", newId + 1);
            item.addProperty("name", otherName.trim());
            item.addProperty("name_en", otherName.trim());
            item.addProperty("visibility_id", visibility);
            item.addProperty("hidden", true);
            links.add(link(newId + 1, visibility, id(me)));
        }
        if (item != null) store.catalogues.list(key).add(item);
        me.add(key, links);
        if (item == null) return Reply.empty();
        JsonObject out = new JsonObject();
        out.addProperty("id", item.get("id").getAsLong());
        return Reply.json(out);
    }

    private static JsonObject link(long id, long visibilityId, long patientId) {
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("patient_id", patientId);
        l.addProperty("visibility_id", visibilityId);
        return l;
    }

    // ---- profile photo (issue 11) ----------------------------------------------------------

    /**
     * Raw image bytes (+ optional Visibility-Id) -> {"id", "name"}: kept under a new name and made
     * the signer's profile_picture, replacing the previous one (whose visibility it keeps when the
     * header is absent; private for a first photo).
     */
    private Reply updateProfilePhoto(Call c) {
        if (c.body.length == 0) throw new ApiError(REQUIRED);
        JsonObject me = c.signer;
        JsonObject old = me.has("profile_picture") && me.get("profile_picture").isJsonObject()
                ? me.getAsJsonObject("profile_picture") : null;
        long visibility = old != null ? old.get("visibility").getAsLong() : Catalogues.PRIVATE;
        String header = c.headers.get("visibility-id");
        if (header != null) {
            JsonObject b = new JsonObject();
            b.addProperty("visibility", header);
            visibility = reference(b, "visibility", "visibility", false);
        }
        if (old != null) store.files.remove(old.get("name").getAsString());
        long pictureId = store.nextId("picture");
        String name = "picture_" + id(me) + "_" + pictureId + ".jpg";
        store.files.put(name, c.body);
        JsonObject picture = new JsonObject();
        picture.addProperty("id", pictureId);
        picture.addProperty("name", name);
        picture.addProperty("visibility", visibility);
        picture.addProperty("user_id", id(me));
        me.add("profile_picture", picture);
        JsonObject out = new JsonObject();
        out.addProperty("id", pictureId);
        out.addProperty("name", name);
        return Reply.json(out);
    }
}
