package fr.lanrero.lanrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.managers.DatabaseHelper;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.network.HttpClientConfig;
import fr.lanrero.lanrero.views.ConnectionActivity;
import fr.lanrero.lanrero.views.PreHomePatientActivity;

/** Shared by the tests and the start: the API stand-in, the setting that points the app at it, the main looper. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the API stand-in on a free loopback port and points ApiClient at it. Robolectric keeps
     * static fields between tests of one run, so the app's singletons of an earlier test are dropped first.
     */
    public static ApiStandIn startApi() throws IOException {
        resetSingletons();
        ApiStandIn api = ApiStandIn.start();
        System.setProperty(HttpClientConfig.SETTING, api.url());
        return api;
    }

    static void resetSingletons() throws IOException {
        // The database is closed before its helper's singleton field is nulled below, so no open
        // handle is left behind.
        DatabaseHelper.getInstance().close();
        try {  // FileProvider keeps the first test's storage paths
            // This reads a private field by name; if it is not found, the error surfaces as an
            // IOException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        Path classes;
        try {
            // Four parents up from fr/lanrero/lanrero/LanreRo.class gives the classes root, e.g.
            // build/classes/fr/lanrero/lanrero/LanreRo.class becomes build/classes. This only
            // works when the classes are a directory on disk.
            classes = Paths.get(LanreRo.class.getResource("LanreRo.class").toURI()).getParent().getParent().getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("fr/lanrero/lanrero"))) {
            // Inner classes ($) and R are skipped.
            // "fr/lanrero/lanrero/managers/DatabaseHelper.class" becomes
            // "fr.lanrero.lanrero.managers.DatabaseHelper"; the 6 is the length of ".class".
            names = files.map(p -> classes.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.contains("$") && !n.endsWith("/R.class"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        for (String name : names) {
            try {
                // Loaded without initialising, so scanning runs no static initialiser.
                Class<?> c = Class.forName(name, false, AppTestSupport.class.getClassLoader());
                if (c == LanreRo.class) continue;
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only a non-final static field of the class's own type, the singleton holder,
                    // is nulled. Other static state is kept.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // not a class the app holds a singleton in
            }
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock. Each round moves the looper on by 100 ms so that
        // delayed posts run, and sleeps 10 ms so that background threads progress.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever the last round left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher screen once the splash has slid away and the login form is shown. */
    public static ConnectionActivity loginForm() {
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        View qr = activity.findViewById(R.id.btnQRCode);
        // The QR button at full scale marks the end of the splash animation.
        waitFor(() -> qr.getScaleX() == 1.0f);
        return activity;
    }

    /** Types the e-mail and password into the login form and presses the button. */
    public static void submitLogin(ConnectionActivity activity, String email, String password) {
        ((TextInputLayout) activity.findViewById(R.id.tilMail)).getEditText().setText(email);
        ((TextInputLayout) activity.findViewById(R.id.tilPass)).getEditText().setText(password);
        activity.findViewById(R.id.btnConnection).performClick();
    }

    /** Logs in from the launcher as a user does; returns the screen the login opens. */
    public static Intent logIn(String email, String password) {
        ConnectionActivity activity = loginForm();
        submitLogin(activity, email, password);
        // peek leaves the intent in place; get then takes it, so it is read only once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logged in from the launcher, tutorial done (on the API through the app's manager); returns the intent of the pre-home menu. */
    public static Intent loggedIn(String email, String password) {
        Intent preHome = logIn(email, password);
        UserSessionManager.getInstance().disableTutorial();
        // the app takes the change when the server's reply reaches the main thread
        waitFor(() -> !UserSessionManager.getInstance().isTutorialSeen());
        return preHome;
    }

    /** Logged in, tutorial done: the pre-home menu. */
    public static PreHomePatientActivity atMenu(String email, String password) {
        return start(PreHomePatientActivity.class, loggedIn(email, password));
    }

    /** Checks the intent opens that screen, then starts it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails on the wrong screen instead of starting it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the activity started (null if none). */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text a TextView of the screen shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text a TextView within that view shows. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger's tap (down, up) at the view's centre, hit-tested as on a device. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types the text into a TextInputLayout of the screen. */
    public static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Types the text into a TextInputLayout of the dialog. */
    public static void type(Dialog dialog, int layoutId, String text) {
        ((TextInputLayout) dialog.findViewById(layoutId)).getEditText().setText(text);
    }

    /** The error a TextInputLayout of the screen shows (null if none). */
    public static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** The snackbar's text on the screen now (null if none shown). */
    public static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The last SMS code the stand-in "sent" to that e-mail, read from its log as a user reads an SMS. */
    public static String smsCode(ApiStandIn api, String email) {
        String code = null;
        for (String line : api.log()) {
            if (line.startsWith("SMS to ") && line.contains(" for " + email + ": code ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /**
     * A patient account as a user makes one, through the app's own managers: sign-up, phone, SMS code.
     * Leaves the app logged out, with the account stored locally as an earlier session leaves it.
     */
    public static void registerVerifiedPatient(ApiStandIn api, String email, String password) {
        AtomicReference<Object> done = new AtomicReference<>();
        UserSessionManager.getInstance().registerPatient(email, password, "Martin", "Alice", "1980-05-17",
                "F\u00e9minin", null, null, new UserSessionManager.PatientRegisterCallback() {
                    @Override public void onSuccess() { done.set("ok"); }
                    @Override public void onError(ErrorCode error) { done.set(error); }
                });
        waitFor(() -> done.get() != null);
        validatePhone(api, email, done);
    }

    /** A professional account made the same way, with well-formed codes. */
    public static void registerVerifiedPro(ApiStandIn api, String email, String password) {
        AtomicReference<Object> done = new AtomicReference<>();
        UserSessionManager.getInstance().registerPro(false, email, password, "Durand", "Paul", "+33142000000",
                "1 rue de la Paix, Paris", "751234567", "10001234567", "", "Masculin", "1",
                new UserSessionManager.ProRegisterCallback() {
                    @Override public void onSuccess() { done.set("ok"); }
                    @Override public void onRegisterError(ErrorCode error) { done.set(error); }
                    // Being told the account is validated counts as a failure here, since the
                    // helper waits for onSuccess.
                    @Override public void onValidated(boolean validated) { done.set(ErrorCode.error_400_24); }
                });
        waitFor(() -> done.get() != null);
        validatePhone(api, email, done);
    }

    private static void validatePhone(ApiStandIn api, String email, AtomicReference<Object> done) {
        // Stops at once if the registration was refused.
        check(done);
        UserSessionManager.getInstance().updatePhone("+33611223344", new UserSessionManager.PhoneCallback() {
            @Override public void onSuccess() { done.set("sent"); }
            @Override public void onPhoneError(ErrorCode error) { done.set(error); }
        });
        // done still holds "ok" from registration. The wait ends when it becomes "sent" or an
        // ErrorCode.
        waitFor(() -> !"ok".equals(done.get()));
        check(done);
        UserSessionManager.getInstance().verifyPhone(smsCode(api, email), new UserSessionManager.PhoneVerifyCallback() {
            @Override public void onPhoneVerified() { done.set("verified"); }
            @Override public void onPhoneVerifyError(ErrorCode error) { done.set(error); }
        });
        // The same wait, ending when "sent" gives way to "verified" or an error.
        waitFor(() -> !"sent".equals(done.get()));
        check(done);
        // logout(false) leaves the account stored locally, as the helper promises.
        UserSessionManager.getInstance().logout(false);
    }

    private static void check(AtomicReference<Object> done) {
        if (done.get() instanceof ErrorCode) {
            throw new AssertionError("stand-in refused: " + done.get());
        }
    }

    /** Waits for the stand-in alone, the app's main thread held still. */
    public static void untilServer(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Unlike waitFor, the looper is not run, so main-thread callbacks stay queued.
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** A loopback port nothing listens on: the API unreachable. */
    public static int closedPort() throws Exception {
        // Port 0 takes a free port; closing the socket on return leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
