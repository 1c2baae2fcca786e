/*
 * Stand-in for the app's remote API: the small request/reply types the endpoint handlers work with
 * (which host was called, who signed, the body, the reply or the API error).
 */
package apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Http {

    private Http() {}

    /** The two canonical API hosts; the signature covers "https://" + host. */
    enum Host {
        PATIENT("api-patient.health-records.example"),
        PRO("api-pro.health-records.example");

        final String name;

        Host(String name) {
            this.name = name;
        }

        static Host of(String header) {
            if (header == null) return null;
            String h = header.trim().toLowerCase();
            int colon = h.indexOf(':');
            if (colon >= 0) h = h.substring(0, colon);
            for (Host host : values()) if (host.name.equals(h)) return host;
            return null;
        }
    }

    /** Who may sign a route: only the guest identity, only a registered user, or either. */
    enum Auth { GUEST, USER, ANY }

    interface Handler {
        Reply handle(Call call);
    }

    /** One verified request. signer is the stored account (live object), or null for the guest. */
    static final class Call {
        final Host host;
        final String method;
        final String fileName;          // downloads only: the name after /src/0.0/
        final JsonObject signer;
        final byte[] body;
        final Map<String, String> headers;  // lower-case names
        private JsonObject json;

        Call(Host host, String method, String fileName, JsonObject signer, byte[] body, Map<String, String> headers) {
            this.host = host;
            this.method = method;
            this.fileName = fileName;
            this.signer = signer;
            this.body = body;
            this.headers = headers;
        }

        /** The body as a JSON object; an empty (or blank) body is {}. Anything else is error 0. */
        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement e = new JsonParser().parse(text);
                        if (!e.isJsonObject()) throw new ApiError(0);
                        json = e.getAsJsonObject();
                    } catch (JsonParseException e) {
                        throw new ApiError(0);
                    }
                }
            }
            return json;
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        private Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(JsonObject o) {
            return new Reply(200, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        /** A truly empty 200 body: what api.md section 1.5 asks for where there is nothing to return. */
        static Reply empty() {
            return new Reply(200, new byte[0], null);
        }

        static Reply bytes(byte[] data, String contentType) {
            return new Reply(200, data, contentType);
        }

        static Reply status(int status) {
            return new Reply(status, new byte[0], null);
        }

        static Reply error(int responseCode) {
            JsonObject o = new JsonObject();
            o.addProperty("response_code", responseCode);
            return new Reply(400, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    /**
     * An API refusal. With a response code it is HTTP 400 {"response_code": code} (ErrorCode
     * error_400_N has code -N); with only an HTTP status (404...) the body is empty.
     */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        ApiError(int responseCode) {
            this(Reply.error(responseCode));
        }

        private ApiError(Reply reply) {
            super("HTTP " + reply.status, null, false, false);
            this.reply = reply;
        }

        static ApiError status(int httpStatus) {
            return new ApiError(Reply.status(httpStatus));
        }
    }
}
