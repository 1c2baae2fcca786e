package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.utils.AppUtils;

/** What happens to a logged-in patient's session while he uses the app: expiry, return from background, credentials changed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTest {

    private static final String EMAIL = "bob@example.org";
    private static final String PASSWORD = "Secret34";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Logs in from the launcher as a patient who has done the tutorial, and opens the screen the login leads to. */
    private ActivityController<PreHomePatientActivity> loggedInPatientMenu() {
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        // The intent the login returns is what the app would start next, so the menu activity is
        // built from it and receives the same extras.
        Intent next = AppTestSupport.logIn(EMAIL, PASSWORD);
        UserSessionManager.getInstance().disableTutorial();
        // Blocks until isTutorialSeen returns false, so the activity built next already sees the
        // changed flag.
        AppTestSupport.waitFor(() -> !UserSessionManager.getInstance().isTutorialSeen());
        return Robolectric.buildActivity(PreHomePatientActivity.class, next).setup();
    }

    private static DialogFragment dialog(PreHomePatientActivity activity, String tag) {
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void assertBackToLogin(PreHomePatientActivity activity) {
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
        // Exact equality: both flags and no others must be set, so the login screen replaces the
        // whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void anExpiredSessionLogsOutOnTheNextScreenShown() {
        ActivityController<PreHomePatientActivity> menu = loggedInPatientMenu();
        // Advances the simulated main-looper clock by six minutes; the test only holds if the
        // session lifetime is shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        menu.pause().resume();
        DialogFragment expired = dialog(menu.get(), "TAG_DIALOG_LOGOUT_SESSION_EXPIRED");
        assertNull(UserSessionManager.getInstance().getCurrentUser());
        expired.dismiss();
        assertBackToLogin(menu.get());
    }

    @Test
    public void comingBackFromTheBackgroundSyncsTheAccountAgain() {
        ActivityController<PreHomePatientActivity> menu = loggedInPatientMenu();
        menu.pause().stop();
        // Overwrites the name locally while the screen is stopped; the wait below passes only if
        // resuming refetches the account, whose stored first name is expected to be Alice.
        UserSessionManager.getInstance().getCurrentUser().setFirstName("Stale");
        menu.restart().start().resume();
        AppTestSupport.waitFor(() -> "Alice".equals(UserSessionManager.getInstance().getCurrentUser().getFirstName()));
    }

    @Test
    public void credentialsChangedElsewhereLogOutWithAnExplanation() {
        ActivityController<PreHomePatientActivity> menu = loggedInPatientMenu();
        menu.pause().stop();
        UserSessionManager.getInstance().getCurrentUser().setP(AppUtils.sha512Hex("Changed99"));
        menu.restart().start().resume();
        DialogFragment changed = dialog(menu.get(), "TAG_DIALOG_LOGOUT_BECAUSE_PASS_OR_MAIL_CHANGE");
        assertNull(UserSessionManager.getInstance().getCurrentUser());
        changed.dismiss();
        assertBackToLogin(menu.get());
    }
}
