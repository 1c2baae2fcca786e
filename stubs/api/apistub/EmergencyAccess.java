/*
 * Stand-in for the app's remote API: emergency access by SMS code (api.md sections 2.7 and 3.4.8),
 * REQUEST_ACCESS_FOR_EMERGENCY_* and GET_PATIENT_FOR_EMERGENCY_*. A requester (guest or account)
 * names himself for a patient; the server "SMSes" him a one-time code, bound to him, that opens the
 * patient's emergency view (public + emergency items) once and logs an Activity for the patient.
 * Its state is held under the Store's lock like every endpoint's.
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EmergencyAccess {

    /** A code waiting to be typed: for whom, by whom (account id, or "guest"), until when. */
    private record Pending(long patientId, JsonObject requester, String signer, long expires) {}

    private final Store store;
    private final Consultation consultation;
    private final Map<String, Pending> codes = new HashMap<>();

    EmergencyAccess(Store store, Consultation consultation) {
        this.store = store;
        this.consultation = consultation;
    }

    /** Gson of EmergencyInfo {patient_id, lastname, firstname, phone, lat, lng, address, postal_code, city, country}. */
    Reply request(Call c) {
        JsonObject b = c.json();
        JsonObject patient = patient(b);
        JsonObject requester = new JsonObject();
        requester.addProperty("lastname", Endpoints.required(b, "lastname"));
        requester.addProperty("firstname", Endpoints.required(b, "firstname"));
        String phone = Endpoints.required(b, "phone").replaceAll("[\\s.()\\-]", "");
        if (!phone.matches("\\+[1-9][0-9]{6,14}")) throw new ApiError(Endpoints.PHONE);
        requester.addProperty("phone", phone);
        for (String key : List.of("address", "postal_code", "city", "country"))
            if (Endpoints.str(b, key) != null) requester.addProperty(key, Endpoints.str(b, key));

        String code;
        do code = store.digits(6); while (codes.containsKey(code));
        codes.put(code, new Pending(patient.get("id").getAsLong(), requester, signer(c), Store.now() + Store.SMS_CODE_LIFETIME));
        store.send("SMS to " + phone + " for emergency access to patient " + patient.get("id").getAsLong() + ": code " + code);
        return Reply.empty();
    }

    /** {"sms_code"} -> {"patient": P(emergency)}; the code works once, for the one who asked for it. */
    Reply patientForEmergency(Call c) {
        String code = Endpoints.str(c.json(), "sms_code");
        if (code == null || code.trim().isEmpty()) throw new ApiError(Endpoints.CODE_BLANK);
        Pending pending = codes.get(code.trim());
        // A code asked for by an account opens only for that account; a guest's is bound to the phone
        // it was sent to alone, so it still opens once he has logged in (the app resumes the process).
        if (pending == null || pending.expires() < Store.now()
                || !(pending.signer().equals("guest") || pending.signer().equals(signer(c))))
            throw new ApiError(Endpoints.CODE_WRONG);
        codes.remove(code.trim());
        JsonObject patient = store.accounts.get(pending.patientId());

        JsonObject req = pending.requester();
        JsonObject activity = store.recordActivity(patient, null, req.get("firstname").getAsString(),
                req.get("lastname").getAsString(), req.get("phone").getAsString(), 0,  // no access: the emergency code
                Catalogues.EMERGENCY, c.headers.get("x-remote-address"));
        for (String key : List.of("city", "country")) if (req.has(key)) activity.add(key, req.get(key));
        activity.addProperty("is_doctor", c.signer != null && !Store.isPatient(c.signer));
        // the patient's devices are told his data was consulted (MyFirebaseMessagingService, notif=activity)
        for (String token : store.devices.getOrDefault(pending.patientId(), Map.of()).values())
            if (!token.isEmpty()) store.send("PUSH to " + token + ": notif=activity, emergency access by "
                    + activity.get("firstname").getAsString() + " " + activity.get("lastname").getAsString());

        JsonObject out = new JsonObject();
        out.add("patient", consultation.view(patient, Catalogues.EMERGENCY));
        return Reply.json(out);
    }

    private JsonObject patient(JsonObject b) {
        long id;
        try {
            id = Long.parseLong(Endpoints.required(b, "patient_id"));
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.INVALID);
        }
        JsonObject patient = store.accounts.get(id);
        if (!Store.isPatient(patient)) throw new ApiError(Consultation.NO_PATIENT);
        return patient;
    }

    private static String signer(Call c) {
        return c.signer == null ? "guest" : c.signer.get("id").getAsString();
    }
}
