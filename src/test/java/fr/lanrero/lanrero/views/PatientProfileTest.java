package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;

/** J13, J16-J23: the patient's profile, opened from the toolbar's profile icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pre-home buttons are hit-tested on their drawn pixels
public class PatientProfileTest {

    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void contactInfoShowsTheProfileAndSavesWhatTheFormAccepts() {
        ProfilePatientActivity profile = openProfile();
        assertEquals("Martin", field(profile, R.id.tilLastName).getText().toString());
        assertEquals("17/05/80", field(profile, R.id.tilBirthDate).getText().toString());
        assertEquals("+33611223344", field(profile, R.id.tilTel).getText().toString());

        field(profile, R.id.tilFirstName).setText("Alicia");
        field(profile, R.id.tilNumberSocialProtection).setText("12345");
        profile.fab.performClick();
        assertEquals(profile.getString(R.string.error_400_21),
                ((TextInputLayout) profile.findViewById(R.id.tilNumberSocialProtection)).getError().toString());

        field(profile, R.id.tilNumberSocialProtection).setText("280057512345678");
        field(profile, R.id.tilNumberOptionalProtection).setText("MUT-42");
        ((Spinner) profile.findViewById(R.id.spinnerDistinguish)).setSelection(2);
        ((Spinner) profile.findViewById(R.id.spinnerBody)).setSelection(1);
        profile.fab.performClick();
        AppTestSupport.waitFor(() -> snackbar(profile) != null);
        assertEquals(profile.getString(R.string.profile_update_success), snackbar(profile));
        assertEquals("Alicia", api.user(EMAIL).get("firstname").getAsString());
        assertEquals("280057512345678", api.user(EMAIL).get("socialnumber").getAsString());
        assertEquals("MUT-42", api.user(EMAIL).get("mutualnumber").getAsString());
        assertFalse(api.user(EMAIL).get("distinguish_id").getAsLong() == 0);
    }

    // ---- steps -----------------------------------------------------------------------------

    /** Logged in, tutorial done, the home screen, then its toolbar's profile icon. */
    private ProfilePatientActivity openProfile() {
        Intent preHome = AppTestSupport.logIn(EMAIL, PASSWORD);
        UserSessionManager.getInstance().disableTutorial();
        AppTestSupport.waitFor(() -> !UserSessionManager.getInstance().isTutorialSeen());
        PreHomePatientActivity menu = start(PreHomePatientActivity.class, preHome);
        tap(menu.findViewById(R.id.btnEmergency));
        HomePatientActivity home = start(HomePatientActivity.class, next(menu));
        home.findViewById(R.id.btnIconProfileToolbar).performClick();
        return start(ProfilePatientActivity.class, next(home));
    }

    private static TextView field(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getEditText();
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A finger on the middle of a view: down, then up. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
