/*
 * Tests a patient's record as seen by someone else, going through the real screens where possible.
 * A guest or a professional reaches the record by scanning the patient's QR card or by typing the
 * patient number. A professional can also use a consultation code that the patient is sent. Before
 * each test, a verified patient exists on the ApiStandIn server, and the device is given Play
 * services packages and a back camera for the QR screen. A scan is played end to end: show()
 * grants the camera, announces the preview surface and feeds the camera an NV21 frame of the QR
 * code the app draws for the URL. Checks read the screens and the server's JSON.
 */
package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.next;
import static fr.lanrero.lanrero.AppTestSupport.snackbar;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.text;
import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.AccessManager;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.HealthSyncManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.network.HttpClientConfig;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;

/** J56-J58, J11, J63, J65 (J59 public and private view): a patient's record looked at by someone else, from a scan or a typed number. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsultationTest {

    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";
    private static final String PRO_EMAIL = "paul@example.org";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        deviceHasPlayServicesAndABackCamera();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void guestScansAPatientCardAndSeesThePublicView() {
        vitals(CountryCodes.eVisibility.EMERGENCY);
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        ConsultationActivity consultation = start(ConsultationActivity.class, scan(qr, url()));

        // A guest's view shortens the last name to its initial; the private view later shows it
        // whole.
        assertEquals("Alice M.", text(consultation, R.id.txtCenterToolbar));
        assertEquals("Femme", text(consultation, R.id.txtSex));
        assertEquals(View.VISIBLE, consultation.findViewById(R.id.txtImcEmpty).getVisibility());  // vitals: emergency only
        assertEquals("0", text(consultation, R.id.txtAllergiesCount));
        assertFalse(consultation.findViewById(R.id.cardAllergies).isEnabled());
        // The scan is recorded on the patient's server account as exactly one activity.
        JsonArray activities = api.user(EMAIL).getAsJsonArray("activities");
        assertEquals(1, activities.size());
        assertEquals(1, activities.get(0).getAsJsonObject().get("visibility").getAsLong());  // public

        AppTestSupport.registerVerifiedPro(api, PRO_EMAIL, PASSWORD);
        consultation.findViewById(R.id.btnConsultation).performClick();  // logged out: log in first
        Intent connect = next(consultation);
        assertTrue(connect.getBooleanExtra("EXTRA_CONNECT_BEFORE_CONSULTATION", false));
        ConnectionActivity connection = start(ConnectionActivity.class, connect);
        AppTestSupport.submitLogin(connection, PRO_EMAIL, PASSWORD);
        AppTestSupport.waitFor(connection::isFinishing);
        // The login screen finishes with a result. Handing that result back to the consultation
        // screen makes it go on to the code request, as after a real login.
        shadowOf(consultation).receiveResult(connect, Activity.RESULT_OK, shadowOf(connection).getResultIntent());
        assertEquals(RequestAccessCodeActivity.class.getName(), next(consultation).getComponent().getClassName());
    }

    @Test
    public void aQrCodeThatIsNotTheAppsShowsItsErrorAndFetchesNothing() {
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        // A URL from another site is rejected before any request: no screen opens and the server
        // logs no activity.
        show(qr, "https://example.org/some/page");
        AppTestSupport.waitFor(() -> qr.getString(R.string.error_400_68).equals(snackbar(qr)));
        assertNull(next(qr));
        assertEquals(0, api.user(EMAIL).getAsJsonArray("activities").size());

        show(qr, qr.getString(R.string.qr_url) + "not-base64!");  // the app's address, no patient code in it
        // A condition that holds at once still idles the main looper, so any work the scan posted
        // has run before the checks.
        AppTestSupport.waitFor(() -> true);
        // The loading overlay is hidden again after the bad code rather than left showing.
        assertEquals(View.GONE, qr.findViewById(R.id.frameLoading).getVisibility());
        assertNull(next(qr));
        assertEquals(0, api.user(EMAIL).getAsJsonArray("activities").size());
    }

    @Test
    public void proRequestsAConsultationCodeAndWithItSeesThePrivateView() {
        vitals(CountryCodes.eVisibility.EMERGENCY);
        AppTestSupport.logIn(EMAIL, PASSWORD);  // a private record linked to an event, made through the app
        EventsTest.addHealth("Radio du poignet", EventsTest.addEvent("Fracture", "Chute au ski", 1583020800L));
        UserSessionManager.getInstance().logout(false);
        AppTestSupport.registerVerifiedPro(api, PRO_EMAIL, PASSWORD);
        HomeProActivity home = start(HomeProActivity.class, AppTestSupport.logIn(PRO_EMAIL, PASSWORD));
        home.findViewById(R.id.tab_qr).performClick();
        // A professional without access who scans from the home screen's QR tab still gets the
        // public view.
        ConsultationActivity publicView = start(ConsultationActivity.class, scan(home, url()));
        publicView.findViewById(R.id.tab_health).performClick();  // the private record is not in the public view
        AppTestSupport.waitFor(() -> publicView.findViewById(R.id.recycler) != null);
        assertEquals(0, ((RecyclerView) publicView.findViewById(R.id.recycler)).getAdapter().getItemCount());
        publicView.findViewById(R.id.tab_emergency).performClick();
        AppTestSupport.waitFor(() -> publicView.findViewById(R.id.btnConsultation) != null);
        publicView.findViewById(R.id.btnConsultation).performClick();
        RequestAccessCodeActivity request = start(RequestAccessCodeActivity.class, next(publicView));

        request.findViewById(R.id.btnRequestCode).performClick();
        AppTestSupport.waitFor(() -> request.getString(R.string.request_access_code_sent).equals(snackbar(request)));
        String code = consultationCode(api);
        // The wrong code is chosen to differ from the real one whatever that is: 111111 when the
        // real code is 000000, otherwise 000000.
        type(request, R.id.tilCode, "000000".equals(code) ? "111111" : "000000");
        request.findViewById(R.id.fab).performClick();
        // The server refuses the wrong code with error_400_20, shown in a snackbar, and the
        // request screen stays open.
        AppTestSupport.waitFor(() -> request.getString(R.string.error_400_20).equals(snackbar(request)));

        type(request, R.id.tilCode, code);
        request.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        // With the right code, the next screen is the private view: the full name, the size from
        // the vitals, and no consultation button.
        ConsultationActivity privateView = start(ConsultationActivity.class, next(request));
        assertEquals("Alice Martin", text(privateView, R.id.txtCenterToolbar));
        assertEquals("172 cm", text(privateView, R.id.txtSize));
        assertEquals(View.GONE, privateView.findViewById(R.id.btnConsultation).getVisibility());
        // Index 0 is the earlier public scan from the home screen; index 1 is the opening made
        // with the code.
        assertEquals(3, api.user(EMAIL).getAsJsonArray("activities").get(1).getAsJsonObject().get("visibility").getAsLong());
        // Opening with the code also adds the patient to the professional's list, which the new
        // scan at the end relies on.
        assertEquals(1, api.user(PRO_EMAIL).getAsJsonArray("patients").size());
        privateView.findViewById(R.id.tab_health).performClick();  // the record's health and events pages
        // Waits for exactly one row, the health record made at the start, now listed because the
        // view is private.
        AppTestSupport.waitFor(() -> privateView.findViewById(R.id.recycler) != null
                && ((RecyclerView) privateView.findViewById(R.id.recycler)).getChildCount() == 1);
        assertEquals("Alice Martin", text(privateView, R.id.txtCenterToolbar));
        assertEquals(View.GONE, privateView.findViewById(R.id.btnRightToolbar).getVisibility());  // no call button
        View record = ((RecyclerView) privateView.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals("Radio du poignet", ((TextView) record.findViewById(R.id.txtDesc)).getText().toString());
        record.findViewById(R.id.cardView).performClick();
        // Tapping the record opens it read-only, with the description field disabled and no save
        // button.
        PatientHealthAddOrEditActivity seen = start(PatientHealthAddOrEditActivity.class, next(privateView));
        assertEquals("Radio du poignet", ((TextInputLayout) seen.findViewById(R.id.tilDesc)).getEditText().getText().toString());
        assertFalse(((TextInputLayout) seen.findViewById(R.id.tilDesc)).getEditText().isEnabled());
        assertEquals(View.GONE, seen.findViewById(R.id.fab).getVisibility());
        privateView.findViewById(R.id.tab_events).performClick();
        // The toolbar title changing to the events label shows the tab has switched before its
        // list is counted.
        AppTestSupport.waitFor(() -> privateView.getString(R.string.home_patient_bottom_nav_events).equals(text(privateView, R.id.txtCenterToolbar)));
        AppTestSupport.waitFor(() -> ((RecyclerView) privateView.findViewById(R.id.recycler)).getChildCount() == 1);
        assertEquals("Fracture", ((TextView) ((RecyclerView) privateView.findViewById(R.id.recycler)).getChildAt(0)
                .findViewById(R.id.txtTitle)).getText().toString());

        home.findViewById(R.id.tab_patient).performClick();  // a new scan: the pro now has access
        home.findViewById(R.id.tab_qr).performClick();
        ConsultationActivity again = start(ConsultationActivity.class, scan(home, url()));
        // The new scan shows the full name with no code asked, since access was granted above.
        assertEquals("Alice Martin", text(again, R.id.txtCenterToolbar));
    }

    @Test
    public void aTypedPatientNumberFindsThePatientAndAnUnknownOneShowsItsError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);  // asked no more
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        // An off-by-one number is taken as unknown. For 999999 the test types 100000 rather than
        // 1000000; any other n becomes n + 1.
        int number = api.user(EMAIL).get("code_patient").getAsInt();

        type(qr, R.id.tilCodePatient, String.valueOf(number == 999999 ? 100000 : number + 1));
        qr.findViewById(R.id.fab).performClick();
        // An unknown number shows error_400_70 and opens nothing; the known number then opens the
        // public view.
        AppTestSupport.waitFor(() -> qr.getString(R.string.error_400_70).equals(snackbar(qr)));

        type(qr, R.id.tilCodePatient, String.valueOf(number));
        qr.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
        ConsultationActivity consultation = start(ConsultationActivity.class, next(qr));
        assertEquals("Alice M.", text(consultation, R.id.txtCenterToolbar));
    }

    @Test
    public void aBlankCardOpensTheSignUpThatBindsItToTheNewAccount() {
        // The card's last segment is the Base64 of a card id that no account holds yet, so the
        // scan leads to sign-up instead of a record.
        String card = "https://qr.health-records.example/p/" + java.util.Base64.getEncoder().encodeToString("BlankCard042".getBytes());
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        CreateAccountFromQRCodeActivity form = start(CreateAccountFromQRCodeActivity.class, scan(qr, card));

        form.findViewById(R.id.radioMale).performClick();
        type(form, R.id.tilLastName, "Petit");
        type(form, R.id.tilFirstName, "Louis");
        type(form, R.id.tilMail, "louis@example.org");
        type(form, R.id.tilPass, "Secret123");
        type(form, R.id.tilPassConfirm, "Secret123");
        ((Spinner) form.findViewById(R.id.spinnerHowMmb)).setSelection(1);
        form.findViewById(R.id.checkConsent).performClick();
        ((TextInputLayout) form.findViewById(R.id.tilBirthDate)).getEditText().performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1990, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> !picker.isShowing());
        // Creating the account goes on to phone validation. The server stores the scanned card URL
        // on the new account, which binds the card to it.
        form.findViewById(R.id.btnCreateAccount).performClick();

        AppTestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(PhoneValidationActivity.class.getName(), next(form).getComponent().getClassName());
        assertEquals(card, api.user("louis@example.org").get("url").getAsString());
    }

    /** A baby's record, found by a guest: his age is no full year and his months. */
    @Test
    public void aBabysRecordShowsNoFullYear() {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.MONTH, -5);
        // Born five months and three days ago, so the age reads 0 full years and 5 months.
        born.add(Calendar.DAY_OF_MONTH, -3);
        AppTestSupport.logIn(EMAIL, PASSWORD);  // the birth date changed through the app's profile update
        // A Gson round trip makes a separate copy of the current user, so the change reaches the
        // session through updatePatient rather than by editing its object in place.
        Patient baby = new Gson().fromJson(new Gson().toJson(UserSessionManager.getInstance().getCurrentUser()), Patient.class);
        // The birth date is formatted from seconds, hence the division by 1000.
        baby.setBirthDate(DateFormatter.formatIsoDate(born.getTimeInMillis() / 1000));
        AtomicBoolean saved = new AtomicBoolean();
        UserSessionManager.getInstance().updatePatient(baby, null, null, new UserSessionManager.PatientUpdateCallback() {
            @Override public void onPatientUpdated() { saved.set(true); }
            @Override public void onPatientUpdateError(ErrorCode error) { }
        });
        AppTestSupport.waitFor(saved::get);
        UserSessionManager.getInstance().logout(false);

        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        ConsultationActivity consultation = start(ConsultationActivity.class, scan(qr, url()));
        // The age view can appear after the screen itself, so it is waited for before its text is
        // read.
        AppTestSupport.waitFor(() -> consultation.findViewById(R.id.txtAge) != null);
        assertEquals(consultation.getString(R.string.age_patient, 0, 5), text(consultation, R.id.txtAge));
    }

    /** Drawn at fewer pixels than the code has modules, the QR code comes out at its own size, each row in place. */
    @Test
    public void aQrCodeDrawnSmallerThanItsModulesComesOutWhole() throws Exception {
        // Asks for 10 px, fewer than the code's modules; the app returns one pixel per module
        // instead of shrinking the code.
        Bitmap drawn = AppUtils.createQrCode(RuntimeEnvironment.getApplication(), url(), 10, Color.WHITE, true);
        // The same URL encoded by ZXing with no margin gives the expected modules. Each dark
        // module must be a black pixel and each light one white.
        BitMatrix modules = new QRCodeWriter().encode(url(), BarcodeFormat.QR_CODE, 10, 10, Collections.singletonMap(EncodeHintType.MARGIN, 0));
        assertEquals(modules.getWidth(), drawn.getWidth());
        for (int y = 0; y < modules.getHeight(); y++) {
            for (int x = 0; x < modules.getWidth(); x++) {
                assertEquals(modules.get(x, y) ? Color.BLACK : Color.WHITE, drawn.getPixel(x, y));
            }
        }
    }

    /** What the app holds of a record is what the view it got may show: the public view, then the private one. */
    @Test
    public void eachViewHoldsOnlyTheDataOfItsVisibility() {
        vitals(CountryCodes.eVisibility.EMERGENCY);
        AtomicReference<Object> done = new AtomicReference<>();
        EmergencyManager.LoadCallback loaded = new EmergencyManager.LoadCallback() {
            @Override public void onLoaded(CountryCodes.eVisibility visibility) { done.set(visibility); }
            @Override public void onError(ErrorCode errorCode) { done.set(errorCode); }
        };
        // Called directly, with nobody logged in, so the load brings what a guest gets: the public
        // view.
        EmergencyManager.getInstance().fetchPatient(api.user(EMAIL).get("code_patient").getAsString(), loaded);
        AppTestSupport.waitFor(() -> done.get() != null);
        Patient seen = EmergencyManager.getInstance().getPatient(CountryCodes.eVisibility.PUBLIC);
        assertEquals("Martin", seen.getLastName());
        assertNull(seen.getEmail());
        // Neither the email nor the vitals, saved at emergency visibility, are held for the public
        // view.
        assertNull(EmergencyManager.getInstance().getImc(CountryCodes.eVisibility.PUBLIC));

        AppTestSupport.registerVerifiedPro(api, PRO_EMAIL, PASSWORD);
        AppTestSupport.logIn(PRO_EMAIL, PASSWORD);
        done.set(null);
        // The professional's access request makes the server issue a code, which is then read back
        // from the patient's access list.
        AccessManager.getInstance().requestPatientAccess(seen.getId(), new AccessManager.PatientAccessCallback() {
            @Override public void onSuccess() { done.set("sent"); }
            @Override public void onError(ErrorCode errorCode) { done.set(errorCode); }
        });
        AppTestSupport.waitFor(() -> done.get() != null);
        String code = api.user(EMAIL).getAsJsonArray("access").get(0).getAsJsonObject().get("access_code").getAsString();
        done.set(null);
        // The manager keeps data per visibility, so after this load the private getters hold the
        // full record while the public entries stay as loaded before.
        EmergencyManager.getInstance().fetchPatientWithCode(code, loaded);
        AppTestSupport.waitFor(() -> done.get() != null);
        assertEquals(CountryCodes.eVisibility.PRIVATE, done.get());
        assertEquals(EMAIL, EmergencyManager.getInstance().getPatient(CountryCodes.eVisibility.PRIVATE).getEmail());
        assertEquals(172, EmergencyManager.getInstance().getImc(CountryCodes.eVisibility.PRIVATE).getSizeCm());
    }

    /** A public load tells that the patient is loaded once the records and events it brought are stored. */
    @Test
    public void aPublicLoadIsReportedOnceItsRecordsAndEventsAreStored() {
        AppTestSupport.logIn(EMAIL, PASSWORD);
        long fracture = EventsTest.addEvent("Fracture", "Chute au ski", 1583020800L);
        AtomicReference<Object> saved = new AtomicReference<>();
        // The record is made public and tied to the event, so a guest's load brings both.
        Health health = new Health(0, System.currentTimeMillis() / 1000, ReferenceDataManager.getInstance().getHealthTypes().get(0).getId(),
                "Radio du poignet", ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PUBLIC), fracture,
                UserSessionManager.getInstance().getCurrentUser().getId());
        HealthSyncManager.getInstance().createHealth(health, null, new HealthSyncManager.HealthCallback() {
            @Override public void onSuccess(Health created) { saved.set(created); }
            @Override public void onError(ErrorCode error) { saved.set(error); }
        });
        AppTestSupport.waitFor(() -> saved.get() != null);
        UserSessionManager.getInstance().logout(false);

        List<Object> seen = new ArrayList<>();
        EmergencyManager.getInstance().fetchPatient(api.user(EMAIL).get("code_patient").getAsString(), new EmergencyManager.LoadCallback() {
            @Override
            public void onLoaded(CountryCodes.eVisibility visibility) {
                // Read inside the callback, so the test shows the record and the event are already
                // stored when onLoaded fires, not only some time later.
                for (Health h : EmergencyManager.getInstance().getHealths(null, null, null, null)) seen.add(h.getDesc());
                for (Event e : EmergencyManager.getInstance().getEvents()) seen.add(e.getTitle());
            }

            @Override
            public void onError(ErrorCode errorCode) {
                seen.add(errorCode);
            }
        });
        AppTestSupport.waitFor(() -> !seen.isEmpty());
        // The record comes first only because the callback adds healths before events.
        assertEquals(List.of("Radio du poignet", "Fracture"), seen);
    }

    /** A public photo that cannot be downloaded (the network lost once the patient came) leaves the public view opening without it. */
    @Test
    public void aPublicPhotoThatCannotBeDownloadedStillOpensThePublicView() throws Exception {
        AppTestSupport.logIn(EMAIL, PASSWORD);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 200 x 200 PNG is enough; only its upload and its public visibility matter.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfilePhoto photo = new ProfilePhoto(0, Files.readAllBytes(picture.toPath()), 0, "me.png",
                ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PUBLIC),
                UserSessionManager.getInstance().getCurrentUser().getId(), false);
        AtomicReference<Object> uploaded = new AtomicReference<>();
        UserSessionManager.getInstance().savePhoto(photo, picture, new UserSessionManager.PhotoUploadCallback() {
            @Override public void onPhotoUploaded(ProfilePhoto done) { uploaded.set(done); }
            @Override public void onError(ErrorCode error) { uploaded.set(error); }
        });
        AppTestSupport.waitFor(() -> uploaded.get() != null);
        assertEquals(1, api.user(EMAIL).getAsJsonObject("profile_picture").get("visibility").getAsLong());
        UserSessionManager.getInstance().logout(false);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ConnectionActivity login = AppTestSupport.loginForm();
        login.findViewById(R.id.btnQRCode).performClick();
        QRActivity qr = start(QRActivity.class, next(login));
        type(qr, R.id.tilCodePatient, api.user(EMAIL).get("code_patient").getAsString());
        qr.findViewById(R.id.fab).performClick();
        // the server sends the patient, then the phone loses the network before the app asks for the photo
        AppTestSupport.untilServer(() -> api.user(EMAIL).getAsJsonArray("activities").size() == 1);
        // Points the app at a loopback port nothing listens on, so the photo download fails as if
        // the network were lost.
        System.setProperty(HttpClientConfig.SETTING, "http://127.0.0.1:" + AppTestSupport.closedPort());
        AppTestSupport.waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
        // The real address is restored before the view opens, so later requests reach the server
        // again.
        System.setProperty(HttpClientConfig.SETTING, api.url());
        ConsultationActivity consultation = start(ConsultationActivity.class, next(qr));
        assertEquals("Alice M.", text(consultation, R.id.txtCenterToolbar));
    }

    // ---- steps -----------------------------------------------------------------------------

    /** The patient's vitals (172 cm, 65 kg) saved through the app at this visibility; logged out after. */
    private static void vitals(CountryCodes.eVisibility visibility) {
        AppTestSupport.logIn(EMAIL, PASSWORD);
        Imc imc = new Imc();
        imc.setPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
        imc.setSizeCm(172);
        imc.setWeightKg(65);
        imc.setBloodGroup("A+");
        // The visibility is stored as the id reference data gives for the enum, not as the enum
        // itself.
        imc.setVisibilityId(ReferenceDataManager.getInstance().getVisibilityId(visibility));
        AtomicBoolean saved = new AtomicBoolean();
        EmergencyHealthManager.getInstance().updateImc(imc, new EmergencyHealthManager.ImcCallback() {
            @Override public void onUnchanged() { }
            @Override public void onSuccess() { saved.set(true); }
            @Override public void onError(ErrorCode error) { }
        });
        // Only onSuccess sets the flag; onUnchanged or onError end in the 20-second timeout of
        // waitFor.
        AppTestSupport.waitFor(saved::get);
        UserSessionManager.getInstance().logout(false);
    }

    /** The patient's QR card: the URL the app draws as his QR code. */
    private String url() {
        return api.user(EMAIL).get("url").getAsString();
    }

    /** The consultation code the patient was sent for Paul Durand, as he reads it out. */
    static String consultationCode(ApiStandIn api) {
        // The last matching line wins, and the result is null when the server logged no such push.
        // The code is the line's last space-separated word.
        String code = null;
        for (String line : api.log()) {
            if (line.startsWith("PUSH to " + EMAIL + ": Paul Durand asks")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    /** The device as a phone with Google Play services (Google-signed, as Play sees them) and a back camera. */
    private static void deviceHasPlayServicesAndABackCamera() throws Exception {
        // Reads the first entry of a static signature array inside the Play services library and
        // wraps its bytes in a Signature. Both installed packages then carry the certificate that
        // array lists.
        Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Uses the library's own version constant for the package's version code.
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as facing back, so the QR screen has a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * On the QR screen: the camera permission is asked and given (unless it already is), the preview
     * surface comes up, and the camera sees the QR code the app draws for this URL. Returns the screen
     * the scan opens.
     */
    private static Intent scan(FragmentActivity host, String url) {
        show(host, url);
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    private static void show(FragmentActivity host, String url) {
        AppTestSupport.waitFor(() -> host.findViewById(R.id.preview) != null);
        // Only when the permission is not yet granted. The request must then be for the camera
        // alone, and it is answered by calling the activity's callback with a grant.
        if (host.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            shadowOf(host).getNextStartedActivity();  // the system's permission dialog
        }
        // Waits for layout, so the preview has a size before its surface is announced.
        AppTestSupport.waitFor(() -> host.findViewById(R.id.preview).getWidth() > 0);
        SurfaceView surface = (SurfaceView) ((ViewGroup) host.findViewById(R.id.preview)).getChildAt(0);
        // Robolectric creates no real surface, so each callback registered on the holder is told
        // by hand that the surface was created.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = camera(host);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame matches the camera's preview size and holds the app's 300 px QR code for the
        // URL, centred; handing it to the preview callback is the scan.
        shadowOf(camera).invokePreviewCallback(nv21(AppUtils.createQrCode(host, url, 300, Color.WHITE, false), size.width, size.height));
    }

    /** The camera the QR screen opened. */
    private static Camera camera(FragmentActivity host) {
        try {
            // Reaches the camera through the fragment's cameraSource field and then that object's
            // camera field; a missing field fails the test with an AssertionError.
            Object fragment = host.getSupportFragmentManager().findFragmentById(R.id.frameFragmentContainer);
            Field source = QrCodeFragment.class.getDeclaredField("cameraSource");
            source.setAccessible(true);
            Object cameraSource = source.get(fragment);
            Field camera = cameraSource.getClass().getDeclaredField("camera");
            camera.setAccessible(true);
            return (Camera) camera.get(cameraSource);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A width x height NV21 preview frame showing the image in its middle on white. */
    private static byte[] nv21(Bitmap image, int width, int height) {
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the
        // resolution, giving width*height*3/2 bytes; a 640 x 480 frame takes 307200 + 153600 =
        // 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        // Luma 0xff makes the whole frame white, and chroma 128 is neutral, so the frame carries
        // no colour.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the image: a 300 px code in a 640 x 480 frame starts at left 170 and top 90. A
        // frame smaller than the image would give negative offsets and indices out of range.
        int left = (width - image.getWidth()) / 2, top = (height - image.getHeight()) / 2;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                // Luma uses the weights 0.299, 0.587 and 0.114 in integer thousandths: black gives
                // 0, and white (255, 255, 255) gives 255000 / 1000 = 255.
                frame[(top + y) * width + left + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        return frame;
    }
}
