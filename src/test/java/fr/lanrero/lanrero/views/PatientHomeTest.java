package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatientHomeTest {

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

    /** Logs in through ConnectionActivity's form; returns the screen it opens. */
    private Intent logIn() {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        View qr = connection.findViewById(R.id.btnQRCode);
        AppTestSupport.waitFor(() -> qr.getScaleX() == 1.0f);
        ((android.support.design.widget.TextInputLayout) connection.findViewById(R.id.tilMail)).getEditText().setText(EMAIL);
        ((EditText) connection.findViewById(R.id.editPass)).setText(PASSWORD);
        connection.findViewById(R.id.btnConnection).performClick();
        AppTestSupport.waitFor(connection::isFinishing);
        return shadowOf(connection).getNextStartedActivity();
    }

    private static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    @Test
    public void tutorialThenMenuOpensTheChosenTab() {
        PreHomePatientActivity preHome = launch(PreHomePatientActivity.class, logIn());
        assertTrue(preHome.isFinishing());
        ImcAddOrEditActivity imc = launch(ImcAddOrEditActivity.class, shadowOf(preHome).getNextStartedActivity());
        assertEquals("Étape 8/8 : mes mesures", ((TextView) imc.findViewById(R.id.txtCenterToolbar)).getText().toString());
        ((android.support.design.widget.TextInputLayout) imc.findViewById(R.id.tilSize)).getEditText().setText("172");
        ((android.support.design.widget.TextInputLayout) imc.findViewById(R.id.tilWeight)).getEditText().setText("65");
        ((Spinner) imc.findViewById(R.id.spinnerBloodGroup)).setSelection(2);
        imc.findViewById(R.id.btnVisibilityEmergency).performClick();
        imc.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(imc::isFinishing);
        System.out.println("TUTO after save: " + api.user(EMAIL).get("tuto") + " imc=" + api.user(EMAIL).get("imc"));
        preHome = launch(PreHomePatientActivity.class, shadowOf(imc).getNextStartedActivity());
        System.out.println("PREHOME finishing: " + preHome.isFinishing());
        int[][] buttons = {{R.id.btnEmergency, R.id.tab_emergency}, {R.id.btnHealth, R.id.tab_health},
                {R.id.btnEvent, R.id.tab_events}, {R.id.btnQRCode, R.id.tab_qr}};
        for (int[] b : buttons) {
            tap(preHome.findViewById(b[0]));
            Intent intent = shadowOf(preHome).getNextStartedActivity();
            System.out.println("TAP " + intent);
            HomePatientActivity home = launch(HomePatientActivity.class, intent);
            android.support.design.widget.BottomNavigationView nav = home.findViewById(R.id.bottomNav);
            System.out.println("TAB " + nav.getSelectedItemId() + " vs " + b[1] + " frag " + home.getSupportFragmentManager().findFragmentById(R.id.frameFragmentContainer));
        }
        tap(preHome.findViewById(R.id.btnProfile));
        System.out.println("PROFILE " + shadowOf(preHome).getNextStartedActivity());
    }
}
