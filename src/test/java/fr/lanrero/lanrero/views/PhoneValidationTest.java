package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;

/** J12: an unverified user validates a phone number with the code the server sends by SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneValidationTest {

    private static final String EMAIL = "alice@example.org";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
    }

    @After
    public void tearDown() {
        // Stopped after every test so that the next setUp can start a fresh one.
        api.stop();
    }

    /** The same number in the validator's field and in the international phone input. */
    private static void typeNumber(PhoneValidationActivity screen, String number) {
        ((TextInputLayout) screen.findViewById(R.id.tilTel)).getEditText().setText(number);
        ((EditText) ((ViewGroup) screen.findViewById(R.id.my_phone_input)).getChildAt(0)).setText(number);
    }

    @Test
    public void unverifiedUserLogsInThenValidatesThePhoneBySmsCode() {
        // An account signed up earlier on this device, phone never validated.
        AtomicBoolean created = new AtomicBoolean();
        // Sign-up is asynchronous and its onError does nothing, so a failed registration never
        // sets the flag; only the waitFor below notices it.
        UserSessionManager.getInstance().registerPatient(EMAIL, "Secret123", "Martin", "Alice", "1980-05-17",
                "F\u00e9minin", null, null, new UserSessionManager.PatientRegisterCallback() {
                    @Override public void onSuccess() { created.set(true); }
                    @Override public void onError(ErrorCode error) { }
                });
        AppTestSupport.waitFor(created::get);
        // Logging out here means the login below goes through the full launcher path instead of
        // reusing the session the sign-up left.
        UserSessionManager.getInstance().logout(false);

        Intent intent = AppTestSupport.logIn(EMAIL, "Secret123");
        // Routing rule: an account whose phone was never validated is sent to this screen rather
        // than to a home.
        assertEquals(PhoneValidationActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the views exist before anything is typed into
        // them.
        PhoneValidationActivity screen = Robolectric.buildActivity(PhoneValidationActivity.class, intent).setup().get();

        // Not in international form: refused before anything is sent.
        typeNumber(screen, "0612345678");
        // A number without an international prefix must be refused with the error_400_12 string.
        screen.findViewById(R.id.btnSendTel).performClick();
        // The condition holds at once, so the call only gives queued work its turn before the
        // error is read.
        AppTestSupport.waitFor(() -> true);
        assertEquals(screen.getString(R.string.error_400_12), ((TextInputLayout) screen.findViewById(R.id.tilTel)).getError().toString());
        assertNull(AppTestSupport.smsCode(api, EMAIL));
        // The phone input no longer a number while the form's field is: refused too.
        typeNumber(screen, "+33612345678");
        ((EditText) ((ViewGroup) screen.findViewById(R.id.my_phone_input)).getChildAt(0)).setText("+3361234");
        screen.findViewById(R.id.btnSendTel).performClick();
        AppTestSupport.waitFor(() -> true);
        assertEquals(screen.getString(R.string.error_400_12), ((TextInputLayout) screen.findViewById(R.id.tilTel)).getError().toString());
        // The loading overlay stays hidden, so no request was started.
        assertEquals(View.GONE, screen.findViewById(R.id.frameLoading).getVisibility());
        assertNull(AppTestSupport.smsCode(api, EMAIL));

        typeNumber(screen, "+33612345678");
        screen.findViewById(R.id.btnSendTel).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.smsCode(api, EMAIL) != null
                && screen.findViewById(R.id.frameLoading).getVisibility() == View.GONE);  // the app has the reply
        String code = AppTestSupport.smsCode(api, EMAIL);

        // A wrong code: the server's error, and the screen stays.
        ((TextInputLayout) screen.findViewById(R.id.tilSmsCode)).getEditText().setText(code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.fab).performClick();
        // The server's error arrives as a snackbar, so the test waits for its text view before
        // reading it.
        AppTestSupport.waitFor(() -> screen.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(screen.getString(R.string.error_400_20),
                ((TextView) screen.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The screen is not finishing, so it stays open for another attempt.
        assertFalse(screen.isFinishing());

        // The code from the SMS: the phone is validated, the user logged in and sent home.
        ((TextInputLayout) screen.findViewById(R.id.tilSmsCode)).getEditText().setText(code);
        screen.findViewById(R.id.fab).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(PreHomePatientActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(api.user(EMAIL).get("verified").getAsBoolean());
        assertEquals("+33612345678", api.user(EMAIL).get("phone").getAsString());
        assertTrue(UserSessionManager.getInstance().getCurrentUser().isVerified());
    }
}
