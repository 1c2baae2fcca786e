/*
 * Sends signed JSON requests to a patient API and a pro API over one shared OkHttp client, and
 * turns the replies into model objects handed to caller callbacks. Each request method picks an
 * Endpoint, builds a body, signs the URL through buildToken and composeToken, and passes
 * everything to execute. execute checks the network, enqueues the call and maps transport and HTTP
 * failures to ErrorCode values. The method's own ResponseCallback then parses the reply on
 * OkHttp's worker thread and, in most paths, posts the outcome to the main thread through
 * mainHandler. The singleton holds the client and the pendingDownloads map, which keeps one
 * download per file name in flight; LanreRo.instance must exist before the first getInstance call,
 * and connectOrFetch may run fetchUser first so the User carries the creation date that connect
 * signs with.
 */
package fr.lanrero.lanrero.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.models.AccessType;
import fr.lanrero.lanrero.models.Activity;
import fr.lanrero.lanrero.models.Body;
import fr.lanrero.lanrero.models.Distinguish;
import fr.lanrero.lanrero.models.Doctor;
import fr.lanrero.lanrero.models.EmergencyContact;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.EmergencyInfo;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthFile;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.models.HowMMB;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.MedicalContact;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;
import fr.lanrero.lanrero.models.PatientForPro;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProSpeciality;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.models.User;
import fr.lanrero.lanrero.models.Visibility;
import fr.lanrero.lanrero.network.HttpClientConfig;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private singleton reached through getInstance; the request methods return nothing and
 * report their results through the callbacks they are given.
 */
class ApiClient {

    private static final String TAG = "ApiClient";

    /**
     * Maps a download's file name to the callback that should receive its result. downloadFile
     * adds the entry before starting the call. The completion paths look the callback up by name
     * when they run and then remove it, so a later request for the same name can swap in its own
     * callback while the first download is still in flight.
     */
    private HashMap<String, Callbacks.BytesCallback> pendingDownloads = new HashMap<>();
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread. OkHttp invokes its
     * Callback methods on its own worker threads, which is why most response handlers below post
     * their results through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once in the constructor and shared by every call, so the timeouts, interceptors and
     * User-Agent apply to all requests, downloads included.
     */
    private OkHttpClient httpClient;
    private static ApiClient instance;

    /**
     * Returns the same instance for the rest of the process; nothing in this class clears it.
     */
    static ApiClient getInstance() {
        // Lazy singleton without synchronization, so it has to be first created from one thread;
        // the constructor reads LanreRo.instance, so that must be set first.
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    /**
     * Configures the shared client: timeouts, an optional interceptor from HttpClientConfig, and
     * an interceptor that stamps the WebView User-Agent on each request. The User-Agent is read
     * once here and captured by the interceptor, so it stays fixed for the life of the client.
     */
    private ApiClient() {

        final String userAgent;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each of the three timeouts is 30 seconds. A call that stalls past one of them surfaces
        // as an IOException in onFailure, which execute reports as error_1003 because a timeout is
        // not an UnknownHostException.
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        // Application interceptors run in the order they are added, so when HttpClientConfig
        // supplies one it sees each request before the User-Agent interceptor below changes it.
        // When get() returns null, nothing is added.
        if (HttpClientConfig.get() != null) builder.addInterceptor(HttpClientConfig.get());

        // WebSettings.getDefaultUserAgent exists from API 17 on. Older devices build a throwaway
        // WebView just to read its user-agent string, which needs the application context from
        // LanreRo.instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(LanreRo.instance.getApplicationContext());
        } else {
            userAgent = new WebView(LanreRo.instance.getApplicationContext()).getSettings().getUserAgentString();
        }

        // header() replaces any User-Agent already on the request rather than adding a second one,
        // so every call made through httpClient carries the WebView agent string, including
        // downloads that bypass execute.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder();
                requestBuilder.header("User-Agent", userAgent);
                return chain.proceed(requestBuilder.build());
            }
        });

        httpClient = builder.build();
    }

    /**
     * Maps a failed HTTP reply to an ErrorCode. For 400 and 500 the JSON body is expected to carry
     * a response_code, which wins over the HTTP status. An empty or null body falls back to the
     * status, and a body that is not JSON or lacks that key gives error_1001. Any other status
     * maps straight through, e.g. 404 gives ErrorCode.fromCode(404) whatever the body. Because an
     * empty body falls back to the status in both branches, the builders'
     * parseError(ErrorCode.error_1001.code, "") calls resolve to ErrorCode.fromCode of that code.
     */
    private ErrorCode parseError(int httpCode, String body) {

        if (httpCode == 400 || httpCode == 500) {
            if (body == null || body.isEmpty())
                return ErrorCode.fromCode(httpCode);
            try {
                JSONObject errorObject = new JSONObject(body);
                // getInt throws JSONException when response_code is missing or not a number, and
                // the catch turns that into error_1001. downloadFile passes a null body, so its
                // 400 and 500 replies map by status only.
                return ErrorCode.fromCode(errorObject.getInt("response_code"));
            } catch (JSONException e) {
                return ErrorCode.error_1001;
            }
        } else {
            return ErrorCode.fromCode(httpCode);
        }
    }

    /**
     * Returns the raw 64-byte SHA-512 digest of the string's ISO-8859-1 bytes, or null if the
     * algorithm or charset is unavailable. ISO-8859-1 encodes one byte per char, so s.length()
     * equals the byte count passed to update; characters outside that charset are encoded as '?'
     * before hashing.
     */
    private byte[] sha512(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(s.getBytes("ISO-8859-1"), 0, s.length());
            return md.digest();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Renders bytes as lowercase hex, two digits per byte with the high nibble first, so the
     * output is twice the input length; e.g. {0x0A, 0xFF} gives "0aff".
     */
    private String toHex(byte[] input) {

        StringBuilder output = new StringBuilder();
        char hex;
        byte b;
        int halfByte;

        // A byte is sign-extended when shifted, so b >>> 4 for 0xFF yields 0x0FFFFFFF. The & 0xF
        // mask keeps only the nibble 0xF, giving 'f' rather than a negative value.
        for (byte aInput : input) {
            b = aInput;

            // get high half-byte
            halfByte = (b >>> 4) & 0xF;

            // two half-bytes
            for (int i = 0; i < 2; i++) {

                // get hex from half-bytes
                hex = (char) ((0 <= halfByte) && (halfByte <= 9) ? '0' + halfByte : 'a' + (halfByte - 10));
                // Nibbles 0 to 9 map from '0' and 10 to 15 from 'a', e.g. nibble 12 gives 'a' + 2
                // = 'c'. After the first pass halfByte is reloaded with the low nibble, so the
                // second pass appends it.
                output.append(hex);

                // get low half-byte
                halfByte = b & 0xF;
            }
        }

        return output.toString();
    }

    /**
     * Hex MD5 of the string's ISO-8859-1 bytes, or null if the algorithm or charset is missing. In
     * this class it hashes only the decimal text of a creation date inside composeToken, so
     * creationDate 42 is hashed as the two characters "42".
     */
    private String md5(String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plain.getBytes("ISO-8859-1"), 0, plain.length());
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Builds the signed request URL as api/email/timestamp/digest. The digest is the Base64
     * (NO_WRAP) of the SHA-512 of method:apiAuth<md5(creationDate)>password, with '/' and '+'
     * turned into '-' so it fits in one path segment. The HTTP method and the full api string are
     * both inside the signed text, so the same credentials give a different digest for each
     * endpoint, each method and each second.
     */
    private String composeToken(String api, String method, String email, String password, long creationDate) {

        // Create the timestamp
        long time = Calendar.getInstance().getTimeInMillis();
        // Whole seconds since the epoch; integer division drops the milliseconds, e.g. 1234567 ms
        // gives 1234. Two URLs built within the same second for the same endpoint, method and
        // credentials are identical, while one built a second later is not.
        long timestamp = time / 1000;

        // Create auth api
        String apiAuth = api + "/" + email + "/" + timestamp;

        // Create digest
        String digest;
        {

            // With api ".../user", method POST, email E, timestamp T and creationDate 42, the
            // hashed text is "POST:.../user/E/T<" + md5("42") + ">" + password. Changing any
            // separator, the order of the parts or the way creationDate is turned into text
            // changes the digest.
            digest = method + ":" + apiAuth + "<" + md5("" + creationDate) + ">" + password;

            // Sha 512 that authentication string
            byte[] rawDigest = sha512(digest);

            // Encode64 digest (no_wrap :: 2)
            digest = android.util.Base64.encodeToString(rawDigest, 2);
        }

        // Update digest chars
        digest = digest.replace("/", "-");
        // Standard Base64 uses '+' and '/', and a '/' would split the digest into extra path
        // segments, so both become '-', e.g. "ab+c/d" gives "ab-c-d". The '=' padding is left as
        // is, and since two characters collapse into one, the mapping cannot be undone.
        digest = digest.replace("+", "-");

        // Compose token (auth part + encoded final digest)
        return apiAuth + "/" + digest;
    }

    /**
     * Chooses the credentials for composeToken and returns the full signed URL. A null user
     * selects one fixed guest identity. Otherwise the user's email, the value from getP and the
     * user's creation date are used, so a User must already hold its creation date when its tokens
     * are built.
     */
    private String buildToken(String api, String method, User user) {

        String email;
        String password;
        long creationDate;

        // Within this class a null user is passed by getConfig, fetchUser, reportProfilePro,
        // createAccountPatient and createAccountPro, the calls that do not sign with a User.
        if (user == null) {
            // For auth on un-connected context (guest mode)
            email = "api-guest-user@health-records.example";
            // All three guest values are constants, with the password slot holding
            // AppUtils.sha512Hex of a fixed literal, so guest tokens differ only by endpoint,
            // method and timestamp.
            password = AppUtils.sha512Hex("ir8Cr7K5");
            creationDate = 1507927954;
        } else {
            email = user.getEmail();
            password = user.getP();
            creationDate = user.getCreationDate();
        }

        return composeToken(api, method, email, password, creationDate);
    }

    /**
     * Reads the pro's "specialism" array into ProSpeciality objects. A missing key or a non-array
     * value yields an empty list rather than null; an array is handed to Gson as its JSON text.
     * Like the other parse helpers, it builds a fresh Gson on each call.
     */
    private List<ProSpeciality> parseSpecialities(JSONObject kPro) {

        Gson g = new GsonBuilder().create();
        JSONArray kSpecs = kPro.optJSONArray("specialism");
        List<ProSpeciality> specialities = new ArrayList<>();

        if (kSpecs != null) {
            // The anonymous TypeToken subclass keeps the List<ProSpeciality> type argument at run
            // time, so Gson builds ProSpeciality elements instead of generic maps.
            Type listType = new TypeToken<List<ProSpeciality>>() {
            }.getType();
            specialities = g.fromJson(kSpecs.toString(), listType);
        }
        return specialities;
    }

    /**
     * Same pattern for the pro's "patients" array, giving PatientForPro entries; connect is its
     * only caller.
     */
    private List<PatientForPro> parsePatientsForPro(JSONObject kPro) {

        Gson g = new GsonBuilder().create();
        JSONArray kPatients = kPro.optJSONArray("patients");
        List<PatientForPro> patients = new ArrayList<>();

        if (kPatients != null) {
            Type listType = new TypeToken<List<PatientForPro>>() {
            }.getType();
            patients = g.fromJson(kPatients.toString(), listType);
        }
        return patients;
    }


    /**
     * Reads the patient's "access" array into Access objects, or an empty list when the key is
     * absent or not an array; used only by connect.
     */
    private List<Access> parseAccesses(JSONObject kPatient) {

        Gson g = new GsonBuilder().create();
        JSONArray kAccesses = kPatient.optJSONArray("access");
        List<Access> accesses = new ArrayList<>();

        if (kAccesses != null) {
            Type listType = new TypeToken<List<Access>>() {
            }.getType();
            accesses = g.fromJson(kAccesses.toString(), listType);
        }
        return accesses;
    }

    /**
     * Reads the patient's "activities" array, where absent or non-array values give an empty list;
     * connect is its only caller.
     */
    private List<Activity> parseActivities(JSONObject kPatient) {

        Gson g = new GsonBuilder().create();
        JSONArray kActivities = kPatient.optJSONArray("activities");
        List<Activity> activities = new ArrayList<>();

        if (kActivities != null) {
            Type listType = new TypeToken<List<Activity>>() {
            }.getType();
            activities = g.fromJson(kActivities.toString(), listType);
        }
        return activities;
    }

    /**
     * Reads the patient's "close" array into EmergencyContact objects. The key differs from the
     * model name; if the server omits it, the contact lists in connect and in the four patient
     * loaders come back empty instead of failing.
     */
    private List<EmergencyContact> parseEmergencyContacts(JSONObject kPatient) {

        Gson g = new GsonBuilder().create();
        JSONArray kContacts = kPatient.optJSONArray("close");
        List<EmergencyContact> contacts = new ArrayList<>();

        if (kContacts != null) {
            Type listType = new TypeToken<List<EmergencyContact>>() {
            }.getType();
            contacts = g.fromJson(kContacts.toString(), listType);
        }
        return contacts;
    }

    /**
     * Single send path for every request except downloads. It needs the endpoint for the HTTP
     * verb, a URL already signed by buildToken, optional extra headers, and a body for the verbs
     * that take one. The outcome goes to onError for no network, a transport failure, a non-2xx
     * status, an unreadable body or a JSONException thrown by onSuccess, and to onSuccess
     * otherwise.
     */
    private void execute(Endpoint endPoint, String buildUrl, Map<String, String> headers, RequestBody body, final ResponseCallback callback) {

        // With no network the error is reported synchronously on the caller's thread and no
        // request is built. The request methods' onError implementations post it to the main
        // thread, so callers still receive it there.
        if (!AppUtils.isNetworkAvailable()) {
            callback.onError(ErrorCode.error_1000);
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(buildUrl);

            // The Endpoint is attached as the request tag, so it can be read back from the Request
            // or the Call later.
            builder.tag(endPoint);
            // Verbs are compared as exact uppercase strings. GET ignores the body, while PUT, POST
            // and PATCH need a non-null body in OkHttp, which is why getConfig sends an empty byte
            // array rather than null. A string matching none of the five leaves the builder's
            // default GET.
            if (endPoint.method.equals("GET")) {
                builder.get();
            } else if (endPoint.method.equals("PUT")) {
                builder.put(body);
            } else if (endPoint.method.equals("POST")) {
                builder.post(body);
            } else if (endPoint.method.equals("PATCH")) {
                builder.patch(body);
            } else if (endPoint.method.equals("DELETE")) {
                builder.delete(body);
            }

            // Add special headers
            if (headers != null && headers.size() > 0) {
                Set<Map.Entry<String, String>> entrySet = headers.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            final Request request = builder.build();
            if (request == null) {
                callback.onError(ErrorCode.error_0);
            } else {
                // enqueue runs the call on OkHttp's dispatcher. Both methods below run on one of
                // its worker threads, and so do the ResponseCallback methods they invoke.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // A canceled call is dropped silently: neither onError nor onSuccess is
                        // called.
                        if (call.isCanceled()) {
                            // Request canceled
                        } else {
                            // DNS resolution failures map to error_1005. Every other transport
                            // failure, timeouts and refused connections included, maps to
                            // error_1003.
                            if (e instanceof UnknownHostException) {
                                callback.onError(ErrorCode.error_1005);
                            } else {
                                callback.onError(ErrorCode.error_1003);
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (call.isCanceled()) {
                            // Request canceled
                        } else {
                            try {

                                // The whole body is read into a string before the status is
                                // checked, so error replies are available to parseError; a large
                                // body is held in memory in full.
                                ResponseBody responseBody = response.body();
                                String responseAsString = responseBody.string();
                                responseBody.close();

                                // Any 2xx status counts as success, and an empty 2xx body still
                                // reaches onSuccess, which is why some handlers check for a blank
                                // response before parsing. A JSONException thrown while onSuccess
                                // parses becomes error_1001.
                                if (response.isSuccessful()) {
                                    try {
                                        callback.onSuccess(responseAsString);
                                    } catch (JSONException e) {
                                        callback.onError(ErrorCode.error_1001);
                                    }
                                } else {
                                    // Non-2xx replies go through parseError. For example, a 400
                                    // with {"response_code": N} gives ErrorCode.fromCode(N), and a
                                    // 403 gives ErrorCode.fromCode(403).
                                    ErrorCode errorCode = parseError(response.code(), responseAsString);
                                    callback.onError(errorCode);
                                }
                            } catch (IOException e) {
                                // Reading the body can fail after the headers have arrived; that
                                // case is reported as error_1004, distinct from the
                                // connection-level codes above.
                                callback.onError(ErrorCode.error_1004);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * First half of a two-step sign-in. A guest-signed POST carrying only the email asks the
     * server for the account's creation_date, which is stored on the User before connect signs the
     * real request with it. Errors from this step are posted to the main thread; success hands
     * over to connect.
     */
    private void fetchUser(final User user, final String pushToken, final String deviceId, final boolean firstConnection,
                           final Callbacks.ExportDataCallback callback) {

        final Endpoint endPoint = Endpoint.GET_USER_BY_GUEST;
        // Signed as guest because the user's own token needs the creation date this call is about
        // to fetch.
        String buildUrl = buildToken(endPoint.url, endPoint.method, null);
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", user.getEmail());
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody postBody = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());

        execute(endPoint, buildUrl, null, postBody, new ResponseCallback() {
            @Override
            public void onSuccess(String responseAsString) throws JSONException {
                JSONObject jResponse = new JSONObject(responseAsString);
                // A missing creation_date gives 0, and connect then signs with md5("0").
                long creationDate = jResponse.optLong("creation_date", 0);
                // The caller's User object is changed in place, so it keeps the fetched date after
                // this call.
                user.setCreationDate(creationDate);
                // Runs on the OkHttp worker thread; connect only builds and enqueues the next
                // request, and its results are posted to the main thread.
                connect(user, pushToken, deviceId, firstConnection, callback);
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the getting activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Signs in with the user's own credentials and unpacks the reply into either a patient bundle
     * or a pro bundle. The body carries push_token and device_id, plus login only when
     * firstConnection is true. Parsing happens on the worker thread. A single runnable then
     * delivers onPatientExported, onProExported or onError on the main thread.
     */
    private void connect(final User user, final String pushToken, final String deviceId, final boolean firstConnection,
                         final Callbacks.ExportDataCallback callback) {

        final Endpoint endPoint = Endpoint.CONNECTION;
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("push_token", pushToken);
            jsonBody.put("device_id", deviceId);
            // A false firstConnection leaves the login key out of the body entirely rather than
            // sending false.
            if (firstConnection) jsonBody.put("login", firstConnection);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody postBody = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());

        execute(endPoint, buildUrl, null, postBody, new ResponseCallback() {
            @Override
            public void onSuccess(final String responseAsString) throws JSONException {
                Gson g = new GsonBuilder().create();
                // current_version defaults to "0.0" when the reply lacks it.
                JSONObject jResponse = new JSONObject(responseAsString);

                // Get the version if given
                final String version = jResponse.optString("current_version", "0.0");

                // Get the patient if possible
                final Patient patient;
                // opt returns null only when the key is absent. A JSON null value comes back as
                // JSONObject.NULL, whose text "null" Gson turns into a null Patient, so both cases
                // take the empty branch below.
                if (jResponse.opt("patient") != null) {
                    patient = g.fromJson(jResponse.get("patient").toString(), Patient.class);
                } else {
                    patient = null;
                }

                final List<Doctor> doctors;
                final List<EmergencyContact> emergencyContacts;
                final List<Access> patientAccesses;
                final List<Activity> patientActivities;
                final ProfilePhoto patientProfilePhoto;
                final Imc patientImc;
                final List<PatientEmergencyHealth> patientEmergencyDiseases;
                final List<PatientEmergencyHealth> patientEmergencyAllergies;
                final List<PatientEmergencyHealth> patientEmergencyTreatments;
                final List<PatientEmergencyHealth> patientEmergencyTransplants;
                final List<PatientEmergencyHealth> patientEmergencyVaccines;
                final List<PatientEmergencyHealth> patientEmergencyHistories;
                final List<Health> patientHealth;
                final List<Event> patientEvent;

                // These placeholders exist so that every final local is assigned for the runnable
                // to capture; with no patient, the patient branch in the runnable is skipped and
                // they are not delivered.
                if (patient == null) {
                    doctors = new ArrayList<>();
                    emergencyContacts = new ArrayList<>();
                    patientAccesses = new ArrayList<>();
                    patientActivities = new ArrayList<>();
                    patientProfilePhoto = null;
                    patientImc = null;
                    patientEmergencyDiseases = new ArrayList<>();
                    patientEmergencyAllergies = new ArrayList<>();
                    patientEmergencyTreatments = new ArrayList<>();
                    patientEmergencyTransplants = new ArrayList<>();
                    patientEmergencyVaccines = new ArrayList<>();
                    patientEmergencyHistories = new ArrayList<>();
                    patientHealth = new ArrayList<>();
                    patientEvent = new ArrayList<>();
                } else {
                    // The patient object is read a second time as a JSONObject, because its nested
                    // arrays are parsed by the helpers rather than by the Gson Patient mapping.
                    JSONObject kPatient = jResponse.getJSONObject("patient");
                    // optString returns the null fallback when profile_picture is absent, while a
                    // present nested object comes back as its JSON text, which Gson then maps to
                    // ProfilePhoto. The imc field below follows the same rule.
                    String jsonPhoto = kPatient.optString("profile_picture", null);
                    patientProfilePhoto = jsonPhoto == null ? null : g.fromJson(jsonPhoto, ProfilePhoto.class);
                    doctors = parseDoctors(kPatient);
                    emergencyContacts = parseEmergencyContacts(kPatient);
                    patientAccesses = parseAccesses(kPatient);
                    patientActivities = parseActivities(kPatient);
                    // The six emergency lists share one helper and differ only by key; an absent
                    // key yields an empty list for that category.
                    patientEmergencyDiseases = parsePatientEmergencyHealths(kPatient, "diseases");
                    patientEmergencyAllergies = parsePatientEmergencyHealths(kPatient, "allergies");
                    patientEmergencyTreatments = parsePatientEmergencyHealths(kPatient, "treatments");
                    patientEmergencyTransplants = parsePatientEmergencyHealths(kPatient, "transplants");
                    patientEmergencyVaccines = parsePatientEmergencyHealths(kPatient, "vaccines");
                    patientEmergencyHistories = parsePatientEmergencyHealths(kPatient, "histories");
                    patientHealth = parseHealths(kPatient, "health");
                    patientEvent = parseEvents(kPatient, "event");
                    String jsonImc = kPatient.optString("imc", null);
                    patientImc = jsonImc == null ? null : g.fromJson(jsonImc, Imc.class);
                }

                // Get the pro if possible
                final Pro pro;
                // The pro is read the same way as the patient, so an absent or JSON-null pro gives
                // null here.
                if (jResponse.opt("pro") != null) {
                    pro = g.fromJson(jResponse.get("pro").toString(), Pro.class);
                } else {
                    pro = null;
                }

                final List<ProSpeciality> proSpecialities;
                final List<PatientForPro> proPatients;
                final ProfilePhoto proProfilePhoto;

                if (pro == null) {
                    proSpecialities = new ArrayList<>();
                    proPatients = new ArrayList<>();
                    proProfilePhoto = null;
                } else {
                    JSONObject kPro = jResponse.getJSONObject("pro");
                    String jsonPhoto = kPro.optString("profile_picture", null);
                    proProfilePhoto = jsonPhoto == null ? null : g.fromJson(jsonPhoto, ProfilePhoto.class);
                    proSpecialities = parseSpecialities(kPro);
                    proPatients = parsePatientsForPro(kPro);
                }

                // Notify the getting activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply carrying both a patient and a pro is delivered as a patient
                        // only. One carrying neither is reported as error_1001, the same code as
                        // unparseable JSON.
                        if (patient != null) {
                            callback.onPatientExported(
                                    version,
                                    patient, patientProfilePhoto, doctors, emergencyContacts, patientAccesses, patientActivities, patientImc,
                                    patientEmergencyDiseases, patientEmergencyAllergies, patientEmergencyTreatments, patientEmergencyTransplants,
                                    patientEmergencyVaccines, patientEmergencyHistories, patientHealth, patientEvent
                            );
                        } else if (pro != null) {
                            callback.onProExported(
                                    version,
                                    pro, proProfilePhoto, proSpecialities, proPatients
                            );
                        } else {
                            callback.onError(ErrorCode.error_1001);
                        }
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the getting activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    private List<Doctor> parseDoctors(JSONObject kPatient) {

        Gson g = new GsonBuilder().create();
        JSONArray kDoctors = kPatient.optJSONArray("doctor");
        List<Doctor> doctors = new ArrayList<>();

        if (kDoctors != null) {
            Type listType = new TypeToken<List<Doctor>>() {
            }.getType();
            doctors = g.fromJson(kDoctors.toString(), listType);
        }
        return doctors;
    }

    private List<Health> parseHealths(JSONObject kPatient, String key) {
        Gson g = new GsonBuilder().create();
        JSONArray kHealths = kPatient.optJSONArray(key);
        List<Health> healths = new ArrayList<>();
        if (kHealths != null) {

            // Get the healths
            Type listType = new TypeToken<List<Health>>() {
            }.getType();
            healths = g.fromJson(kHealths.toString(), listType);
        }
        return healths;
    }

    private List<PatientEmergencyHealth> parsePatientEmergencyHealths(JSONObject kPatient, String key) {

        Gson g = new GsonBuilder().create();
        JSONArray kHealths = kPatient.optJSONArray(key);
        List<PatientEmergencyHealth> emergencyHealths = new ArrayList<>();

        if (kHealths != null) {
            Type listType = new TypeToken<List<PatientEmergencyHealth>>() {
            }.getType();
            emergencyHealths = g.fromJson(kHealths.toString(), listType);
        }

        return emergencyHealths;
    }

    private List<Event> parseEvents(JSONObject kPatient, String key) {

        Gson g = new GsonBuilder().create();
        JSONArray kEvents = kPatient.optJSONArray(key);
        List<Event> events = new ArrayList<>();

        if (kEvents != null) {
            Type listType = new TypeToken<List<Event>>() {
            }.getType();
            events = g.fromJson(kEvents.toString(), listType);
        }

        return events;
    }

    /**
     * Selects the patient or pro variant of an endpoint in the methods that take it. downloadFile
     * uses a default branch, so anything other than PATIENT goes to the pro download base there.
     */
    public enum UserType {
        PATIENT,
        PRO
    }

    /**
     * Pairs each call with its HTTP verb and base URL. Several constants share a URL and differ
     * only by verb, and CONNECTION and GET_USER_BY_GUEST are identical pairs told apart only by
     * the credentials signed and the body. The verb and URL both enter the signed text in
     * composeToken, so editing either changes every token for that endpoint.
     */
    public enum Endpoint {
        CONFIG("POST", "https://api-patient.health-records.example/0.0/config"),
        CONNECTION("POST", "https://api-patient.health-records.example/0.0/user"),
        GET_USER_BY_GUEST("POST", "https://api-patient.health-records.example/0.0/user"),
        CREATE_ACCOUNT_PATIENT("PUT", "https://api-patient.health-records.example/0.0/user"),
        PHONE_VALIDATION_PATIENT("PUT", "https://api-patient.health-records.example/0.0/phone"),
        SMS_CODE_VALIDATION_PATIENT("POST", "https://api-patient.health-records.example/0.0/phone"),
        CREATE_ACCOUNT_PRO("PUT", "https://api-pro.health-records.example/0.0/user"),
        PHONE_VALIDATION_PRO("PUT", "https://api-pro.health-records.example/0.0/phone"),
        SMS_CODE_VALIDATION_PRO("POST", "https://api-pro.health-records.example/0.0/phone"),
        UPDATE_PROFILE_PATIENT("PATCH", "https://api-patient.health-records.example/0.0/user"),
        UPDATE_PROFILE_PRO("PATCH", "https://api-pro.health-records.example/0.0/user"),
        UPDATE_PROFILE_PHOTO_PATIENT("PUT", "https://api-patient.health-records.example/0.0/picture"),
        UPDATE_PROFILE_PHOTO_PRO("PUT", "https://api-pro.health-records.example/0.0/picture"),
        LOGOUT_OTHER_DEVICES_PATIENT("POST", "https://api-patient.health-records.example/0.0/logout"),
        LOGOUT_OTHER_DEVICES_PRO("POST", "https://api-pro.health-records.example/0.0/logout"),
        REPORT_PROFILE_PRO("PUT", "https://api-pro.health-records.example/0.0/report"),
        ADD_EMERGENCY_CONTACT("PUT", "https://api-patient.health-records.example/0.0/close"),
        DELETE_EMERGENCY_CONTACT("DELETE", "https://api-patient.health-records.example/0.0/close"),
        SEND_MAIL_VERIFICATION_PATIENT("PATCH", "https://api-patient.health-records.example/0.0/user"),
        SEND_MAIL_VERIFICATION_PRO("PATCH", "https://api-pro.health-records.example/0.0/user"),
        ADD_ACCESS("PUT", "https://api-patient.health-records.example/0.0/access"),
        EDIT_ACCESS("PATCH", "https://api-patient.health-records.example/0.0/access"),
        DELETE_ACCESS("DELETE", "https://api-patient.health-records.example/0.0/access"),
        PUT_IMC("PUT", "https://api-patient.health-records.example/0.0/imc"),
        PUT_DISEASES("PUT", "https://api-patient.health-records.example/0.0/diseases"),
        PUT_ALLERGIES("PUT", "https://api-patient.health-records.example/0.0/allergies"),
        PUT_TREATMENTS("PUT", "https://api-patient.health-records.example/0.0/treatments"),
        PUT_TRANSPLANTS("PUT", "https://api-patient.health-records.example/0.0/transplants"),
        PUT_VACCINES("PUT", "https://api-patient.health-records.example/0.0/vaccines"),
        PUT_HISTORIES("PUT", "https://api-patient.health-records.example/0.0/history"),
        PUT_HEALTH("PUT", "https://api-patient.health-records.example/0.0/health"),
        EDIT_HEALTH("PATCH", "https://api-patient.health-records.example/0.0/health"),
        DELETE_HEALTH("DELETE", "https://api-patient.health-records.example/0.0/health"),
        UPLOAD_HEALTH_IMG("PUT", "https://api-patient.health-records.example/0.0/file"),
        DELETE_HEALTH_FILE("DELETE", "https://api-patient.health-records.example/0.0/file"),
        PUT_EVENT("PUT", "https://api-patient.health-records.example/0.0/event"),
        EDIT_EVENT("PATCH", "https://api-patient.health-records.example/0.0/event"),
        DELETE_EVENT("DELETE", "https://api-patient.health-records.example/0.0/event"),
        SCAN_PATIENT_PATIENT("POST", "https://api-patient.health-records.example/0.0/patient"),
        SCAN_PATIENT_PRO("POST", "https://api-pro.health-records.example/0.0/patient"),
        REQUEST_ACCESS_CODE_PATIENT("POST", "https://api-patient.health-records.example/0.0/requestaccesscode"),
        REQUEST_ACCESS_FOR_EMERGENCY_PATIENT("PUT", "https://api-patient.health-records.example/0.0/emergency"),
        GET_PATIENT_FOR_CONSULTATION_PATIENT("POST", "https://api-patient.health-records.example/0.0/consultation"),
        GET_PATIENT_FOR_EMERGENCY_PATIENT("POST", "https://api-patient.health-records.example/0.0/emergency"),
        REQUEST_ACCESS_CODE_PRO("POST", "https://api-pro.health-records.example/0.0/requestaccesscode"),
        REQUEST_ACCESS_FOR_EMERGENCY_PRO("PUT", "https://api-pro.health-records.example/0.0/emergency"),
        GET_PATIENT_FOR_CONSULTATION_PRO("POST", "https://api-pro.health-records.example/0.0/consultation"),
        GET_PATIENT_FOR_EMERGENCY_PRO("POST", "https://api-pro.health-records.example/0.0/emergency"),
        GET_MY_PATIENT_PRO("POST", "https://api-pro.health-records.example/0.0/mypatient"),
        /**
         * Download bases: downloadFile appends "/" plus the file name before signing, so the name
         * becomes part of the signed api string.
         */
        DOWNLOAD_FILE_PATIENT("GET", "https://api-patient.health-records.example/src/0.0"),
        DOWNLOAD_FILE_PRO("GET", "https://api-pro.health-records.example/src/0.0"),
        UNSUBSCRIBE("DELETE", "https://api-patient.health-records.example/0.0/subscribe");

        /**
         * Read directly by execute and by the request methods when they sign; method must be one
         * of the five verbs execute recognises.
         */
        String method;
        String url;

        Endpoint(String method, String url) {
            this.method = method;
            this.url = url;
        }
    }

    /**
     * Contract between execute and the request methods. Both methods are invoked on an OkHttp
     * worker thread, except onError(error_1000), which runs on the caller's thread, so
     * implementations post to mainHandler before reaching UI callbacks. onSuccess may throw
     * JSONException, which execute reports as error_1001.
     */
    private interface ResponseCallback {

        void onError(ErrorCode errorCode);

        void onSuccess(String response) throws JSONException;

    }

    /**
     * Loads the app's reference data as a guest: three text fields, three session settings and a
     * series of lookup lists, all delivered together in one onLoaded call on the main thread. A
     * missing required key, or a missing name_en in a localized list, fails the whole load with
     * error_1001.
     */
    void getConfig(final Callbacks.ConfigCallback callback) {

        final Endpoint endPoint = Endpoint.CONFIG;
        String buildUrl = buildToken(endPoint.url, endPoint.method, null);
        // POST needs a body in OkHttp, so an empty, untyped one is sent.
        RequestBody body = RequestBody.create(null, new byte[]{});

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {

                Gson g = new GsonBuilder().create();
                JSONObject jResponse = new JSONObject(response);

                // getString and getJSONArray throw when the key is missing, so cgu, lost,
                // emergency and every list below are required; the three numeric settings are
                // optional.
                final String cgu = jResponse.getString("cgu");
                final String lost = jResponse.getString("lost");
                final String emergency = jResponse.getString("emergency");

                // Defaults when absent: session_min 5, session_max 30, access_temp_duration 24.
                final int sessionMin = jResponse.optInt("session_min", 5);
                final int sessionMax = jResponse.optInt("session_max", 30);
                final int accessTempDuration = jResponse.optInt("access_temp_duration", 24);

                // How
                List<HowMMB> howMMBs;
                {
                    JSONArray howArray = jResponse.getJSONArray("how");
                    Type listType = new TypeToken<List<HowMMB>>() {
                    }.getType();
                    howMMBs = g.fromJson(howArray.toString(), listType);

                    // Locale.FRANCE.getLanguage() is "fr", so any French locale, fr_CA included,
                    // keeps the server's default names, and every other language swaps in name_en.
                    // The swap matches list items to array items by index, which relies on Gson
                    // keeping the array's order and length.
                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < howMMBs.size(); i++) {
                            JSONObject item = howArray.getJSONObject(i);
                            // getString throws when an item has no name_en, which fails the whole
                            // config with error_1001 rather than skipping that item.
                            String itemEN = item.getString("name_en");
                            howMMBs.get(i).setName(itemEN);
                        }
                    }
                }

                // Visibilities
                List<Visibility> visibilities;
                {
                    // Visibilities, specialities and access types are taken as sent, with no
                    // name_en swap.
                    JSONArray visibilityArray = jResponse.getJSONArray("visibility");
                    Type listType = new TypeToken<List<Visibility>>() {
                    }.getType();
                    visibilities = g.fromJson(visibilityArray.toString(), listType);
                }

                // Specialism
                List<Speciality> specialities;
                {
                    JSONArray specialismArray = jResponse.getJSONArray("specialism");
                    Type listType = new TypeToken<List<Speciality>>() {
                    }.getType();
                    specialities = g.fromJson(specialismArray.toString(), listType);
                }

                // Access type
                List<AccessType> accessTypes;
                {
                    JSONArray accessTypeArray = jResponse.getJSONArray("access_type");
                    Type listType = new TypeToken<List<AccessType>>() {
                    }.getType();
                    accessTypes = g.fromJson(accessTypeArray.toString(), listType);
                }

                // diseases
                Type diseasesType = new TypeToken<List<EmergencyHealth>>() {
                }.getType();

                // Diseases and the five lists after it use the same EmergencyHealth element type
                // and the same name_en swap; each block builds its own TypeToken, although the
                // types are equal.
                List<EmergencyHealth> diseases;
                {
                    JSONArray diseasesArray = jResponse.getJSONArray("diseases");
                    diseases = g.fromJson(diseasesArray.toString(), diseasesType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < diseases.size(); i++) {
                            JSONObject item = diseasesArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            diseases.get(i).setName(itemEN);
                        }
                    }
                }

                // allergies
                Type allergiesType = new TypeToken<List<EmergencyHealth>>() {
                }.getType();

                List<EmergencyHealth> allergies;
                {
                    JSONArray allergiesArray = jResponse.getJSONArray("allergies");
                    allergies = g.fromJson(allergiesArray.toString(), allergiesType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < allergies.size(); i++) {
                            JSONObject item = allergiesArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            allergies.get(i).setName(itemEN);
                        }
                    }
                }

                // treatments
                Type treatmentsType = new TypeToken<List<EmergencyHealth>>() {
                }.getType();

                List<EmergencyHealth> treatments;
                {
                    JSONArray treatmentsArray = jResponse.getJSONArray("treatments");
                    treatments = g.fromJson(treatmentsArray.toString(), treatmentsType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < treatments.size(); i++) {
                            JSONObject item = treatmentsArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            treatments.get(i).setName(itemEN);
                        }
                    }
                }

                // transplants
                Type transplantsType = new TypeToken<List<EmergencyHealth>>() {
                }.getType();

                List<EmergencyHealth> transplants;
                {
                    JSONArray transplantsArray = jResponse.getJSONArray("transplants");
                    transplants = g.fromJson(transplantsArray.toString(), transplantsType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < transplants.size(); i++) {
                            JSONObject item = transplantsArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            transplants.get(i).setName(itemEN);
                        }
                    }
                }

                // vaccines
                Type vaccinesType = new TypeToken<List<EmergencyHealth>>() {
                }.getType();

                List<EmergencyHealth> vaccines;
                {
                    JSONArray vaccinesArray = jResponse.getJSONArray("vaccines");
                    vaccines = g.fromJson(vaccinesArray.toString(), vaccinesType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < vaccines.size(); i++) {
                            JSONObject item = vaccinesArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            vaccines.get(i).setName(itemEN);
                        }
                    }
                }

                // histories
                Type historiesType = new TypeToken<List<EmergencyHealth>>() {
                }.getType();

                List<EmergencyHealth> histories;
                {
                    JSONArray historiesArray = jResponse.getJSONArray("histories");
                    histories = g.fromJson(historiesArray.toString(), historiesType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < histories.size(); i++) {
                            JSONObject item = historiesArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            histories.get(i).setName(itemEN);
                        }
                    }
                }

                // Health Types
                List<HealthType> healthTypes;
                {
                    // Health types, like subscriptions at the end, are not localized.
                    JSONArray healthTypeArray = jResponse.getJSONArray("health_type");
                    Type listType = new TypeToken<List<HealthType>>() {
                    }.getType();
                    healthTypes = g.fromJson(healthTypeArray.toString(), listType);
                }

                // Bodies
                List<Body> bodies;
                {
                    // Bodies, distinguishes and medical contacts are localized the same way as the
                    // health lists.
                    JSONArray bodiesArray = jResponse.getJSONArray("bodies");
                    Type listType = new TypeToken<List<Body>>() {
                    }.getType();
                    bodies = g.fromJson(bodiesArray.toString(), listType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < bodies.size(); i++) {
                            JSONObject item = bodiesArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            bodies.get(i).setName(itemEN);
                        }
                    }
                }

                // Distinguishes
                List<Distinguish> distinguishes;
                {
                    JSONArray distinguishesArray = jResponse.getJSONArray("distinguishes");
                    Type listType = new TypeToken<List<Distinguish>>() {
                    }.getType();
                    distinguishes = g.fromJson(distinguishesArray.toString(), listType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < distinguishes.size(); i++) {
                            JSONObject item = distinguishesArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            distinguishes.get(i).setName(itemEN);
                        }
                    }
                }

                // Medical contacts
                List<MedicalContact> medicalContacts;
                {
                    JSONArray medicalContactsArray = jResponse.getJSONArray("medical_contacts");
                    Type listType = new TypeToken<List<MedicalContact>>() {
                    }.getType();
                    medicalContacts = g.fromJson(medicalContactsArray.toString(), listType);

                    if (!Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) {
                        for (int i = 0; i < medicalContacts.size(); i++) {
                            JSONObject item = medicalContactsArray.getJSONObject(i);
                            String itemEN = item.getString("name_en");
                            medicalContacts.get(i).setName(itemEN);
                        }
                    }
                }

                // subscriptions
                List<Subscription> subscriptions;
                {
                    JSONArray subscriptionsArray = jResponse.getJSONArray("subscriptions");
                    Type listType = new TypeToken<List<Subscription>>() {
                    }.getType();
                    subscriptions = g.fromJson(subscriptionsArray.toString(), listType);
                }

                // Notify the fetching activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every value was parsed before posting, so the main thread receives
                        // either the complete set or, on a parse failure, only an error.
                        callback.onLoaded(howMMBs, visibilities, specialities, accessTypes, diseases, allergies,
                                treatments, transplants, vaccines, histories, healthTypes, bodies, distinguishes, medicalContacts, subscriptions, cgu, lost, emergency, sessionMin, sessionMax, accessTempDuration);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Sign-in entry point. With connectDirectly true the fetchUser step is skipped, so the User
     * must already carry its creation date, since connect signs with it; otherwise the date is
     * fetched first and stored on the User.
     */
    void connectOrFetch(final User user, final boolean connectDirectly, final String pushToken, final String deviceId,
                        final boolean firstConnection, final Callbacks.ExportDataCallback callback) {
        if (connectDirectly) {
            connect(user, pushToken, deviceId, firstConnection, callback);
        } else {
            fetchUser(user, pushToken, deviceId, firstConnection, callback);
        }
    }

    /**
     * Sends the whole EmergencyContact as Gson JSON and reports the close_id the server assigns.
     * onSuccess requires that id, so a reply without it becomes error_1001.
     */
    void addEmergencyContact(User user, final EmergencyContact contact, final Callbacks.AddEmergencyContactCallback callback) {

        Endpoint endPoint = Endpoint.ADD_EMERGENCY_CONTACT;
        Gson g = new Gson();
        String jsonBody = g.toJson(contact, EmergencyContact.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject jResponse = new JSONObject(response);
                final long closeId = jResponse.getLong("close_id");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(closeId);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Deletes by id only; the rest of the contact is not sent, and the reply body is ignored.
     */
    void deleteEmergencyContact(User user, final EmergencyContact contact, final Callbacks.DeleteEmergencyContactCallback callback) {

        Endpoint endPoint = Endpoint.DELETE_EMERGENCY_CONTACT;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("id", contact.getId());
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    /**
     * Both mail-verification calls reuse resendVerification and differ only by the patient or pro
     * endpoint.
     */
    void sendMailVerificationPatient(User user, final Callbacks.MailVerificationCallback callback) {
        resendVerification(Endpoint.SEND_MAIL_VERIFICATION_PATIENT, user, callback);
    }

    void sendMailVerificationPro(User user, final Callbacks.MailVerificationCallback callback) {
        resendVerification(Endpoint.SEND_MAIL_VERIFICATION_PRO, user, callback);
    }

    /**
     * Submits a phone number to the patient or pro phone endpoint; success carries no data, so the
     * reply body is ignored.
     */
    private void sendPhoneValidation(final Endpoint endPoint, User user, String phone, final Callbacks.PhoneValidationCallback callback) {

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("phone", phone);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    void validatePhonePro(User user, String phone, final Callbacks.PhoneValidationCallback callback) {
        sendPhoneValidation(Endpoint.PHONE_VALIDATION_PRO, user, phone, callback);
    }

    void validatePhonePatient(User user, String phone, final Callbacks.PhoneValidationCallback callback) {
        sendPhoneValidation(Endpoint.PHONE_VALIDATION_PATIENT, user, phone, callback);
    }

    /**
     * Sends {"resent": true} as a PATCH to the user endpoint of the chosen side; any 2xx reply
     * counts as success.
     */
    private void resendVerification(final Endpoint endPoint, User user, final Callbacks.MailVerificationCallback callback) {

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("resent", true);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Submits the SMS code. The reply must hold a phone string, which is handed to onSuccess;
     * otherwise error_1001 is reported.
     */
    private void sendSmsValidation(final Endpoint endPoint, User user, String code, final Callbacks.SmsValidationCallback callback) {

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("code", code);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject jResponse = new JSONObject(response);
                final String phone = jResponse.getString("phone");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(phone);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    void validateSmsPro(User user, String code, final Callbacks.SmsValidationCallback callback) {
        sendSmsValidation(Endpoint.SMS_CODE_VALIDATION_PRO, user, code, callback);
    }

    void validateSmsPatient(User user, String code, final Callbacks.SmsValidationCallback callback) {
        sendSmsValidation(Endpoint.SMS_CODE_VALIDATION_PATIENT, user, code, callback);
    }

    /**
     * Partial profile update. Each args entry becomes a top-level JSON key, and a non-null doctors
     * list is sent as "professionals" with four fields per doctor; a null list omits the key,
     * while an empty one sends []. The reply may be blank, giving onSuccess(null), or may carry
     * the doctors' ids.
     */
    void updateProfilePatient(User user, HashMap<String, Object> args, List<Doctor> doctors,
                              final Callbacks.UpdateProfilePatientCallback callback) {

        Endpoint endPoint = Endpoint.UPDATE_PROFILE_PATIENT;
        JSONObject jsonBody = new JSONObject();

        try {
            if (args != null && args.size() > 0) {
                for (Map.Entry<String, Object> pair : args.entrySet()) {
                    // Later puts overwrite earlier ones, so an args entry named "professionals" is
                    // replaced whenever doctors is non-null. JSONObject.put with a null value
                    // removes the key, so null args values are left out.
                    jsonBody.put(pair.getKey(), pair.getValue());
                }
            }

            if (doctors != null) {
                JSONArray _pros = new JSONArray();
                for (Doctor doctor : doctors) {
                    JSONObject _doctor = new JSONObject();
                    _doctor.put("lastname", doctor.getLastName());
                    _doctor.put("firstname", doctor.getFirstName());
                    _doctor.put("phone", doctor.getPhone());
                    _doctor.put("contact_id", doctor.getMedicalContactId());
                    _pros.put(_doctor);
                }
                jsonBody.put("professionals", _pros);
            }
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {


            @Override
            public void onSuccess(String response) throws JSONException {

                // Get the returned doctor ids
                if (response.trim().isEmpty()) {
                    // Because of trim(), a reply of only whitespace counts as blank too, and the
                    // caller then gets null ids.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(null);
                        }
                    });
                    return;
                }

                JSONObject jResponse = new JSONObject(response);
                // A reply without a doctors array also gives null, while {"doctors": []} gives an
                // empty list. For example, {"doctors":[{"id":7},{"id":9}]} gives [7, 9], in reply
                // order.
                final JSONArray jsonDoctors = jResponse.optJSONArray("doctors");
                final List<Long> doctorIds;

                if (jsonDoctors == null) {
                    doctorIds = null;
                } else {
                    doctorIds = new ArrayList<>();
                    for (int i = 0; i < jsonDoctors.length(); i++) {
                        long doctorId = jsonDoctors.getJSONObject(i).getLong("id");
                        doctorIds.add(doctorId);
                    }
                }

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(doctorIds);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Same scheme for a pro. args become top-level keys, and a non-null specialities list is sent
     * as "specialism" with one {"specialism_id": id} per entry, overwriting any args entry of that
     * name. Only the ids are sent, and the reply body is ignored.
     */
    void updateProfilePro(User user, HashMap<String, Object> args, List<Speciality> specialities,
                          final Callbacks.UpdateProfileProCallback callback) {

        Endpoint endPoint = Endpoint.UPDATE_PROFILE_PRO;
        JSONObject jsonBody = new JSONObject();

        try {
            if (args != null && args.size() > 0) {
                for (Map.Entry<String, Object> pair : args.entrySet()) {
                    jsonBody.put(pair.getKey(), pair.getValue());
                }
            }
            if (specialities != null) {
                JSONArray _specs = new JSONArray();
                for (Speciality speciality : specialities) {
                    JSONObject _spec = new JSONObject();
                    _spec.put("specialism_id", speciality.getId());
                    _specs.put(_spec);
                }
                jsonBody.put("specialism", _specs);
            }
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Submits the three professional identifiers under the guest token, without a User; a null
     * value drops its key from the body.
     */
    void reportProfilePro(String adeli, String rpps, String finess, final Callbacks.ReportProfileCallback callback) {

        Endpoint endPoint = Endpoint.REPORT_PROFILE_PRO;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("adeli", adeli);
            jsonBody.put("rpps", rpps);
            jsonBody.put("finess", finess);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, null);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Uploads a file as the raw request body to the patient or pro picture endpoint and reports
     * the id and name the server gives the picture. OkHttp reads the file when the call writes its
     * body, so the file must still exist at that point.
     */
    void updateProfilePhoto(UserType userType, User user, File file, long visibilityId, final Callbacks.UpdateProfilePhotoCallback callback) {

        Endpoint endPoint = null;

        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.UPDATE_PROFILE_PHOTO_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.UPDATE_PROFILE_PHOTO_PRO;
                break;
        }

        HashMap<String, String> headers = null;
        // A visibilityId of 0 means no Visibility-Id header at all, whereas 3 sends
        // "Visibility-Id: 3".
        if (visibilityId != 0) {
            headers = new HashMap<>();
            headers.put("Visibility-Id", "" + visibilityId);
        }

        // The media type is sent as given here, whatever the file holds.
        RequestBody body = RequestBody.create(MediaType.parse("text/x-markdown; charset=utf-8"), file);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, headers, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject object = new JSONObject(response);
                // id and name are both required; a reply missing either becomes error_1001 and no
                // success is posted.
                final long pictureId = object.getLong("id");
                final String name = object.getString("name");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(pictureId, name);
                    }
                });

            }

            @Override
            public void onError(final ErrorCode errorCode) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    /**
     * Registers a patient account under the guest token, since the account has no creation date to
     * sign with yet. It returns the new patient id and creation_date, both of which are required
     * in the reply.
     */
    void createAccountPatient(String email, String password, String lastname, String firstname, String birthdate,
                              String gender, String how, String partnerCode, String deviceId,
                              final Callbacks.CreateAccountPatientCallback callback) {
        Endpoint endPoint = Endpoint.CREATE_ACCOUNT_PATIENT;

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("lastname", lastname);
            jsonBody.put("firstname", firstname);
            jsonBody.put("birthdate", birthdate);
            jsonBody.put("gender", gender);
            jsonBody.put("how", how);
            jsonBody.put("device_id", deviceId);
            // JSONObject.put with a null value removes the key, so a null partner code, or any
            // other null field here, is left out of the body rather than sent as null.
            jsonBody.put("partner_code", partnerCode);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, null);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) throws JSONException {

                JSONObject jResponse = new JSONObject(response);
                final long patientId = jResponse.getLong("patient_id");
                final long creationDate = jResponse.getLong("creation_date");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(patientId, creationDate);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Registers a pro account under the guest token, with force added only when true. Two specific
     * server errors are turned into onFlag calls instead of onError, so the caller can branch on
     * them separately from other failures.
     */
    void createAccountPro(boolean force, String email, String password, String lastname, String firstname, String phone,
                          String address, String adeli, String rpps, String finess, String gender, String how,
                          String deviceId, final Callbacks.CreateAccountProCallback callback) {

        Endpoint endPoint = Endpoint.CREATE_ACCOUNT_PRO;

        JSONObject jsonBody = new JSONObject();

        try {
            if (force) {
                jsonBody.put("force", force);
            }
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("lastname", lastname);
            jsonBody.put("firstname", firstname);
            jsonBody.put("pro_phone", phone);
            jsonBody.put("pro_address", address);
            jsonBody.put("adeli", adeli);
            jsonBody.put("rpps", rpps);
            jsonBody.put("finess", finess);
            jsonBody.put("gender", gender);
            jsonBody.put("how", how);
            jsonBody.put("device_id", deviceId);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, null);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject jResponse = new JSONObject(response);
                final long proId = jResponse.getLong("pro_id");
                final long creationDate = jResponse.getLong("creation_date");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(proId, creationDate);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // Notify the activity
                if (error == ErrorCode.error_400_24) {
                    // error_400_24 gives onFlag(false) and error_400_82 gives onFlag(true); these
                    // codes come from the 400 body's response_code via parseError. All other
                    // errors go to onError.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFlag(false);
                        }
                    });
                } else if (error == ErrorCode.error_400_82) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFlag(true);
                        }
                    });
                } else {
                    // Other error
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates an access from the Gson-serialized Access and reports either a doctor access or a
     * patient access, depending on is_doctor. id, creation_date, access_code and is_doctor are
     * required, and for doctors doctor_address and doctor_email are required too.
     */
    void addAccess(User user, final Access access, final Callbacks.AddAccessCallback callback) {

        Endpoint endPoint = Endpoint.ADD_ACCESS;
        Gson g = new Gson();
        String jsonBody = g.toJson(access, Access.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) throws JSONException {

                JSONObject jResponse = new JSONObject(response);
                final long id = jResponse.getLong("id");
                final long creationDate = jResponse.getLong("creation_date");
                final String accessCode = jResponse.getString("access_code");
                final boolean isDoctor = jResponse.getBoolean("is_doctor");

                final List<Long> _specialisms;
                final String _doctorAddress;
                final String _doctorEmail;

                if (isDoctor) {
                    _specialisms = new ArrayList<>();
                    JSONArray _specialismsJArray = jResponse.optJSONArray("doctor_specialism");
                    if (_specialismsJArray != null) {
                        for (int i = 0; i < _specialismsJArray.length(); i++) {
                            // optLong falls back to 0 for entries that are not numbers, and 0 is
                            // skipped, so [4, "x", 0, 7] gives [4, 7].
                            long sId = _specialismsJArray.optLong(i, 0);
                            if (sId != 0) _specialisms.add(sId);
                        }
                    }
                    _doctorAddress = jResponse.getString("doctor_address");
                    _doctorEmail = jResponse.getString("doctor_email");
                } else {
                    // Non-doctor accesses still get an empty list and empty strings so that the
                    // finals are assigned, although onCreatedPatient does not receive them.
                    _specialisms = new ArrayList<>();
                    _doctorAddress = "";
                    _doctorEmail = "";
                }

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDoctor) {
                            callback.onCreatedDoctor(id, creationDate, accessCode, _specialisms, _doctorAddress, _doctorEmail);
                        } else {
                            callback.onCreatedPatient(id, creationDate, accessCode);
                        }
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // error_400_41 is delivered as the argument-less onSuccess rather than as an
                // error; no id or code comes with it.
                if (error == ErrorCode.error_400_41) {
                    // Notify the activity
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {

                    // Handle other error
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends only the access id. The reply carries a new creation_date and access_code, and both
     * are required.
     */
    void editAccess(User user, Access access, final Callbacks.EditAccessCallback callback) {

        Endpoint endPoint = Endpoint.EDIT_ACCESS;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("id", access.getId());
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {

                JSONObject jResponse = new JSONObject(response);
                final long creationDate = jResponse.getLong("creation_date");
                final String accessCode = jResponse.getString("access_code");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(creationDate, accessCode);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Deletes by access id; the reply body is ignored.
     */
    void deleteAccess(User user, Access access, final Callbacks.DeleteAccessCallback callback) {

        Endpoint endPoint = Endpoint.DELETE_ACCESS;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("id", access.getId());
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Sends the Imc as Gson JSON. The reply must include id and imc, while size_weight_timestamp
     * and amenorrhea_week default to 0 when absent.
     */
    void putImc(User user, Imc imc, final Callbacks.PutImcCallback callback) {

        Endpoint endPoint = Endpoint.PUT_IMC;
        Gson g = new Gson();
        String jsonBody = g.toJson(imc, Imc.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) throws JSONException {

                JSONObject jResponse = new JSONObject(response);
                final long imcId = jResponse.getLong("id");
                // getDouble also accepts a numeric string; the result is narrowed to float, so
                // 22.857142857 arrives as about 22.857143.
                final float computedImc = (float) jResponse.getDouble("imc");
                final long imcDate = jResponse.optLong("size_weight_timestamp", 0);
                final int amenorrheaWeek = jResponse.optInt("amenorrhea_week", 0);

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(imcId, computedImc, imcDate, amenorrheaWeek);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Creates an event from its Gson JSON; the reply's id, which is required, is passed to
     * onSuccess.
     */
    void putEvent(User user, final Event event, final Callbacks.PutEventCallback callback) {

        Endpoint endPoint = Endpoint.PUT_EVENT;
        Gson g = new Gson();
        String jsonBody = g.toJson(event, Event.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {

            @Override
            public void onSuccess(String response) throws JSONException {

                JSONObject jResponse = new JSONObject(response);
                final long newId = jResponse.getLong("id");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(newId);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode error) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Downloads a named file with a signed GET and returns its bytes. It bypasses execute so it
     * can key callbacks by file name: while one download for a name is in flight, further requests
     * for that name only replace the stored callback, so a single network call serves the newest
     * caller. Results other than the no-network error are posted to the main thread.
     */
    void downloadFile(UserType userType, User user, final String name, final Callbacks.BytesCallback callback) {

        // Manage ongoing
        if (pendingDownloads.containsKey(name)) {
            // The earlier callback is dropped here and will not hear back; only the most recent
            // callback for the name receives the outcome.
            pendingDownloads.remove(name);
            pendingDownloads.put(name, callback);
            return; // But anyway, do not download more than one time !
        } else {
            // Stored before the network check so the no-network branch below can find it by name.
            pendingDownloads.put(name, callback);
        }

        final Endpoint endPoint;

        // The default branch sends PRO, and any value other than PATIENT, to the pro download
        // base.
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.DOWNLOAD_FILE_PATIENT;
                break;
            default: // case PRO:
                endPoint = Endpoint.DOWNLOAD_FILE_PRO;
                break;
        }

        // With name "a.pdf", the signed api string is ".../src/0.0/a.pdf", followed by
        // "/E/T/digest", so the file name sits inside the signed path.
        String buildUrl = buildToken(endPoint.url + "/" + name, endPoint.method, user);

        // Check network availability
        boolean connected = false;
        // Repeats execute's network check inline. With no connected active network, error_1000 is
        // reported synchronously on the caller's thread, and the entry is cleared so a later
        // attempt can start a fresh download.
        ConnectivityManager cm = (ConnectivityManager) LanreRo.instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) connected = activeNetwork.isConnected();
        if (!connected) {
            pendingDownloads.get(name).onError(ErrorCode.error_1000);
            pendingDownloads.remove(name);
            return;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(buildUrl);

        builder.tag(endPoint);
        builder.get();

        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A canceled failure clears the entry without notifying anyone.
                if (call.isCanceled()) {
                    // Request canceled
                    pendingDownloads.remove(name);
                } else {
                    // The callback is looked up when the runnable runs on the main thread, so one
                    // swapped in after the call started still receives the result.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (e instanceof UnknownHostException) {
                                pendingDownloads.get(name).onError(ErrorCode.error_1005);
                            } else {
                                pendingDownloads.get(name).onError(ErrorCode.error_1003);
                            }
                            pendingDownloads.remove(name);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (call.isCanceled()) {
                    // Request canceled
                } else {
                    try {
                        ResponseBody responseBody = response.body();
                        // bytes() loads the whole file into memory before the status is checked.
                        final byte[] bytes = responseBody.bytes();
                        responseBody.close();
                        if (response.isSuccessful()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pendingDownloads.get(name).onBytes(bytes);
                                    pendingDownloads.remove(name);
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // No body is passed to parseError, so a 400 or 500 maps by
                                    // status alone.
                                    ErrorCode errorCode = parseError(response.code(), null);
                                    pendingDownloads.get(name).onError(errorCode);
                                    pendingDownloads.remove(name);
                                }
                            });
                        }
                    } catch (IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pendingDownloads.get(name).onError(ErrorCode.error_1004);
                                pendingDownloads.remove(name);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Replaces one emergency-health category. Entries with a known id go into the named array as
     * {id, visibility}, while an entry with id 0 and a non-blank name is a custom entry, sent as
     * other_name and other_visibility_id. A null list sends an empty JSON object. When the server
     * returns an id for the custom entry, it is written back into that entry.
     */
    private void putHealthList(final Endpoint endPoint, String ofArrayName, User user, final List<EmergencyHealth> emergencyHealths,
                               final Callbacks.EmergencyHealthCallback callback) {

        JSONObject jsonBody = new JSONObject();
        // -1 marks that there is no custom entry. With several custom entries the last one wins:
        // index is overwritten, and the earlier ones are neither in the array nor sent as
        // other_name.
        int index = -1;

        if (emergencyHealths != null) {
            try {
                JSONArray typeArray = new JSONArray();
                for (int i = 0; i < emergencyHealths.size(); i++) {
                    EmergencyHealth emergencyHealth = emergencyHealths.get(i);
                    // For example, [{id 5, visibility 1}, {id 0, name "Pollen", visibility 2}]
                    // gives
                    // {"allergies":[{"id":5,"visibility":1}],"other_name":"Pollen","other_visibility_id":2}
                    // with index 1. An id-0 entry with a blank name is sent in the array with id
                    // 0.
                    if (emergencyHealth.getId() == 0 && !emergencyHealth.getName().trim().isEmpty()) {
                        // This is a custom health-entry
                        index = i;
                    } else {
                        JSONObject item = new JSONObject();
                        item.put("id", emergencyHealth.getId());
                        item.put("visibility", emergencyHealth.getVisibilityId());
                        typeArray.put(item);
                    }
                }
                jsonBody.put(ofArrayName, typeArray);
                if (index != -1) {
                    jsonBody.put("other_name", emergencyHealths.get(index).getName());
                    jsonBody.put("other_visibility_id", emergencyHealths.get(index).getVisibilityId());
                }
            } catch (JSONException e) {
                callback.onError(parseError(ErrorCode.error_1001.code, ""));
            }
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);
        // A final copy of index is needed for the anonymous callback to capture it.
        final int customIndex = index;

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {

                // Parse the response
                EmergencyHealth emergencyHealth = null;
                // A non-empty response carries the id given to the custom entry. It is written
                // into the custom entry that was sent, which changes the caller's list in place.
                // With an empty response or no custom entry, null is passed on.
                if (!response.trim().isEmpty() && customIndex != -1) {
                    JSONObject jResponse = new JSONObject(response);
                    final long newId = jResponse.getLong("id");
                    emergencyHealth = emergencyHealths.get(customIndex);
                    emergencyHealth.setId(newId);
                }

                final EmergencyHealth finalEmergencyHealth = emergencyHealth;
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(finalEmergencyHealth);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Each wrapper pairs a category endpoint with the JSON array key the server expects for that
     * category.
     */
    void putAllergies(User user, final List<EmergencyHealth> emergencyHealths, final Callbacks.EmergencyHealthCallback callback) {
        putHealthList(Endpoint.PUT_ALLERGIES, "allergies", user, emergencyHealths, callback);
    }

    void putDiseases(User user, final List<EmergencyHealth> emergencyHealths, final Callbacks.EmergencyHealthCallback callback) {
        putHealthList(Endpoint.PUT_DISEASES, "diseases", user, emergencyHealths, callback);
    }

    void putTreatments(User user, final List<EmergencyHealth> emergencyHealths, final Callbacks.EmergencyHealthCallback callback) {
        putHealthList(Endpoint.PUT_TREATMENTS, "treatments", user, emergencyHealths, callback);
    }

    void putTransplants(User user, final List<EmergencyHealth> emergencyHealths, final Callbacks.EmergencyHealthCallback callback) {
        putHealthList(Endpoint.PUT_TRANSPLANTS, "transplants", user, emergencyHealths, callback);
    }

    void putVaccines(User user, final List<EmergencyHealth> emergencyHealths, final Callbacks.EmergencyHealthCallback callback) {
        putHealthList(Endpoint.PUT_VACCINES, "vaccines", user, emergencyHealths, callback);
    }

    /**
     * The array key stays "histories" even though this endpoint's path ends in the singular form.
     */
    void putHistories(User user, final List<EmergencyHealth> emergencyHealths, final Callbacks.EmergencyHealthCallback callback) {
        putHealthList(Endpoint.PUT_HISTORIES, "histories", user, emergencyHealths, callback);
    }

    /**
     * Creates a health entry from its Gson JSON and reports the id the server assigns; the reply
     * must contain id.
     */
    void putHealth(User user, final Health health, final Callbacks.PutHealthCallback callback) {

        Endpoint endPoint = Endpoint.PUT_HEALTH;
        Gson g = new Gson();
        String jsonBody = g.toJson(health, Health.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject jResponse = new JSONObject(response);
                final long newId = jResponse.getLong("id");

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(newId);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Uploads raw bytes for an existing health entry, named by the Health-Id header. The reply's
     * name is required. Without an imgs array the caller gets onPath(name); with one it gets
     * onPhotos(name, images), parsed by Gson.
     */
    void uploadHealthImg(User user, long healthId, byte[] array, final Callbacks.UploadHealthImgCallback callback) {
        Endpoint endPoint = Endpoint.UPLOAD_HEALTH_IMG;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Health-Id", "" + healthId);

        // The bytes are sent unchanged under this fixed media type, whatever they contain.
        RequestBody body = RequestBody.create(MediaType.parse("text/x-markdown; charset=utf-8"), array);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, headers, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) throws JSONException {

                JSONObject jObject = new JSONObject(response);
                // A reply without name becomes error_1001 before either callback is posted.
                final String fileName = jObject.getString("name");
                final JSONArray jsonImgs = jObject.optJSONArray("imgs");
                final ArrayList<HealthImg> healthImgs;

                if (jsonImgs == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPath(fileName);
                        }
                    });
                } else {
                    Gson g = new GsonBuilder().create();
                    Type listType = new TypeToken<List<HealthImg>>() {
                    }.getType();
                    healthImgs = g.fromJson(jsonImgs.toString(), listType);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPhotos(fileName, healthImgs);
                        }
                    });
                }
            }

            @Override
            public void onError(final ErrorCode errorCode) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Deletes a health file by its name, not by an id; the reply is ignored.
     */
    void deleteHealthFile(User user, final HealthFile healthFile, final Callbacks.DeleteHealthFileCallback callback) {

        Endpoint endPoint = Endpoint.DELETE_HEALTH_FILE;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("name", healthFile.getName());
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Deletes a health entry by id only; the reply body is ignored.
     */
    void deleteHealth(User user, final Health health, final Callbacks.DeleteHealthCallback callback) {

        Endpoint endPoint = Endpoint.DELETE_HEALTH;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("id", health.getId());
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Sends the whole Health as a PATCH; any 2xx reply means success, and its body is ignored.
     */
    void editHealth(User user, final Health health, final Callbacks.EditHealthCallback callback) {

        Endpoint endPoint = Endpoint.EDIT_HEALTH;
        Gson g = new Gson();
        String jsonBody = g.toJson(health, Health.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Works like editHealth, but for an Event on the event endpoint.
     */
    void editEvent(User user, final Event event, final Callbacks.EditEventCallback callback) {

        Endpoint endPoint = Endpoint.EDIT_EVENT;
        Gson g = new Gson();
        String jsonBody = g.toJson(event, Event.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * getPatientByUuid and getPatientByCode differ only in the body key, patient_uuid or
     * patient_code.
     */
    void getPatientByUuid(UserType userType, final User user, final String patientUuid, final Callbacks.PatientLoadCallback callback) {
        scanPatient(userType, user, "patient_uuid", patientUuid, callback);
    }

    void getPatientByCode(UserType userType, final User user, final String patientCode, final Callbacks.PatientLoadCallback callback) {
        scanPatient(userType, user, "patient_code", patientCode, callback);
    }

    /**
     * Looks up a patient from a scanned value. When the reply says the user already has access,
     * this reply's data is discarded and the full record is loaded through getMyPatient, which
     * reports it as PRIVATE. Otherwise this reply's data is reported as PUBLIC.
     */
    private void scanPatient(UserType userType, final User user, final String argName, final String arg, final Callbacks.PatientLoadCallback callback) {

        Endpoint endPoint = null;
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.SCAN_PATIENT_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.SCAN_PATIENT_PRO;
                break;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put(argName, arg);
        } catch (JSONException e) {
            // Notify the activity
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) throws JSONException {
                Gson g = new GsonBuilder().create();
                JSONObject jResponse = new JSONObject(response);

                // Get the patient
                JSONObject kPatient = jResponse.getJSONObject("patient");
                // getJSONObject requires a patient object in the reply; without one the scan fails
                // with error_1001.
                final Patient patient = g.fromJson(kPatient.toString(), Patient.class);

                // Check whether the current user already has access to this patient
                boolean hasAccess = jResponse.optBoolean("has_access", false);
                // has_access defaults to false when absent, so only an explicit true triggers the
                // second request.
                if (hasAccess) {

                    // Runs on the worker thread and enqueues another call on the pro my-patient
                    // endpoint, whatever userType was given; the same callback receives that
                    // call's result or error.
                    getMyPatient(user, patient.getId(), hasAccess, callback);
                    return;
                }

                // Unlike connect, the patient loaders do not read doctors, accesses or activities.
                // The same parse set appears in getMyPatient, getPatientForEmergency and
                // getPatientForConsultation, which differ only in the visibility passed to
                // onPatientLoaded.
                final List<EmergencyContact> contacts = parseEmergencyContacts(kPatient);
                final List<PatientEmergencyHealth> diseases = parsePatientEmergencyHealths(kPatient, "diseases");
                final List<PatientEmergencyHealth> allergies = parsePatientEmergencyHealths(kPatient, "allergies");
                final List<PatientEmergencyHealth> treatments = parsePatientEmergencyHealths(kPatient, "treatments");
                final List<PatientEmergencyHealth> transplants = parsePatientEmergencyHealths(kPatient, "transplants");
                final List<PatientEmergencyHealth> vaccines = parsePatientEmergencyHealths(kPatient, "vaccines");
                final List<PatientEmergencyHealth> histories = parsePatientEmergencyHealths(kPatient, "histories");
                final List<Health> healths = parseHealths(kPatient, "health");
                final List<Event> events = parseEvents(kPatient, "event");

                String jsonPhoto = kPatient.optString("profile_picture", null);
                final ProfilePhoto profilePhoto = jsonPhoto == null ? null : g.fromJson(jsonPhoto, ProfilePhoto.class);

                String jsonImc = kPatient.optString("imc", null);
                final Imc imc = jsonImc == null ? null : g.fromJson(jsonImc, Imc.class);

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPatientLoaded(CountryCodes.eVisibility.PUBLIC, patient, profilePhoto, contacts,
                                imc, diseases, allergies, treatments, transplants, vaccines, histories, healths, events);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Loads a patient by id from the pro my-patient endpoint and reports it as PRIVATE; the reply
     * must contain a patient object.
     */
    void getMyPatient(User user, long patientId, final boolean knownPatient, final Callbacks.PatientLoadCallback callback) {

        Endpoint endPoint = Endpoint.GET_MY_PATIENT_PRO;

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("patient_id", patientId);

        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) throws JSONException {
                Gson g = new GsonBuilder().create();
                JSONObject jResponse = new JSONObject(response);

                // Create the patient
                JSONObject kPatient = jResponse.getJSONObject("patient");
                final Patient patient = g.fromJson(kPatient.toString(), Patient.class);

                final List<EmergencyContact> contacts = parseEmergencyContacts(kPatient);
                final List<PatientEmergencyHealth> diseases = parsePatientEmergencyHealths(kPatient, "diseases");
                final List<PatientEmergencyHealth> allergies = parsePatientEmergencyHealths(kPatient, "allergies");
                final List<PatientEmergencyHealth> treatments = parsePatientEmergencyHealths(kPatient, "treatments");
                final List<PatientEmergencyHealth> transplants = parsePatientEmergencyHealths(kPatient, "transplants");
                final List<PatientEmergencyHealth> vaccines = parsePatientEmergencyHealths(kPatient, "vaccines");
                final List<PatientEmergencyHealth> histories = parsePatientEmergencyHealths(kPatient, "histories");
                final List<Health> healths = parseHealths(kPatient, "health");
                final List<Event> events = parseEvents(kPatient, "event");

                String jsonPhoto = kPatient.optString("profile_picture", null);
                final ProfilePhoto profilePhoto = jsonPhoto == null ? null : g.fromJson(jsonPhoto, ProfilePhoto.class);

                String jsonImc = kPatient.optString("imc", null);
                final Imc imc = jsonImc == null ? null : g.fromJson(jsonImc, Imc.class);

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPatientLoaded(CountryCodes.eVisibility.PRIVATE, patient, profilePhoto, contacts,
                                imc, diseases, allergies, treatments, transplants, vaccines, histories, healths, events);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Asks the patient or pro endpoint for an access code for the given patient id; success
     * carries no data.
     */
    void requestAccessCode(UserType userType, User user, long patientId, final Callbacks.RequestAccessCodeCallback callback) {

        Endpoint endPoint = null;
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.REQUEST_ACCESS_CODE_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.REQUEST_ACCESS_CODE_PRO;
                break;
        }

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("patient_id", patientId);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    /**
     * Sends the Gson-serialized EmergencyInfo as a PUT to the patient or pro emergency endpoint;
     * success carries no data.
     */
    void requestAccessForEmergency(UserType userType, User user, EmergencyInfo emergencyInfo, final Callbacks.RequestEmergencyAccessCallback callback) {

        Endpoint endPoint = null;
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.REQUEST_ACCESS_FOR_EMERGENCY_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.REQUEST_ACCESS_FOR_EMERGENCY_PRO;
                break;
        }

        Gson g = new Gson();
        String jsonBody = g.toJson(emergencyInfo, EmergencyInfo.class);
        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody);
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Exchanges an SMS code for a patient record and reports it with EMERGENCY visibility.
     */
    void getPatientForEmergency(UserType userType, final User user, final String smsCode, final Callbacks.PatientLoadCallback callback) {
        Endpoint endPoint = null;
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.GET_PATIENT_FOR_EMERGENCY_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.GET_PATIENT_FOR_EMERGENCY_PRO;
                break;
        }

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("sms_code", smsCode);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) throws JSONException {
                Gson g = new GsonBuilder().create();
                JSONObject jResponse = new JSONObject(response);

                // Create the patient
                JSONObject kPatient = jResponse.getJSONObject("patient");
                final Patient patient = g.fromJson(kPatient.toString(), Patient.class);

                final List<EmergencyContact> contacts = parseEmergencyContacts(kPatient);
                final List<PatientEmergencyHealth> diseases = parsePatientEmergencyHealths(kPatient, "diseases");
                final List<PatientEmergencyHealth> allergies = parsePatientEmergencyHealths(kPatient, "allergies");
                final List<PatientEmergencyHealth> treatments = parsePatientEmergencyHealths(kPatient, "treatments");
                final List<PatientEmergencyHealth> transplants = parsePatientEmergencyHealths(kPatient, "transplants");
                final List<PatientEmergencyHealth> vaccines = parsePatientEmergencyHealths(kPatient, "vaccines");
                final List<PatientEmergencyHealth> histories = parsePatientEmergencyHealths(kPatient, "histories");
                final List<Health> healths = parseHealths(kPatient, "health");
                final List<Event> events = parseEvents(kPatient, "event");

                String jsonPhoto = kPatient.optString("profile_picture", null);
                final ProfilePhoto profilePhoto = jsonPhoto == null ? null : g.fromJson(jsonPhoto, ProfilePhoto.class);

                String jsonImc = kPatient.optString("imc", null);
                final Imc imc = jsonImc == null ? null : g.fromJson(jsonImc, Imc.class);

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPatientLoaded(CountryCodes.eVisibility.EMERGENCY, patient, profilePhoto, contacts,
                                imc, diseases, allergies, treatments, transplants, vaccines, histories, healths, events);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    /**
     * Loads a patient by id plus consultation code and reports it as PRIVATE, like getMyPatient.
     */
    void getPatientForConsultation(UserType userType, User user, long patientId, String code, final Callbacks.PatientLoadCallback callback) {

        Endpoint endPoint = null;
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.GET_PATIENT_FOR_CONSULTATION_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.GET_PATIENT_FOR_CONSULTATION_PRO;
                break;
        }

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("patient_id", patientId);
            jsonBody.put("consultation_code", code);
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) throws JSONException {
                Gson g = new GsonBuilder().create();
                JSONObject jResponse = new JSONObject(response);

                // Create the patient
                JSONObject kPatient = jResponse.getJSONObject("patient");
                final Patient patient = g.fromJson(kPatient.toString(), Patient.class);

                final List<EmergencyContact> contacts = parseEmergencyContacts(kPatient);
                final List<PatientEmergencyHealth> diseases = parsePatientEmergencyHealths(kPatient, "diseases");
                final List<PatientEmergencyHealth> allergies = parsePatientEmergencyHealths(kPatient, "allergies");
                final List<PatientEmergencyHealth> treatments = parsePatientEmergencyHealths(kPatient, "treatments");
                final List<PatientEmergencyHealth> transplants = parsePatientEmergencyHealths(kPatient, "transplants");
                final List<PatientEmergencyHealth> vaccines = parsePatientEmergencyHealths(kPatient, "vaccines");
                final List<PatientEmergencyHealth> histories = parsePatientEmergencyHealths(kPatient, "histories");
                final List<Health> healths = parseHealths(kPatient, "health");
                final List<Event> events = parseEvents(kPatient, "event");

                String jsonPhoto = kPatient.optString("profile_picture", null);
                final ProfilePhoto profilePhoto = jsonPhoto == null ? null : g.fromJson(jsonPhoto, ProfilePhoto.class);

                String jsonImc = kPatient.optString("imc", null);
                final Imc imc = jsonImc == null ? null : g.fromJson(jsonImc, Imc.class);

                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPatientLoaded(CountryCodes.eVisibility.PRIVATE, patient, profilePhoto, contacts,
                                imc, diseases, allergies, treatments, transplants, vaccines, histories, healths, events);
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    /**
     * Deletes an event by id. cascade is added only when true, so false and absent look the same
     * to the server.
     */
    void deleteEvent(User user, final boolean cascade, final Event event, final Callbacks.DeleteEventCallback callback) {
        Endpoint endPoint = Endpoint.DELETE_EVENT;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("id", event.getId());
            if (cascade) {
                jsonBody.put("cascade", cascade);
            }
        } catch (JSONException e) {
            callback.onError(parseError(ErrorCode.error_1001.code, ""));
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });

    }

    /**
     * Sends a DELETE with an empty body to the subscribe endpoint; success carries no data.
     */
    void unsubscribe(User user, final Callbacks.UnsubscribeCallback callback) {

        final Endpoint endPoint = Endpoint.UNSUBSCRIBE;
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);
        RequestBody body = RequestBody.create(null, new byte[]{});

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Notify the activity
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget: the caller gets no result, and both outcomes are ignored, including the
     * no-network case reported by execute.
     */
    void logoutOtherDevices(UserType userType, User user, String deviceId) {

        Endpoint endPoint = null;
        switch (userType) {
            case PATIENT:
                endPoint = Endpoint.LOGOUT_OTHER_DEVICES_PATIENT;
                break;
            case PRO:
                endPoint = Endpoint.LOGOUT_OTHER_DEVICES_PRO;
                break;
        }

        JSONObject jsonBody = new JSONObject();

        try {
            // A null deviceId leaves the body as {}, because put with a null value stores nothing.
            jsonBody.put("device_id", deviceId);
        } catch (JSONException e) {
            // Nothing to do when failed
        }

        RequestBody body = RequestBody.create(CountryCodes.JSON_TYPE, jsonBody.toString());
        String buildUrl = buildToken(endPoint.url, endPoint.method, user);

        execute(endPoint, buildUrl, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) {
                // Nothing to do
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                // Nothing to do
            }
        });
    }
}
