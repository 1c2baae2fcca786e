/*
 * Stand-in for the app's remote API: its whole in-memory state (api.md section 3.1). Accounts are kept as
 * JSON objects with the keys of the CONNECTION payloads (patient P / pro R, sub-lists included)
 * plus the server-side keys "type", "password" and, for patients, "uuid" and "partner_code".
 * Every access happens while holding this object's lock (ApiStandIn synchronizes on it).
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class Store {

    /** The QR content of a patient is QR_BASE + base64(uuid); the app's qr_url must be part of it. */
    static final String QR_BASE = "https://qr.health-records.example/p/";
    static final String SUPPORT_EMAIL = "support@health-records.example";
    static final long SMS_CODE_LIFETIME = 15 * 60;  // seconds

    /** Sub-lists every exported patient / pro carries, empty when the account has none. */
    static final List<String> PATIENT_LISTS = List.of("subscription", "doctor", "close", "access", "activities",
            "diseases", "allergies", "treatments", "transplants", "vaccines", "histories", "health", "event");
    static final List<String> PRO_LISTS = List.of("specialism", "patients");
    /** Keys the server keeps for itself and never exports. */
    private static final Set<String> INTERNAL = Set.of("type", "password", "uuid", "partner_code");

    /** A phone number waiting for its SMS code. */
    record PendingPhone(String phone, String code, long expires) {}

    final Catalogues catalogues = new Catalogues();
    final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Long, PendingPhone> pendingPhones = new HashMap<>();
    /** user id -> (device_id -> push_token) */
    final Map<Long, Map<String, String>> devices = new HashMap<>();
    final List<String> sent = new CopyOnWriteArrayList<>();
    String currentVersion = "0.0";
    long timestampWindow = 300;

    private final Map<String, Long> counters = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    static long now() {
        return Instant.now().getEpochSecond();
    }

    long nextId(String table) {
        return counters.merge(table, 1L, Long::sum);
    }

    /** Writes a line the server "sent" (an SMS, a mail) to the log and to System.out. */
    void send(String line) {
        sent.add(line);
        System.out.println(line);
    }

    /** The account with this e-mail, patient or pro, compared case-insensitively; or null. */
    JsonObject find(String email) {
        if (email == null) return null;
        String key = email.trim().toLowerCase(Locale.ROOT);
        for (JsonObject a : accounts.values())
            if (a.get("email").getAsString().toLowerCase(Locale.ROOT).equals(key)) return a;
        return null;
    }

    /** True when another account (not exceptId) holds this e-mail, or it is the guest's. */
    boolean emailTaken(String email, long exceptId) {
        JsonObject a = find(email);
        return email.trim().equalsIgnoreCase(Signing.GUEST_EMAIL) || (a != null && a.get("id").getAsLong() != exceptId);
    }

    static boolean isPatient(JsonObject account) {
        return account != null && "patient".equals(account.get("type").getAsString());
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder(n);
        for (int i = 0; i < n; i++) s.append((char) ('0' + random.nextInt(10)));
        return s.toString();
    }

    /**
     * A new patient QR uuid: 12 ASCII letters/digits whose standard Base64 has no '/' or '+', so the
     * QR's last path segment Base64-decodes back to it (api.md section 3.4.7).
     */
    String newUuid() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        while (true) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 12; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
            String b64 = Base64.getEncoder().encodeToString(s.toString().getBytes(StandardCharsets.US_ASCII));
            if (b64.indexOf('/') < 0 && b64.indexOf('+') < 0 && !uuidTaken(s.toString())) return s.toString();
        }
    }

    static String qrUrl(String uuid) {
        return QR_BASE + Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.US_ASCII));
    }

    /** A new six-digit patient number, unique among patients. */
    int newPatientCode() {
        while (true) {
            int code = 100000 + random.nextInt(900000);
            boolean taken = false;
            for (JsonObject a : accounts.values())
                if (a.has("code_patient") && a.get("code_patient").getAsInt() == code) taken = true;
            if (!taken) return code;
        }
    }

    private boolean uuidTaken(String uuid) {
        for (JsonObject a : accounts.values()) if (a.has("uuid") && a.get("uuid").getAsString().equals(uuid)) return true;
        return false;
    }

    /** The account as CONNECTION exports it: P or R, server-only keys dropped, "now" added. */
    JsonObject export(JsonObject account) {
        JsonObject out = copy(account);
        for (String key : INTERNAL) out.remove(key);
        for (String key : isPatient(account) ? PATIENT_LISTS : PRO_LISTS)
            if (!out.has(key) || !out.get(key).isJsonArray()) out.add(key, new JsonArray());
        if (!isPatient(account)) out.add("patients", new ProSide(this).patientList(account));
        out.addProperty("now", now());
        return out;
    }

    static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    List<String> log() {
        return new ArrayList<>(sent);
    }

    // ---- patient profile pages -----------------------------------------------------------------

    /**
     * One consultation of a patient's data, kept in his "activities" as CONNECTION returns them (Activity):
     * who looked (the viewer account, or the names and phone an emergency requester typed), when, under
     * which access type and at which visibility level (CONFIG ids), from which IP.
     */
    JsonObject recordActivity(JsonObject patient, JsonObject viewer, String firstname, String lastname, String phone,
                              long accessTypeId, long visibilityId, String ip) {
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId("activity"));
        a.addProperty("firstname", viewer != null ? viewer.get("firstname").getAsString() : firstname);
        a.addProperty("lastname", viewer != null ? viewer.get("lastname").getAsString() : lastname);
        a.addProperty("phone", viewer != null && viewer.has("phone") ? viewer.get("phone").getAsString() : phone);
        a.addProperty("timestamp", now());
        a.addProperty("access_type", accessTypeId);
        a.addProperty("visibility", visibilityId);
        a.addProperty("ip_address", ip);
        a.addProperty("city", "");
        a.addProperty("country", "");
        a.addProperty("code_patient", patient.get("code_patient").getAsString());
        a.addProperty("is_doctor", viewer != null && !isPatient(viewer));
        a.addProperty("patient_id", patient.get("id").getAsLong());
        if (!patient.has("activities")) patient.add("activities", new JsonArray());
        patient.getAsJsonArray("activities").add(a);
        return a;
    }
}
