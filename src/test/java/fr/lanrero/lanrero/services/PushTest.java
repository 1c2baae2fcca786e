/*
 * Drives the push services through Robolectric against the ApiStandIn server. Before each test, a
 * patient account is registered and phone-verified under a fixed ANDROID_ID. A message is
 * delivered by starting MyFirebaseMessagingService with its data pairs as intent extras. The tests
 * then follow what the app does in response: the token it sends at the next login, the
 * notification it posts and where a tap on it leads, and the logout a push forces on the next
 * screen start.
 */
package fr.lanrero.lanrero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.google.firebase.iid.FirebaseInstanceId;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.views.ConnectionActivity;
import fr.lanrero.lanrero.views.PreHomePatientActivity;
import fr.lanrero.lanrero.views.ProfilePatientActivity;

/** J73, J74, J8b: the push service's token and messages, delivered to the app's services as Firebase does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {

    private static final String EMAIL = "carla@example.org";
    private static final String PASSWORD = "Secret56";
    /**
     * This is written to ANDROID_ID in setUp. The server keys each user's push tokens by this
     * device id, and the first test reads them back under it.
     */
    private static final String DEVICE = "a1b2c3d4e5f60718";

    private ApiStandIn api;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        // Set before registering, so the entry the server records for this device is keyed by
        // DEVICE; the first test finds it there with an empty token.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Pairs go key, value, key, value; an odd count throws on the last key. startCommand(0, 1)
     * hands the intent to the freshly created service with start id 1.
     */
    private void push(String... pairs) {
        Intent message = new Intent(app, MyFirebaseMessagingService.class);
        for (int i = 0; i < pairs.length; i += 2) message.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** Logs in from the launcher as a patient past the tutorial and opens the menu the login leads to. */
    private ActivityController<PreHomePatientActivity> loggedInPatientMenu() {
        Intent next = AppTestSupport.logIn(EMAIL, PASSWORD);
        UserSessionManager.getInstance().disableTutorial();
        AppTestSupport.waitFor(() -> !UserSessionManager.getInstance().isTutorialSeen());
        // Returns the controller rather than the activity, so a test can take the menu through
        // pause, stop and restart.
        return Robolectric.buildActivity(PreHomePatientActivity.class, next).setup();
    }

    @Test
    public void aNewTokenIsSentWithTheNextLoginAndKeptForTheDevice() {
        assertEquals("", api.pushTokens(EMAIL).get(DEVICE));
        // Starting the instance-id service runs it once. The test then expects the login that
        // follows to carry the resulting token to the server under this device.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        AppTestSupport.logIn(EMAIL, PASSWORD);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), api.pushTokens(EMAIL).get(DEVICE));
    }

    @Test
    public void anActivityPushIsNotifiedAndItsTapLeadsToTheProfileActivityPage() {
        loggedInPatientMenu();
        push("notif", "activity", "title", "Consultation", "body", "Dr Durand a consulté votre dossier");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0. The channel must exist as well, not only be
        // named by the notification.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("PUSH_NOTIF_CHANNEL_PUBLIC_ACTIVITY", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("PUSH_NOTIF_CHANNEL_PUBLIC_ACTIVITY"));
        assertEquals("Consultation", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dr Durand a consulté votre dossier", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent is a PendingIntent whose saved intent reopens ConnectionActivity.
        // With the session still open, that screen forwards straight to the patient menu.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConnectionActivity.class.getName(), tap.getComponent().getClassName());
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, tap).setup().get();
        AppTestSupport.waitFor(() -> shadowOf(connection).peekNextStartedActivity() != null);
        Intent menuIntent = shadowOf(connection).getNextStartedActivity();
        assertEquals(PreHomePatientActivity.class.getName(), menuIntent.getComponent().getClassName());

        // The menu started with the push's intent at once starts the profile. The profile opens on
        // its activity page, and the ViewPager sits at that enum's ordinal.
        PreHomePatientActivity menu = Robolectric.buildActivity(PreHomePatientActivity.class, menuIntent).setup().get();
        Intent profile = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProfilePatientActivity.class.getName(), profile.getComponent().getClassName());
        ProfilePatientActivity page = Robolectric.buildActivity(ProfilePatientActivity.class, profile).setup().get();
        assertEquals(CountryCodes.ProfileMenuItem.ACTIVITY, page.getSelectedMenuItem());
        assertEquals(CountryCodes.ProfileMenuItem.ACTIVITY.ordinal(), ((ViewPager) page.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aLogoutPushLogsOutOnTheNextScreenStartWithItsDialog() {
        ActivityController<PreHomePatientActivity> menu = loggedInPatientMenu();
        // The menu is stopped first, so the push arrives while no screen is in front; the logout
        // is expected to surface only when the menu starts again.
        menu.pause().stop();
        push("notif", "logout");
        menu.restart().start().resume();
        // The user is already cleared while the dialog is still showing, before any tap on it.
        AppTestSupport.waitFor(() -> menu.get().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LOGOUT_FROM_OTHER_DEVICES") != null);
        assertNull(UserSessionManager.getInstance().getCurrentUser());
        ((DialogFragment) menu.get().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_LOGOUT_FROM_OTHER_DEVICES")).dismiss();
        // Dismissing the dialog sends the user back to login with FLAG_ACTIVITY_CLEAR_TASK, so no
        // screen of the old session stays in the back stack.
        AppTestSupport.waitFor(() -> shadowOf(menu.get()).peekNextStartedActivity() != null);
        Intent back = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
