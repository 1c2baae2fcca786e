/*
 * Robolectric tests that drive the patient and pro sign-up screens opened from the login form,
 * check the field errors and dialogs they show, and then check what the ApiStandIn stored and what
 * UserSessionManager holds. Each test gets a fresh ApiStandIn through setUp and tearDown. The
 * forms are filled by the helpers, which click, type and confirm the date picker as a user would.
 * The tests then wait on the screen's asynchronous result before asserting on the server record
 * and the session.
 */
package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.error;
import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J10 and J29: sign-up from the login screen, and the form rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateAccountTest {

    /**
     * Created in setUp and stopped in tearDown, so records stored by one test are not seen by the
     * next.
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

    /** The login form, then the screen its button opens. */
    private Activity openFromLogin(int buttonId) throws Exception {
        // Robolectric does not launch the started activity itself. This helper takes the Intent
        // recorded on the login activity and builds that class with that Intent, running setup to
        // bring it to the resumed state. If the click starts nothing, getNextStartedActivity
        // returns null and the next line fails.
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(buttonId).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The fields both forms share, filled as a user does. */
    private static void fillCommon(Activity form, String email) {
        // A click on a CheckBox toggles it, so calling this twice on one form would uncheck
        // consent again.
        form.findViewById(R.id.radioFemale).performClick();
        type(form, R.id.tilLastName, "Martin");
        type(form, R.id.tilFirstName, "Alice");
        type(form, R.id.tilMail, email);
        type(form, R.id.tilPass, "Secret123");
        type(form, R.id.tilPassConfirm, "Secret123");
        ((Spinner) form.findViewById(R.id.spinnerHowMmb)).setSelection(1);
        form.findViewById(R.id.checkConsent).performClick();
    }

    private static void fillPatientForm(Activity form, String email) {
        fillCommon(form, email);
        ((TextInputLayout) form.findViewById(R.id.tilBirthDate)).getEditText().performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 4 is May: the form shows 17/05/80 and the server
        // gets 1980-05-17.
        picker.getDatePicker().updateDate(1980, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the picker is dismissed lets the chosen date reach the text field before
        // callers read it.
        AppTestSupport.waitFor(() -> !picker.isShowing());
    }

    @Test
    public void patientSignsUpAndGoesOnToPhoneValidation() throws Exception {
        Activity form = openFromLogin(R.id.btnCreateAccountPatient);
        assertTrue(form instanceof CreateAccountPatientActivity);
        fillPatientForm(form, "alice@example.org");
        assertEquals("17/05/80", ((TextInputLayout) form.findViewById(R.id.tilBirthDate)).getEditText().getText().toString());

        // getNextStartedActivity consumes this agreements intent, so the wait below only sees what
        // the create button starts.
        form.findViewById(R.id.txtCgu).performClick();
        assertEquals(AppPreferences.getAgreementsUrl(), shadowOf(form).getNextStartedActivity().getDataString());

        form.findViewById(R.id.btnCreateAccount).performClick();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        AppTestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(PhoneValidationActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());

        // api.user returns the JSON record the ApiStandIn holds for an email, or null when none is
        // stored.
        JsonObject held = api.user("alice@example.org");
        assertEquals("Martin", held.get("lastname").getAsString());
        assertEquals("1980-05-17", held.get("birthdate").getAsString());
        // Comes from the radioFemale click in fillCommon.
        assertEquals("F\u00e9minin", held.get("gender").getAsString());
        assertEquals(String.valueOf(ReferenceDataManager.getInstance().getHowMmbList().get(0).getId()), held.get("how").getAsString());
        // A new account starts unverified, which matches going on to phone validation rather than
        // further in.
        assertFalse(held.get("verified").getAsBoolean());
        assertEquals("alice@example.org", UserSessionManager.getInstance().getCurrentUser().getEmail());
        assertFalse(UserSessionManager.getInstance().getCurrentUser().isVerified());
    }

    @Test
    public void invalidFieldsShowTheValidatorErrorsAndNothingIsSent() throws Exception {
        Activity form = openFromLogin(R.id.btnCreateAccountPatient);
        type(form, R.id.tilLastName, "");
        type(form, R.id.tilFirstName, "Alice");
        type(form, R.id.tilMail, "alice.example.org");
        type(form, R.id.tilPass, "Secret123");
        type(form, R.id.tilPassConfirm, "Secret124");

        form.findViewById(R.id.btnCreateAccount).performClick();
        // The condition is already true, so this gives no time for a reply; the asserts below
        // check that nothing was started at all.
        AppTestSupport.waitFor(() -> true);

        // The empty last name, mail without an at sign and mismatched confirmation each show their
        // own message, while the valid first name shows none.
        assertEquals(form.getString(R.string.error_400_1), error(form, R.id.tilLastName));
        assertNull(error(form, R.id.tilFirstName));
        assertEquals(form.getString(R.string.error_400_7), error(form, R.id.tilMail));
        assertEquals(form.getString(R.string.error_1008), error(form, R.id.tilPassConfirm));
        // Nothing stored under the rejected mail shows no request was sent.
        assertNull(api.user("alice.example.org"));
        assertNull(UserSessionManager.getInstance().getCurrentUser());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /** Names with accents, on the first letter or in the first part of a hyphenated name, pass the form's rules. */
    @Test
    public void accentedNamesPassTheFormAndSignUp() throws Exception {
        Activity form = openFromLogin(R.id.btnCreateAccountPatient);
        // The mail has no at sign, so the first submit is refused on the mail field. The first
        // name is still checked, without anything being sent.
        fillPatientForm(form, "elodie.example.org");
        type(form, R.id.tilFirstName, "Jos\u00e9-Luis");  // accents in the first part of a hyphenated name
        form.findViewById(R.id.btnCreateAccount).performClick();
        assertNull(error(form, R.id.tilFirstName));
        // The same message as for the invalid mail in the invalid-fields test, proving the first
        // submit stopped on the mail alone.
        assertEquals(form.getString(R.string.error_400_7), error(form, R.id.tilMail));

        type(form, R.id.tilFirstName, "\u00c9lodie");  // names that begin with an accented letter
        type(form, R.id.tilLastName, "\u00c9luard");
        type(form, R.id.tilMail, "elodie@example.org");
        form.findViewById(R.id.btnCreateAccount).performClick();
        assertNull(error(form, R.id.tilFirstName));
        assertNull(error(form, R.id.tilLastName));
        // With the mail fixed, the submit now succeeds and starts the next screen, and the stored
        // names keep their accents.
        AppTestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals("\u00c9lodie", api.user("elodie@example.org").get("firstname").getAsString());
        assertEquals("\u00c9luard", api.user("elodie@example.org").get("lastname").getAsString());
    }

    /** A form with a birth date and a second date field: the birth date keeps its own rule, bounds and listener. */
    @Test
    public void aBirthDateBesideAnotherDateFieldKeepsItsOwnPicker() throws Exception {
        FragmentActivity form = (FragmentActivity) openFromLogin(R.id.btnCreateAccountPatient);
        TextInputLayout birth = form.findViewById(R.id.tilBirthDate);
        // This layout is never added to the screen. It gets its own edit text so that it can serve
        // as the second date field.
        TextInputLayout other = new TextInputLayout(form);
        other.addView(new TextInputEditText(form));
        // The two fields get different lower bounds: 120 years back for the birth date, 41 weeks
        // back for the other.
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.YEAR, -120);
        Calendar weeksAgo = Calendar.getInstance();
        weeksAgo.add(Calendar.WEEK_OF_YEAR, -41);
        // Each listener records a label and the year, so the list shows which picker fired.
        List<String> set = new ArrayList<>();
        // FormFields is filled before ProfileFormValidator is built from it.
        ProfileFormValidator.FormFields fields = new ProfileFormValidator.FormFields((EditText) form.findViewById(R.id.editFake), form.getSupportFragmentManager());
        fields.setBirthDate(birth, false, CountryCodes.getMaxDate(), oldest, null, (view, y, m, d) -> set.add("birth " + y));
        fields.setSecondaryDate(other, true, CountryCodes.getMaxDate(), weeksAgo, Calendar.getInstance(), (view, y, m, d) -> set.add("other " + y));
        ProfileFormValidator validator = new ProfileFormValidator(form, fields);

        assertFalse(validator.validate());  // the birth date stays required, the other optional
        assertEquals(form.getString(R.string.error_400_1), error(form, R.id.tilBirthDate));
        // Opening the picker from the birth field only must call the birth listener alone.
        birth.getEditText().performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1980, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> !picker.isShowing());
        // Exactly one entry with year 1980 means the birth listener got the chosen date and the
        // other listener never ran.
        assertEquals("[birth 1980]", set.toString());
    }

    @Test
    public void anEmailTheServerHoldsShowsItsError() throws Exception {
        // The email is already held before the form is sent, so the server refuses it.
        AppTestSupport.registerVerifiedPatient(api, "alice@example.org", "Secret123");
        Activity form = openFromLogin(R.id.btnCreateAccountPatient);
        fillPatientForm(form, "alice@example.org");

        form.findViewById(R.id.btnCreateAccount).performClick();
        // This error appears as a snackbar rather than on a field, so the test waits for the
        // snackbar text view to exist.
        AppTestSupport.waitFor(() -> form.findViewById(android.support.design.R.id.snackbar_text) != null);

        assertEquals(form.getString(R.string.error_400_8),
                ((TextView) form.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The form neither moves on nor closes, so the user can change the mail.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    @Test
    public void proWithUncheckedCodesConfirmsThenTheAccountIsForcedAndTheCodesReported() throws Exception {
        Activity form = openFromLogin(R.id.btnCreateAccountPro);
        assertTrue(form instanceof CreateAccountProActivity);
        // The pro form shares the common fields but has no birth date to pick; it adds a phone, an
        // address and an ADELI code instead.
        fillCommon(form, "paul@example.org");
        type(form, R.id.tilTelPro, "+33145678910");
        type(form, R.id.tilAddress, "1 rue de la Paix, Paris");
        type(form, R.id.tilCodeAdeli, "12345678");

        // Eight digits: the stand-in cannot validate the ADELI number (-24) and the screen asks.
        form.findViewById(R.id.btnCreateAccount).performClick();
        // Waiting for an AlertDialog that is showing ensures the dialog read next is this
        // confirmation.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.alert_msg_pro_codes_unchecked),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Until the user confirms, no account is stored.
        assertNull(api.user("paul@example.org"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(PhoneValidationActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        JsonObject held = api.user("paul@example.org");
        assertEquals("12345678", held.get("adeli").getAsString());
        assertEquals("+33145678910", held.get("pro_phone").getAsString());
        assertEquals("1 rue de la Paix, Paris", held.get("address").getAsString());
        assertFalse(held.get("verified").getAsBoolean());
        // The ApiStandIn log records that the ADELI number still needs checking.
        assertTrue(api.log().stream().anyMatch(line -> line.contains("pro codes to check: adeli=12345678")));
        // After a pro sign-up the session holds a Pro rather than a plain user.
        assertTrue(UserSessionManager.getInstance().getCurrentUser() instanceof Pro);
    }
}
