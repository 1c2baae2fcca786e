/*
 * Drives a bystander's emergency access through the app's screens under Robolectric, against an
 * ApiStandIn that is started fresh for each test with one verified patient and one contact. The
 * flow opens the patient's public view by typing the patient code on the QR screen. From there the
 * requester fills in the emergency card, and the API logs an SMS code for the requester's phone.
 * Typing that code on PhoneValidationActivity opens the emergency view. The static steps
 * publicView and emergencyView are also called from EmergencyProfileTest, and sms reads the latest
 * code back from the API log so a test can type it.
 */
package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.error;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.text;
import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;

/** J60-J62: a bystander's emergency access by SMS code, from the public view of a patient looked up on the QR screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmergencyAccessTest {

    /**
     * The account that setUp registers; publicView looks the patient up by this account's
     * code_patient.
     */
    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";
    /**
     * The requester's phone typed by send; sms matches log lines on it, and the recorded activity
     * must carry it.
     */
    private static final String PHONE = "+33698765432";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        // A new API per test: a verified patient with a single contact, whose number is the one
        // the call test expects to be dialled.
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        api.addContact(EMAIL, "Paul", "Martin", "+33611111111");
    }

    @After
    public void tearDown() {
        // Paired with the new API in setUp, each test starts from only the state setUp builds.
        api.stop();
    }

    @Test
    public void fromThePublicViewTheRequestSendsTheRequesterAndTheCodeComesBySms() {
        ConsultationActivity view = publicView(api);
        RequestEmergencyInfoActivity request = emergencyCard(view);
        // the device gives no fix here: the screen keeps looking while the request can go without it
        assertEquals(request.getString(R.string.emergency_location_pending), text(request, R.id.txtLocation));

        // Sending the empty form is refused field by field, and no SMS for PHONE has been logged
        // yet, so sms returns null.
        request.findViewById(R.id.btnSendEmergencyInfo).performClick();
        assertEquals(request.getString(R.string.error_400_1), error(request, R.id.tilLastName));
        assertEquals(request.getString(R.string.error_400_12), error(request, R.id.tilTel));
        assertNull(sms(api));

        // After a valid send the next screen is the code screen marked as coming from emergency,
        // the pending flag in AppPreferences is set, and an SMS line is now in the log.
        Intent next = send(request);
        assertEquals(PhoneValidationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_COMES_FROM_EMERGENCY", false));
        assertTrue(AppPreferences.isEmergencyProcessPending());
        assertNotNull(sms(api));
    }

    @Test
    public void theSmsCodeOpensTheEmergencyViewOnceAndAWrongOneShowsTheServerError() {
        // The code screen is built from the intent send returned; the wait for the fab's scaleX to
        // reach 1 comes before any click on it.
        PhoneValidationActivity code = Robolectric.buildActivity(PhoneValidationActivity.class, send(emergencyCard(publicView(api)))).setup().get();
        AppTestSupport.waitFor(() -> code.findViewById(R.id.fab).getScaleX() == 1f);

        // The wrong code is whichever of two fixed values differs from the logged one, so it is
        // wrong even when the logged code equals one of them; the server answers with error_400_20
        // in a snackbar.
        type(code, R.id.tilSmsCode, sms(api).equals("000000") ? "111111" : "000000");
        code.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> code.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(code.getString(R.string.error_400_20), text(code, android.support.design.R.id.snackbar_text));

        // The logged code is accepted: the next intent asks for the EMERGENCY visibility, and the
        // pending flag is cleared.
        type(code, R.id.tilSmsCode, sms(api));
        code.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        Intent next = shadowOf(code).getNextStartedActivity();
        assertEquals(eVisibility.EMERGENCY.ordinal(), next.getIntExtra("EXTRA_EVISIBILITY", -1));
        assertFalse(AppPreferences.isEmergencyProcessPending());
        ConsultationActivity emergency = start(ConsultationActivity.class, next);
        assertEquals("Alice Martin", text(emergency, R.id.txtCenterToolbar));
        // The server stores the access as the user's last activity, with visibility 2 and the last
        // name and phone typed in send.
        JsonArray activities = api.user(EMAIL).getAsJsonArray("activities");
        JsonObject last = activities.get(activities.size() - 1).getAsJsonObject();
        assertEquals(2, last.get("visibility").getAsLong());  // emergency
        assertEquals("Dupont", last.get("lastname").getAsString());
        assertEquals(PHONE, last.get("phone").getAsString());

        // the code works once
        PhoneValidationActivity again = Robolectric.buildActivity(PhoneValidationActivity.class,
                new Intent(emergency, PhoneValidationActivity.class).putExtra("EXTRA_COMES_FROM_EMERGENCY", true)).setup().get();
        // A fresh code screen marked as coming from emergency gets the already used code and shows
        // the same error as for a wrong one.
        type(again, R.id.tilSmsCode, sms(api));
        again.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> again.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(again.getString(R.string.error_400_20), text(again, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void aPendingRequestResumesAfterALoginAndTheHomeButtonAbandonsIt() {
        // The request is sent without logging in, which leaves the pending flag set; logIn returns
        // the intent the login opened, and that intent must lead to the code screen.
        send(emergencyCard(publicView(api)));
        Intent next = AppTestSupport.logIn(EMAIL, PASSWORD);
        assertEquals(PhoneValidationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_COMES_FROM_EMERGENCY", false));

        PhoneValidationActivity code = Robolectric.buildActivity(PhoneValidationActivity.class, next).setup().get();
        code.findViewById(R.id.btnHome).performClick();
        assertFalse(AppPreferences.isEmergencyProcessPending());
        assertEquals(PreHomePatientActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAContactAsksThenDialsInThePublicAndTheEmergencyView() {
        // Both halves dial the contact added in setUp, and each dial needs the
        // TAG_DIALOG_LAUNCH_CALL dialog confirmed first.
        ConsultationActivity view = publicView(api);
        // public view: asked, then dialled
        tapFirstContact(view);
        confirm(view, "TAG_DIALOG_LAUNCH_CALL");
        assertEquals("tel:+33611111111", dialled(view));

        ConsultationActivity emergency = emergencyView(api, view);
        // emergency view: the requester's address would come first; without a fix there is none to read out
        assertNull(EmergencyManager.getInstance().getEmergencyInfo().getAddress());
        tapFirstContact(emergency);
        confirm(emergency, "TAG_DIALOG_LAUNCH_CALL");
        assertEquals("tel:+33611111111", dialled(emergency));
    }

    // ---- steps -----------------------------------------------------------------------------

    /** The QR screen from the login screen, the patient's number typed: his public view. */
    static ConsultationActivity publicView(ApiStandIn api) {
        // Starts from the login form; started(qr, ConsultationActivity.class) drops any other
        // intents the QR screen queued before the consultation one.
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, shadowOf(login).getNextStartedActivity());
        type(qr, R.id.tilCodePatient, api.user(EMAIL).get("code_patient").getAsString());
        qr.findViewById(R.id.fab).performClick();
        return start(ConsultationActivity.class, started(qr, ConsultationActivity.class));
    }

    private static RequestEmergencyInfoActivity emergencyCard(ConsultationActivity view) {
        // The emergency card is whatever activity the view started next after its button was
        // pressed.
        view.findViewById(R.id.btnEmergencyCard).performClick();
        return start(RequestEmergencyInfoActivity.class, shadowOf(view).getNextStartedActivity());
    }

    /** From the public view: the emergency card asked for, the SMS code typed; the emergency view it opens. */
    static ConsultationActivity emergencyView(ApiStandIn api, ConsultationActivity view) {
        // The code logged for PHONE is typed, and the wait ends once the code screen has queued
        // its next activity, the emergency ConsultationActivity.
        PhoneValidationActivity code = Robolectric.buildActivity(PhoneValidationActivity.class, send(emergencyCard(view))).setup().get();
        type(code, R.id.tilSmsCode, sms(api));
        code.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        return start(ConsultationActivity.class, shadowOf(code).getNextStartedActivity());
    }

    /** Fills in who asks and sends; returns the screen the reply opens. */
    private static Intent send(RequestEmergencyInfoActivity request) {
        // The same requester every time; the stored activity's last name and phone are checked
        // against these values.
        type(request, R.id.tilLastName, "Dupont");
        type(request, R.id.tilFirstName, "Jean");
        type(request, R.id.tilTel, PHONE);
        request.findViewById(R.id.btnSendEmergencyInfo).performClick();
        // The reply arrives asynchronously: peek polls without consuming, and get then takes the
        // queued intent.
        AppTestSupport.waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        return shadowOf(request).getNextStartedActivity();
    }

    /** The last emergency code the stand-in "sent" to the requester's phone, or null. */
    private static String sms(ApiStandIn api) {
        // The whole log is scanned, so a later matching line overrides an earlier one; the code is
        // the text after the last space, and null stays when no line matches.
        String code = null;
        for (String line : api.log()) {
            if (line.startsWith("SMS to " + PHONE + " for emergency access")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    private static void tapFirstContact(ConsultationActivity view) {
        RecyclerView contacts = (RecyclerView) view.findViewById(R.id.recycler);
        // Clicks only once the recycler has laid out at least one row.
        AppTestSupport.waitFor(() -> contacts.getChildCount() > 0);
        contacts.getChildAt(0).performClick();
    }

    /** Presses the positive button of the dialog with this tag, as shown over the view. */
    private static void confirm(ConsultationActivity view, String tag) {
        // The dialog fragment is added asynchronously, so the lookup waits for its tag before
        // reading the AlertDialog's positive button.
        AppTestSupport.waitFor(() -> view.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String dialled(Activity activity) {
        // With no type the very next started intent is taken, whatever it is, and it must be an
        // ACTION_DIAL whose data string is the tel: URI.
        Intent dial = started(activity, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }

    /** The next screen the activity started, skipping system ones (permission dialogs) when a type is given. */
    private static Intent started(Activity activity, Class<?> type) {
        // The one-slot array lets the lambda keep the match across waitFor's repeated calls. Each
        // call drains queued intents until one fits, and intents polled before the match are
        // dropped from the queue; with type null the first one fits.
        Intent[] found = new Intent[1];
        AppTestSupport.waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (type == null || (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
