/*
 * These Robolectric tests drive the launcher screen as a user would, through the login form, the
 * stored session and the update prompt, against a local API server that is started before each
 * test and stopped after it. Work finishes asynchronously, so the helpers poll with
 * AppTestSupport.waitFor for a started activity, a snackbar text or a tagged dialog fragment.
 * Within a test, state carries over through the LanreRo.instance, UserSessionManager and
 * AppPreferences singletons, so a login earlier in a test leaves an account that later steps,
 * including offline ones, depend on.
 */
package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.utils.AppPreferences;

/** Start, login and session jobs, driven from the launcher screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    /**
     * Registered on the server by the helpers; the offline tests also depend on PASSWORD being
     * accepted again from the account stored by an earlier online login.
     */
    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret12";

    /**
     * Fresh per test; one test stops it before launching the screen so the app finds no server.
     */
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Polls with peek so nothing is consumed while waiting, then takes the intent with get so it
     * is removed; later peekNextStartedActivity checks in the same test then see only screens
     * started afterwards.
     */
    private static Intent waitForNextScreen(ConnectionActivity activity) {
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns as soon as any snackbar text view exists; once an earlier snackbar is on screen this
     * returns at once, which is why some tests wrap it in waitFor with an expected text.
     */
    private static String snackbar(ConnectionActivity activity) {
        AppTestSupport.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Waits until the fragment transaction has added the dialog, because lookup by tag returns
     * null before then.
     */
    private static DialogFragment dialog(android.support.v7.app.AppCompatActivity activity, String tag) {
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Connected Wi-Fi counts as online; a null active network is how the app is made to see no
     * connection.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Runs the main thread, its clock held still, until the server's login reply has been taken. */
    private static void updateReplyTaken() throws InterruptedException {
        // At most 2000 passes of 10 ms, about 20 seconds; idle runs only main-thread tasks already
        // due, so delayed tasks such as the splash timer do not fire meanwhile.
        for (int i = 0; i < 2000 && LanreRo.instance.isUpToDate(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the reply never arrived within the limit.
        assertFalse(LanreRo.instance.isUpToDate());
    }

    /** Logged in from the login form, which then closes as Android closes a finished screen. */
    private void storedSession() {
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        ActivityController<ConnectionActivity> form = Robolectric.buildActivity(ConnectionActivity.class).setup();
        View qr = form.get().findViewById(R.id.btnQRCode);
        // Submitting only after the QR button reaches full scale means the form's entry animation
        // has finished and the fields are ready.
        AppTestSupport.waitFor(() -> qr.getScaleX() == 1.0f);
        AppTestSupport.submitLogin(form.get(), EMAIL, PASSWORD);
        // Consumes the next-screen intent, which proves the login succeeded before the screen is
        // torn down.
        waitForNextScreen(form.get());
        // The account stays stored after the screen is destroyed, so the next launch in the test
        // finds a session.
        form.pause().stop().destroy();
    }

    private Intent logIn() {
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        // Returns the intent of the screen opened after a successful login.
        return AppTestSupport.logIn(EMAIL, PASSWORD);
    }

    @Test
    public void withoutTheServerOrCacheTheInternetAlertShowsAndTheAppExits() {
        // With the server stopped before launch and no stored account, the first-launch
        // no-internet alert is expected.
        api.stop();
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        DialogFragment alert = dialog(activity, "TAG_DIALOG_NO_INTERNET_ON_FIRST_LAUNCH");
        // Dismissing the alert is what finishes the screen.
        alert.dismiss();
        AppTestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void logInOpensThePatientMenuAndStoresTheAccount() {
        Intent next = logIn();
        assertEquals(PreHomePatientActivity.class.getName(), next.getComponent().getClassName());
        // Both the in-memory session and the persisted preference must hold the account.
        assertEquals(EMAIL, UserSessionManager.getInstance().getCurrentUser().getEmail());
        assertEquals(EMAIL, AppPreferences.getConnectedUser().getEmail());
    }

    @Test
    public void aProfessionalLogsInToHisHome() {
        AppTestSupport.registerVerifiedPro(api, "paul@example.org", PASSWORD);
        Intent next = AppTestSupport.logIn("paul@example.org", PASSWORD);
        assertEquals(HomeProActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserSessionManager.getInstance().getCurrentUser() instanceof Pro);
    }

    @Test
    public void malformedEmailIsRefusedByTheFormAndNothingIsSent() {
        ConnectionActivity activity = AppTestSupport.loginForm();
        AppTestSupport.submitLogin(activity, "alice.example.org", PASSWORD);
        TextInputLayout mail = activity.findViewById(R.id.tilMail);
        // Validation happens locally: the field error is set and the loading frame never appears.
        assertNotNull(mail.getError());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLoading).getVisibility());
        assertNull(UserSessionManager.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndFiveFailuresTheLimit() {
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        ConnectionActivity activity = AppTestSupport.loginForm();
        // The message the app maps from the server's invalid-credentials code.
        String invalid = activity.getString(ErrorCode.error_400_3.getStringResId(activity));
        for (int attempt = 1; attempt <= 4; attempt++) {
            AppTestSupport.submitLogin(activity, EMAIL, "Wrong123");
            // Waiting for the loading frame to hide ensures the reply for this attempt was handled
            // before the snackbar is read.
            AppTestSupport.waitFor(() -> activity.findViewById(R.id.frameLoading).getVisibility() == View.GONE);
            assertEquals(invalid, snackbar(activity));
        }
        AppTestSupport.submitLogin(activity, EMAIL, "Wrong123");
        // The fifth failure shows the limit message formatted with 5; waitFor is needed because
        // the earlier snackbar already exists.
        AppTestSupport.waitFor(() -> activity.getString(R.string.error_1016, 5).equals(snackbar(activity)));
        // No screen opens after the limit is reached.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void offlineTheStoredAccountGetsInWithItsPasswordOnly() {
        logIn();
        // The session is ended, but the test expects the account to stay usable for an offline
        // login.
        UserSessionManager.getInstance().logout(false);
        ConnectionActivity activity = AppTestSupport.loginForm();
        // The form is built while online and the connection is cut only before submitting.
        setOnline(false);
        AppTestSupport.submitLogin(activity, EMAIL, "Wrong123");
        // Offline, the wrong password is rejected locally with the 401 message, not the server's
        // code.
        assertEquals(activity.getString(R.string.error_401), snackbar(activity));
        AppTestSupport.submitLogin(activity, EMAIL, PASSWORD);
        assertEquals(PreHomePatientActivity.class.getName(), waitForNextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void offlineFiveWrongPasswordsStopTheOfflineLoginUntilAnOnlineOne() {
        logIn();
        UserSessionManager.getInstance().logout(false);
        ConnectionActivity activity = AppTestSupport.loginForm();
        setOnline(false);
        for (int attempt = 1; attempt <= 4; attempt++) {
            AppTestSupport.submitLogin(activity, EMAIL, "Wrong123");
            assertEquals(activity.getString(R.string.error_401), snackbar(activity));
        }
        AppTestSupport.submitLogin(activity, EMAIL, "Wrong123");
        // After five offline failures the offline limit message appears, again formatted with 5.
        AppTestSupport.waitFor(() -> activity.getString(R.string.error_1017, 5).equals(snackbar(activity)));
        AppTestSupport.submitLogin(activity, EMAIL, PASSWORD);
        AppTestSupport.waitFor(() -> true);
        // Even the right password opens nothing while the offline lock holds.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        setOnline(true);
        AppTestSupport.submitLogin(activity, EMAIL, PASSWORD);
        // A successful online login is what lifts the offline lock.
        assertEquals(PreHomePatientActivity.class.getName(), waitForNextScreen(activity).getComponent().getClassName());
        UserSessionManager.getInstance().logout(false);
        ConnectionActivity again = AppTestSupport.loginForm();
        setOnline(false);
        AppTestSupport.submitLogin(again, EMAIL, PASSWORD);
        // After that online login, offline login with the right password works again.
        assertEquals(PreHomePatientActivity.class.getName(), waitForNextScreen(again).getComponent().getClassName());
    }

    @Test
    public void aStoredSessionGoesPastTheLoginForm() {
        logIn();
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // With a stored session the launch skips the form and opens the patient menu directly.
        assertEquals(PreHomePatientActivity.class.getName(), waitForNextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void lostPasswordOpensTheConfiguredPage() {
        ConnectionActivity activity = AppTestSupport.loginForm();
        activity.findViewById(R.id.txtLostPass).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The link opens a view intent with the page address from configuration.
        assertEquals("https://example.org/lanrero/lost-password", tab.getDataString());
    }

    @Test
    public void aNewerServerVersionAsksForTheUpdate() {
        // The server now reports a newer version than the app, so login must ask for an update.
        api.setCurrentVersion("2.0");
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        ConnectionActivity activity = AppTestSupport.loginForm();
        AppTestSupport.submitLogin(activity, EMAIL, PASSWORD);
        DialogFragment update = dialog(activity, "TAG_DIALOG_UPDATE_APP");
        // The next screen waits until the update dialog is dismissed.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        update.dismiss();
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Dismissing the dialog opens the store page for the app's package.
        assertEquals("market://details?id=fr.lanrero.lanrero", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStoredSessionOnAnOutdatedAppAsksForTheUpdateAndShowsTheLoginForm() throws Exception {
        storedSession();
        api.setCurrentVersion("2.0");
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // The main clock is held still, so the reply is handled before the splash delay can send
        // the stored session on.
        updateReplyTaken();  // before the splash's two seconds are over
        dialog(activity, "TAG_DIALOG_UPDATE_APP");
        View qr = activity.findViewById(R.id.btnQRCode);
        // The form is revealed instead of moving past it, and no screen is started.
        AppTestSupport.waitFor(() -> qr.getScaleX() == 1.0f);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void anUpdateAskedBeforeTheScreenIsShownWaitsForIt() throws Exception {
        storedSession();
        api.setCurrentVersion("2.0");
        // Created and started but not resumed, so the reply is handled before the screen is
        // visible.
        ActivityController<ConnectionActivity> launch = Robolectric.buildActivity(ConnectionActivity.class).create().start();
        updateReplyTaken();
        launch.resume();
        // The dialog appears only once the screen is resumed.
        dialog(launch.get(), "TAG_DIALOG_UPDATE_APP");
    }

    @Test
    public void anUpdateAskedWhileTheAppIsInTheBackgroundIsShownOnReturn() throws Exception {
        storedSession();
        ActivityController<ConnectionActivity> launch = Robolectric.buildActivity(ConnectionActivity.class).setup();
        api.setCurrentVersion("2.0");
        // Started by hand so that the reply lands after the screen is paused and stopped.
        LanreRo.instance.login();  // a login on its way as the user leaves the app
        launch.pause().stop();
        updateReplyTaken();
        launch.start().resume();
        // The update requested in the background is shown when the screen returns.
        dialog(launch.get(), "TAG_DIALOG_UPDATE_APP");
    }
}
