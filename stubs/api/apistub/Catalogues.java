/*
 * Stand-in for the app's remote API: the reference data that CONFIG serves (api.md section 3.2), in the
 * shape ApiClient.getConfig and ReferenceDataManager parse. This is the stand-in's own small data;
 * the lists are kept mutable so that later endpoints can add items (custom emergency-health items).
 * Ids start at 1 in every list: the client reads 0 as "none".
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

final class Catalogues {

    static final String CGU_URL = "https://example.org/lanrero/cgu";
    static final String LOST_PASSWORD_URL = "https://example.org/lanrero/lost-password";
    static final String EMERGENCY_PHONE = "112";
    static final int SESSION_MIN = 5;             // minutes
    static final int SESSION_MAX = 30;            // minutes
    static final int ACCESS_TEMP_DURATION = 24;   // hours

    // Visibility ids, in the order of CountryCodes.eVisibility (PUBLIC, EMERGENCY, PRIVATE).
    static final long PUBLIC = 1, EMERGENCY = 2, PRIVATE = 3;

    /** CONFIG key -> its list, in the order CONFIG prints them. */
    private final Map<String, JsonArray> lists = new LinkedHashMap<>();
    /** Lifetime in hours of a provisional access, as CONFIG announces it (ApiStandIn.setAccessTempDuration). */
    int accessTempDuration = ACCESS_TEMP_DURATION;

    Catalogues() {
        // how: [{id, name, name_en}]
        list("how", named(1, "Un ami", "A friend"), named(2, "Mon m\u00e9decin", "My doctor"),
                named(3, "Ma pharmacie", "My pharmacy"), named(4, "Internet", "Internet"), named(5, "Autre", "Other"));
        // visibility: [{id, name, key}]; keys are eVisibility names in lower case
        list("visibility", keyed(PUBLIC, "Public", "public"), keyed(EMERGENCY, "Urgence", "emergency"),
                keyed(PRIVATE, "Priv\u00e9", "private"));
        // specialism: [{id, name}]
        list("specialism", named(1, "M\u00e9decine g\u00e9n\u00e9rale", "General medicine"),
                named(2, "Cardiologie", "Cardiology"), named(3, "P\u00e9diatrie", "Paediatrics"),
                named(4, "Dermatologie", "Dermatology"), named(5, "Pharmacie", "Pharmacy"),
                named(6, "Soins infirmiers", "Nursing"));
        // access_type: [{id, name, key}]; keys are AccessMode names in lower case.
        list("access_type", keyed(1, "Permanent", "permanent"), keyed(2, "Provisoire", "provisional"));
        // emergency-health catalogues: [{id, name, name_en, visibility_id, hidden}]
        list("diseases", health(1, "Diab\u00e8te", "Diabetes", EMERGENCY), health(2, "Asthme", "Asthma", EMERGENCY),
                health(3, "\u00c9pilepsie", "Epilepsy", EMERGENCY), health(4, "H\u00e9mophilie", "Haemophilia", EMERGENCY),
                health(5, "Hypertension", "Hypertension", PRIVATE));
        list("allergies", health(1, "P\u00e9nicilline", "Penicillin", EMERGENCY), health(2, "Arachide", "Peanut", EMERGENCY),
                health(3, "Latex", "Latex", EMERGENCY), health(4, "Pollen", "Pollen", PRIVATE),
                health(5, "Lactose", "Lactose", PRIVATE));
        list("treatments", health(1, "Anticoagulants", "Anticoagulants", EMERGENCY),
                health(2, "Insuline", "Insulin", EMERGENCY), health(3, "B\u00eatabloquants", "Beta blockers", PRIVATE));
        list("transplants", health(1, "Rein", "Kidney", EMERGENCY), health(2, "C\u0153ur", "Heart", EMERGENCY),
                health(3, "Foie", "Liver", EMERGENCY), health(4, "Corn\u00e9e", "Cornea", PRIVATE));
        list("vaccines", health(1, "T\u00e9tanos", "Tetanus", EMERGENCY), health(2, "H\u00e9patite B", "Hepatitis B", PRIVATE),
                health(3, "Grippe", "Influenza", PRIVATE), health(4, "ROR", "MMR", PRIVATE));
        list("histories", health(1, "Infarctus", "Heart attack", EMERGENCY), health(2, "AVC", "Stroke", EMERGENCY),
                health(3, "Appendicectomie", "Appendectomy", PRIVATE));
        // health_type: [{id, name, key}]
        list("health_type", keyed(1, "Ordonnance", "prescription"), keyed(2, "Analyse", "analysis"),
                keyed(3, "Imagerie", "imaging"), keyed(4, "Compte rendu", "report"), keyed(5, "Autre", "other"));
        // bodies, distinguishes, medical_contacts: [{id, name, name_en}]
        list("bodies", named(1, "T\u00eate", "Head"), named(2, "Bras", "Arm"), named(3, "Jambe", "Leg"),
                named(4, "Torse", "Chest"), named(5, "Dos", "Back"));
        list("distinguishes", named(1, "Tatouage", "Tattoo"), named(2, "Cicatrice", "Scar"),
                named(3, "Piercing", "Piercing"), named(4, "Tache de naissance", "Birthmark"));
        list("medical_contacts", named(1, "M\u00e9decin traitant", "General practitioner"),
                named(2, "Sp\u00e9cialiste", "Specialist"), named(3, "Pharmacien", "Pharmacist"),
                named(4, "Dentiste", "Dentist"), named(5, "Infirmier", "Nurse"));
        // subscriptions: [{id, label, price, files}]; files 0 = unlimited; one free plan is required
        JsonArray subscriptions = new JsonArray();
        subscriptions.add(new JsonParser().parse("{\"id\":1,\"label\":\"Gratuit\",\"price\":0,\"files\":10}"));
        subscriptions.add(new JsonParser().parse("{\"id\":2,\"label\":\"Premium\",\"price\":2.99,\"files\":0}"));
        lists.put("subscriptions", subscriptions);
    }

    /** The CONFIG reply, built from the current lists. */
    JsonObject config(String currentVersion) {
        JsonObject c = new JsonObject();
        c.addProperty("cgu", CGU_URL);
        c.addProperty("lost", LOST_PASSWORD_URL);
        c.addProperty("emergency", EMERGENCY_PHONE);
        c.addProperty("session_min", SESSION_MIN);
        c.addProperty("session_max", SESSION_MAX);
        c.addProperty("access_temp_duration", accessTempDuration);
        c.addProperty("current_version", currentVersion);
        for (Map.Entry<String, JsonArray> e : lists.entrySet()) c.add(e.getKey(), copy(e.getValue()));
        return c;
    }

    /** The live list under a CONFIG key ("bodies", "visibility", "allergies"...). */
    JsonArray list(String key) {
        return lists.get(key);
    }

    boolean has(String key, long id) {
        for (JsonElement e : lists.get(key)) if (e.getAsJsonObject().get("id").getAsLong() == id) return true;
        return false;
    }

    private void list(String key, JsonObject... items) {
        JsonArray a = new JsonArray();
        for (JsonObject item : items) a.add(item);
        lists.put(key, a);
    }

    private static JsonObject named(long id, String name, String nameEn) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("name_en", nameEn);
        return o;
    }

    private static JsonObject keyed(long id, String name, String key) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("key", key);
        return o;
    }

    private static JsonObject health(long id, String name, String nameEn, long visibilityId) {
        JsonObject o = named(id, name, nameEn);
        o.addProperty("visibility_id", visibilityId);
        o.addProperty("hidden", false);
        return o;
    }

    private static JsonArray copy(JsonArray a) {
        return new JsonParser().parse(a.toString()).getAsJsonArray();
    }
}
