package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.loggedIn;
import static fr.lanrero.lanrero.AppTestSupport.next;
import static fr.lanrero.lanrero.AppTestSupport.snackbar;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

/** J13, J16-J23: the patient's profile, opened from the toolbar's profile icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pre-home buttons are hit-tested on their drawn pixels
public class PatientProfileTest {

    /**
     * Credentials of the patient registered before each test; the mail and password test replaces
     * both, so its later login uses the new pair.
     */
    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";

    /**
     * Created in setUp and stopped in tearDown, so each test starts from a single freshly
     * registered patient.
     */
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
        // The fields come from the registered patient, with the birth date shown with a two-digit
        // year.
        ProfilePatientActivity profile = openProfile();
        assertEquals("Martin", field(profile, R.id.tilLastName).getText().toString());
        assertEquals("17/05/80", field(profile, R.id.tilBirthDate).getText().toString());
        assertEquals("+33611223344", field(profile, R.id.tilTel).getText().toString());

        field(profile, R.id.tilFirstName).setText("Alicia");
        field(profile, R.id.tilNumberSocialProtection).setText("12345");
        // A five-digit social number is refused, and the refusal shows as the social-number error
        // on its own field.
        profile.fab.performClick();
        assertEquals(profile.getString(R.string.error_social_number),
                ((TextInputLayout) profile.findViewById(R.id.tilNumberSocialProtection)).getError().toString());

        // A fifteen-digit social number passes, and the two spinners below are moved off their
        // first rows so their ids are sent too.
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
        // The distinguish spinner's selection reaches the server as a non-zero id.
        assertFalse(api.user(EMAIL).get("distinguish_id").getAsLong() == 0);

        // Each tab is selected by its enum ordinal, and the wait lets the screen report that page
        // as the selected menu item.
        TabLayout tabs = profile.findViewById(R.id.tabLayout);  // the other pages open
        for (CountryCodes.ProfileMenuItem page : CountryCodes.ProfileMenuItem.values()) {
            tabs.getTabAt(page.ordinal()).select();
            AppTestSupport.waitFor(() -> profile.getSelectedMenuItem() == page);
        }
    }

    @Test
    public void aSaveAnsweredAfterTheProfileWasLeftIsKeptOnTheServer() {
        // The controller is kept so the screen can be destroyed while its save is still in flight.
        ActivityController<ProfilePatientActivity> screen = profileScreen();
        field(screen.get(), R.id.tilFirstName).setText("Alicia");
        field(screen.get(), R.id.tilNumberSocialProtection).setText("280057512345678");
        screen.get().fab.performClick();
        screen.pause().stop().destroy();  // the user leaves before the reply

        // Both the session user and the server get the new first name, even though no screen is
        // left to receive the reply.
        AppTestSupport.waitFor(() -> "Alicia".equals(UserSessionManager.getInstance().getCurrentUser().getFirstName()));
        assertEquals("Alicia", api.user(EMAIL).get("firstname").getAsString());
    }

    @Test
    public void doctorIsAddedThenCalledThenRemoved() {
        ProfilePatientActivity profile = openProfile();
        RecyclerView doctors = profile.findViewById(R.id.recyclerDoctor);
        profile.findViewById(R.id.btnAddDoctor).performClick();
        AlertDialog form = dialog();
        field(form, R.id.tilLastName).setText("House");
        field(form, R.id.tilFirstName).setText("Greg");
        field(form, R.id.tilTel).setText("+33145000000");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog stays open when no medical contact type is chosen; selecting the second row
        // then makes it submit.
        assertTrue(form.isShowing());  // no contact type chosen: refused
        ((Spinner) form.findViewById(R.id.spinnerMedicalContact)).setSelection(1);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> doctors.getChildCount() == 1);
        assertEquals(profile.getString(R.string.add_doctor_success), snackbar(profile));
        // The row shows the last name, then the first name.
        assertEquals("House Greg", ((TextView) doctors.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("House", api.user(EMAIL).getAsJsonArray("doctor").get(0).getAsJsonObject().get("lastname").getAsString());

        // Tapping the card asks before calling; confirming launches a dial intent with the number
        // typed into the form.
        doctors.getChildAt(0).findViewById(R.id.cardView).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent dial = next(profile);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33145000000", dial.getData().toString());

        // The delete button swipes the row open to reveal its own delete action, which is tapped
        // once the row reports it is open.
        profile.findViewById(R.id.btnDeleteDoctor).performClick();
        AppTestSupport.waitFor(() -> ((SwipeRevealLayout) doctors.getChildAt(0)).isOpened());
        doctors.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> doctors.getChildCount() == 0);
        AppTestSupport.waitFor(() -> profile.getString(R.string.delete_doctor_success).equals(snackbar(profile)));
        assertEquals(0, api.user(EMAIL).getAsJsonArray("doctor").size());
    }

    @Test
    public void mailAndPasswordChangeAfterTheCurrentPasswordAndServeTheNextLogin() {
        ProfilePatientActivity profile = openProfile();
        field(profile, R.id.tilMail).performClick();
        AlertDialog mail = dialog();
        // A wrong current password and an unchanged address are reported in one submission, each
        // on its own field; String.valueOf keeps a null error from throwing.
        field(mail, R.id.tilCurrentPass).setText("Wrong123!");
        field(mail, R.id.tilNewMail).setText(EMAIL);  // the current address
        mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(profile.getString(R.string.error_1009),
                ((TextInputLayout) mail.findViewById(R.id.tilCurrentPass)).getError().toString());
        assertEquals(profile.getString(R.string.error_1013),
                String.valueOf(((TextInputLayout) mail.findViewById(R.id.tilNewMail)).getError()));
        field(mail, R.id.tilCurrentPass).setText(PASSWORD);
        field(mail, R.id.tilNewMail).setText("alice.martin@example.org");
        mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The session user's address changes only after the server accepts the new one.
        AppTestSupport.waitFor(() -> "alice.martin@example.org".equals(UserSessionManager.getInstance().getCurrentUser().getEmail()));
        assertEquals("alice.martin@example.org", field(profile, R.id.tilMail).getText().toString());

        field(profile, R.id.tilPass).performClick();
        AlertDialog pass = dialog();
        field(pass, R.id.tilCurrentPass).setText(PASSWORD);
        field(pass, R.id.tilNewPass).setText("Changed456!");
        field(pass, R.id.tilNewPassValidation).setText("Changed456!");
        pass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String hash = AppUtils.sha512Hex("Changed456!");
        AppTestSupport.waitFor(() -> hash.equals(UserSessionManager.getInstance().getCurrentUser().getP()));
        assertEquals(profile.getString(R.string.profile_update_success), snackbar(profile));
        assertEquals(hash, api.user("alice.martin@example.org").get("password").getAsString());

        // A fresh login with the new address and password must reach the pre-home menu, proving
        // both changes hold on the server.
        UserSessionManager.getInstance().logout(false);
        Intent next = AppTestSupport.logIn("alice.martin@example.org", "Changed456!");
        assertEquals(PreHomePatientActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void qrImageOpensTheCardWithTheNumberAndShares() {
        ProfilePatientActivity profile = openProfile();
        profile.findViewById(R.id.imgQRCode).performClick();
        ProfilePatientQRActivity card = start(ProfilePatientQRActivity.class, next(profile));
        // The card shows the patient's code through the code_patient_number string, plus a QR
        // image.
        int code = ((fr.lanrero.lanrero.models.Patient) UserSessionManager.getInstance().getCurrentUser()).getCodePatient();
        assertEquals(card.getString(R.string.code_patient_number, code),
                ((TextView) card.findViewById(R.id.txtCodePatient)).getText().toString());
        assertTrue(((ImageView) card.findViewById(R.id.imgQRCode)).getDrawable() != null);
        card.findViewById(R.id.btnShare).performClick();
        Intent share = next(card);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(api.user(EMAIL).get("url").getAsString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickedPhotoIsUploadedShownInTheToolbarAndItsVisibilitySaved() throws Exception {
        ProfilePatientActivity profile = openProfile();
        // A 200 by 200 PNG written to the cache directory is the photo the picker returns below.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Camera permission is granted before the photo tap, whose launched intent must be a
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.imgProfil).performClick();
        Intent picker = next(profile);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The picker's result is delivered by hand, carrying the file's URI.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View visibility = profile.findViewById(R.id.radioGroupVisibility);
        // The upload counts as done once the visibility choice appears and the toolbar icon
        // becomes a bitmap.
        AppTestSupport.waitFor(() -> visibility.getVisibility() == View.VISIBLE);
        ImageView icon = profile.findViewById(R.id.btnIconProfileToolbar);
        AppTestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertTrue(((RadioButton) profile.findViewById(R.id.radioVisibilityPrivate)).isChecked());
        JsonObject stored = api.user(EMAIL).getAsJsonObject("profile_picture");
        assertEquals(3, stored.get("visibility").getAsLong());

        profile.findViewById(R.id.radioVisibilityPublic).performClick();
        field(profile, R.id.tilNumberSocialProtection).setText("280057512345678");  // the form requires it
        profile.fab.performClick();
        AppTestSupport.waitFor(() -> snackbar(profile) != null);
        assertEquals(1, api.user(EMAIL).getAsJsonObject("profile_picture").get("visibility").getAsLong());
    }

    @Test
    public void phoneFieldValidatesTheNewNumberBySmsAndShowsIt() {
        ProfilePatientActivity profile = openProfile();
        // Tapping the phone field opens phone validation, flagged as coming from the profile.
        field(profile, R.id.tilTel).performClick();
        Intent validation = next(profile);
        assertTrue(validation.getBooleanExtra("EXTRA_COMES_FROM_PROFILE", false));
        PhoneValidationActivity screen = start(PhoneValidationActivity.class, validation);
        // The number is typed into both the text input layout and the first child of the phone
        // input widget.
        field(screen, R.id.tilTel).setText("+33699887766");
        ((EditText) ((ViewGroup) screen.findViewById(R.id.my_phone_input)).getChildAt(0)).setText("+33699887766");
        screen.findViewById(R.id.btnSendTel).performClick();
        AppTestSupport.waitFor(() -> api.log().stream().anyMatch(l -> l.startsWith("SMS to +33699887766"))
                && screen.findViewById(R.id.frameLoading).getVisibility() == View.GONE);
        field(screen, R.id.tilSmsCode).setText(AppTestSupport.smsCode(api, EMAIL));
        screen.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(profile).receiveResult(validation, Activity.RESULT_OK, new Intent());
        assertEquals("+33699887766", field(profile, R.id.tilTel).getText().toString());
        assertEquals("+33699887766", api.user(EMAIL).get("phone").getAsString());
    }

    /**
     * The profile saved with a photo the app stores no row for (its visibility as the reference
     * missing): the changes, the photo's visibility with them, are sent and saved.
     */
    @Test
    public void profileSavedWithAPhotoTheAppStoresNoRowForIsSaved() {
        // Only the session is set up here; no screen is opened.
        loggedIn(EMAIL, PASSWORD);
        Patient patient = (Patient) UserSessionManager.getInstance().getCurrentUser();
        Gson gson = new Gson();
        // The Gson round trip builds a separate Patient, so editing it leaves the session's object
        // unchanged.
        Patient edited = gson.fromJson(gson.toJson(patient), Patient.class);
        edited.setFirstName("Alicia");
        ProfilePhoto photo = new ProfilePhoto(0, null, 0, "me.png",
                ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PUBLIC), patient.getId(), false);
        // Holds "ok" or the error code, so a failure shows up in the assertion rather than as an
        // endless wait.
        AtomicReference<Object> done = new AtomicReference<>();
        UserSessionManager.getInstance().updatePatient(edited, photo, null, new UserSessionManager.PatientUpdateCallback() {
            @Override public void onPatientUpdated() { done.set("ok"); }
            @Override public void onPatientUpdateError(ErrorCode error) { done.set(error); }
        });
        AppTestSupport.waitFor(() -> done.get() != null);
        assertEquals("ok", done.get());
        assertEquals("Alicia", api.user(EMAIL).get("firstname").getAsString());
    }

    // ---- steps -----------------------------------------------------------------------------

    /** Logged in, tutorial done, the home screen, then its toolbar's profile icon. */
    private ProfilePatientActivity openProfile() {
        return profileScreen().get();
    }

    private ActivityController<ProfilePatientActivity> profileScreen() {
        // Logging in, then tapping the emergency button, leads to the home screen whose toolbar
        // holds the profile icon.
        PreHomePatientActivity menu = start(PreHomePatientActivity.class, loggedIn(EMAIL, PASSWORD));
        tap(menu.findViewById(R.id.btnEmergency));
        HomePatientActivity home = start(HomePatientActivity.class, next(menu));
        home.findViewById(R.id.btnIconProfileToolbar).performClick();
        Intent profile = next(home);
        assertEquals(ProfilePatientActivity.class.getName(), profile.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so its views are laid out
        // before the test uses them.
        return Robolectric.buildActivity(ProfilePatientActivity.class, profile).setup();
    }

    /**
     * Activity and Dialog share no findViewById type, hence one overload for each.
     */
    private static TextView field(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getEditText();
    }

    private static TextView field(Dialog dialog, int layoutId) {
        return ((TextInputLayout) dialog.findViewById(layoutId)).getEditText();
    }

    /** The dialog the app shows last, once it shows. */
    private static AlertDialog dialog() {
        // Polls because the app may show the dialog after an asynchronous step; the isShowing
        // check keeps an earlier, closed dialog from counting.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
