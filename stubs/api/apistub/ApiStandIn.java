/*
 * Stand-in for the app's remote API (maps/api.md), served on a loopback port with the JDK's
 * HttpServer. The app keeps its canonical URLs (https://api-patient|api-pro.health-records.example/
 * 0.0/<res>/<email>/<ts>/<digest>, or /src/0.0/<name>/... for downloads); its interceptor sends them
 * here and names the original host in X-Original-Host. Each request's signature is checked as
 * ApiClient.composeToken makes it, then the request goes to its endpoint (Endpoints), which computes
 * the reply from the request and the in-memory state (Store).
 */
package apistub;

import apistub.Http.ApiError;
import apistub.Http.Call;
import apistub.Http.Host;
import apistub.Http.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStandIn {

    private final Store store = new Store();
    private final Endpoints endpoints = new Endpoints(store);
    private final HttpServer server;
    private final ExecutorService executor;

    private ApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts on a free loopback port. */
    public static ApiStandIn start() throws IOException {
        return start(0);
    }

    public static ApiStandIn start(int port) throws IOException {
        return new ApiStandIn(port);
    }

    /** e.g. "http://127.0.0.1:41234" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * What the server "sent", a line each: "SMS to <phone> for <email>: code <digits>" and
     * "MAIL to <address>: <text>".
     */
    public List<String> log() {
        return store.log();
    }

    /** A deep copy of the stored account (patient or pro) with this e-mail, or null. */
    public JsonObject user(String email) {
        synchronized (store) {
            JsonObject account = store.find(email);
            return account == null ? null : Store.copy(account);
        }
    }

    /** A copy of a CONFIG catalogue as served now ("allergies", "bodies"...). */
    public JsonArray catalogue(String key) {
        synchronized (store) {
            return new JsonParser().parse(store.catalogues.list(key).toString()).getAsJsonArray();
        }
    }

    /**
     * The patient with this e-mail gives an access to the account (pro or patient) with that e-mail,
     * stored as ADD_ACCESS stores one; accessTypeKey is a CONFIG access_type key ("permanent"...).
     */
    public void grantAccess(String patientEmail, String granteeEmail, String accessTypeKey) {
        synchronized (store) {
            new ProSide(store).grant(store.find(patientEmail), store.find(granteeEmail), accessTypeKey);
        }
    }

    /** The patient withdraws every access he gave to that e-mail, as DELETE_ACCESS does. */
    public void revokeAccess(String patientEmail, String granteeEmail) {
        synchronized (store) {
            new ProSide(store).revoke(store.find(patientEmail), granteeEmail);
        }
    }

    /** The push token each device of this account last sent with CONNECTION (device id -> token). */
    public Map<String, String> pushTokens(String email) {
        synchronized (store) {
            JsonObject account = store.find(email);
            Map<String, String> devices = account == null ? null : store.devices.get(account.get("id").getAsLong());
            return devices == null ? Map.of() : new HashMap<>(devices);
        }
    }

    /** An emergency contact the patient named earlier (on another device), already confirmed. */
    public void addContact(String email, String firstname, String lastname, String phone) {
        synchronized (store) {
            JsonObject patient = store.find(email), contact = new JsonObject();
            contact.addProperty("id", store.nextId("close"));
            contact.addProperty("firstname", firstname);
            contact.addProperty("lastname", lastname);
            contact.addProperty("phone", phone);
            contact.addProperty("email", "");
            contact.addProperty("pending", false);
            contact.addProperty("patient_id", patient.get("id").getAsLong());
            patient.getAsJsonArray("close").add(contact);
        }
    }

    /** The version CONNECTION and CONFIG announce; anything but "0.0" makes the app ask for an update. */
    public void setCurrentVersion(String version) {
        synchronized (store) {
            store.currentVersion = version;
        }
    }

    /** How far (seconds) a request's timestamp may be from the server clock; 300 by default. */
    public void setTimestampWindow(long seconds) {
        synchronized (store) {
            store.timestampWindow = seconds;
        }
    }

    /** Lifetime in hours of a provisional access, announced by CONFIG and applied to new and renewed accesses. */
    public void setAccessTempDuration(int hours) {
        synchronized (store) {
            store.catalogues.accessTempDuration = hours;
        }
    }

    /** A paid plan bought outside the app (store, web): the patient's current subscription from now on. */
    public void subscribe(String email, long subscriptionId) {
        synchronized (store) {
            JsonObject s = new JsonObject();
            JsonObject patient = store.find(email);
            s.addProperty("patient_id", patient.get("id").getAsLong());
            s.addProperty("subscription_id", subscriptionId);
            s.addProperty("platform", "web");
            s.addProperty("expiration_card", Store.now() + 365 * 24 * 3600L);
            s.addProperty("bank_identifier", "**** 4242");
            s.addProperty("churn_date", 0);
            s.addProperty("renewal_day", java.time.LocalDate.now().getDayOfMonth());
            patient.getAsJsonArray("subscription").add(s);
        }
    }

    /** A consultation of the patient's data by a registered user (as the consultation endpoints record it). */
    public void consult(String patientEmail, String viewerEmail, long accessTypeId, long visibilityId, String ip) {
        synchronized (store) {
            store.recordActivity(store.find(patientEmail), store.find(viewerEmail), null, null, null, accessTypeId, visibilityId, ip);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiStandIn api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(api.url());
        new CountDownLatch(1).await();
    }

    // ---- one request ---------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();   // DELETE bodies too
            Reply reply;
            try {
                synchronized (store) {
                    reply = handle(exchange, body);
                }
            } catch (ApiError e) {
                reply = e.reply;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.status(500);
            }
            if (reply.contentType != null) exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Splits the signed path, finds the signer, checks the signature and runs the endpoint. */
    private Reply handle(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();   // percent-decoded
        List<String> segments = Arrays.asList(path.substring(path.startsWith("/") ? 1 : 0).split("/", -1));
        int n = segments.size();
        if (n < 5) throw ApiError.status(404);
        String email = segments.get(n - 3), ts = segments.get(n - 2), digest = segments.get(n - 1);
        List<String> prefix = segments.subList(0, n - 3);

        // "0.0/<res>" or "src/0.0/<file name>"
        String resource;
        String fileName = null;
        if (prefix.size() == 2 && prefix.get(0).equals("0.0")) {
            resource = prefix.get(1);
        } else if (prefix.size() >= 3 && prefix.get(0).equals("src") && prefix.get(1).equals("0.0")) {
            resource = "src";
            fileName = String.join("/", prefix.subList(2, prefix.size()));
        } else {
            throw ApiError.status(404);
        }

        // The signer: the guest identity hard-coded in ApiClient, or an account (patient or pro).
        boolean guest = email.equalsIgnoreCase(Signing.GUEST_EMAIL);
        JsonObject signer = guest ? null : store.find(email);
        if (!guest && signer == null) throw new ApiError(Endpoints.UNKNOWN_USER);
        String password = guest ? Signing.GUEST_PASSWORD : signer.get("password").getAsString();
        long creationDate = guest ? Signing.GUEST_CREATION_DATE : signer.get("creation_date").getAsLong();

        try {
            if (Math.abs(Store.now() - Long.parseLong(ts)) > store.timestampWindow)
                throw new ApiError(Endpoints.BAD_SIGNATURE);
        } catch (NumberFormatException e) {
            throw new ApiError(Endpoints.BAD_SIGNATURE);
        }

        // The digest covers the canonical https URL; the host comes from X-Original-Host, or, without
        // that header, is whichever of the two hosts the digest verifies with.
        String original = exchange.getRequestHeaders().getFirst("X-Original-Host");
        List<Host> candidates = original == null ? List.of(Host.values())
                : Host.of(original) == null ? List.of() : List.of(Host.of(original));
        Host host = null;
        for (Host h : candidates) {
            String base = "https://" + h.name + "/" + String.join("/", prefix);
            if (Signing.same(Signing.digest(method, base, email, ts, password, creationDate), digest)) {
                host = h;
                break;
            }
        }
        if (host == null) throw new ApiError(Endpoints.BAD_SIGNATURE);

        Endpoints.Route route = endpoints.route(host, method, resource, guest);
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        headers.put("x-remote-address", exchange.getRemoteAddress().getAddress().getHostAddress());
        return route.handler().handle(new Call(host, method, fileName, signer, body, headers));
    }
}
