/*
 * Drives the patient's health tab, its record editor, file picking, the search drawer and the
 * image viewer through Robolectric against an API server started in setUp, with camera permission
 * granted to the app. Tests either log in and open the tab at once through healthTab, or log in,
 * seed records with images through HealthSyncManager, and only then open the tab, so the list
 * shows them. The editor is opened for a result and its request intent is kept in editorRequest,
 * which save and the delete test use to hand the editor's result back to the home. The list
 * helpers measure and lay out the RecyclerView before reading its rows, and uploaded counts the
 * files named by the server to wait out background uploads. Some tests set
 * HttpClientConfig.SETTING to a closed port to cut the server off, then back to api.url().
 */
package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.loggedIn;
import static fr.lanrero.lanrero.AppTestSupport.next;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.tap;
import static fr.lanrero.lanrero.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.HealthAdapter;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.DatabaseHelper;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.HealthFileSyncManager;
import fr.lanrero.lanrero.managers.HealthSyncManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthFile;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.network.HttpClientConfig;
import fr.lanrero.lanrero.utils.CountryCodes;

/** J43-J49, J71, J75: the health tab of a logged-in patient, its editor, files and image viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // pre-home buttons hit-tested on their pixels; real images picked
public class HealthTest {

    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";

    /**
     * The API server for the current test, new in each setUp; api.user reads the records and files
     * it stored for the patient.
     */
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is granted for every test before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void addedRecordIsSavedOnTheServerAndListedNewestFirst() throws Exception {
        HomePatientActivity home = healthTab();
        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        editor.findViewById(R.id.fab).performClick();  // nothing filled in
        assertEquals(editor.getString(R.string.error_400_1), ((TextInputLayout) editor.findViewById(R.id.tilDesc)).getError());
        assertFalse(editor.isFinishing());

        // fill's month is zero-based, so 2 is March: 10 March 1955.
        fill(editor, 1955, 2, 10, "Analyse", "Prise de sang");  // more than 68 years before the next one
        save(home, editor);
        editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Imagerie", "Radio du genou");
        // pick answers the chooser with the image file, and the editor adds one row named after
        // it.
        pick(editor, image("genou.png"));
        assertEquals("genou.png", fileRow(editor, 0));
        save(home, editor);

        // Radio du genou, of 2024, sits above the 1955 record.
        assertEquals(List.of("Radio du genou", "Prise de sang"), shownDescs(home));
        assertEquals("Imagerie", ((TextView) row(home, 0).findViewById(R.id.txtTitle)).getText().toString());
        // The photo icon is selected on a row whose record has a file.
        assertTrue(row(home, 0).findViewById(R.id.imgPhoto).isSelected());
        Health knee = health(home, 0);
        // The upload runs after the save; the file counts as uploaded once it carries the server's
        // name.
        AppTestSupport.waitFor(() -> uploaded(knee) == 1);
        JsonArray records = api.user(EMAIL).getAsJsonArray("health");
        assertEquals(2, records.size());
        // The server's array is in creation order, so index 1 is the knee record, with its one
        // file.
        assertEquals("Radio du genou", records.get(1).getAsJsonObject().get("desc").getAsString());
        assertEquals(1, records.get(1).getAsJsonObject().getAsJsonArray("files").size());
    }

    @Test
    public void pickedFilesAreFittedToThePickerLimits() throws Exception {
        HomePatientActivity home = healthTab();
        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Imagerie", "Photos");
        editor.findViewById(R.id.btnAddFile).performClick();
        Intent chooser = startedForResult(editor);
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);  // the camera took no photo
        // A camera answer with no photo shows error_1014, formatted with 1, as a snackbar.
        assertEquals(editor.getString(R.string.error_1014, 1), snackbar(editor));

        pick(editor, image("icone.png", 40, 40));  // below the 70 px minimum
        // The too-small image adds no row.
        assertEquals(0, ((ViewGroup) editor.findViewById(R.id.linearFiles)).getChildCount());

        editor.findViewById(R.id.btnAddFile).performClick();
        chooser = startedForResult(editor);
        // The chooser carries the camera intent first among its initial intents.
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Its output uri belongs to the app's own provider, whose authority is the package name
        // plus .files.
        assertEquals(editor.getPackageName() + ".files", output.getAuthority());
        // the camera writes its photo there (the file behind the app's FileProvider uri)
        Files.copy(image("grande.png", 3000, 1500).toPath(),
                new File(editor.getCacheDir(), output.getPath()).toPath());
        // The same chooser answered with no data: the editor reads the photo from the output uri.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.linearFiles)).getChildCount());
        save(home, editor);
        Health photos = health(home, 0);
        AppTestSupport.waitFor(() -> uploaded(photos) == 1);
        String name = api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject()
                .getAsJsonArray("files").get(0).getAsJsonObject().get("name").getAsString();
        // The bytes the app kept for the uploaded image, found by its server name.
        byte[] sent = HealthFileSyncManager.getInstance().getImgBytes(false, HealthFileSyncManager.getInstance().getHealthImgByName(name).getId());
        Bitmap stored = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The 3000 by 1500 image is kept as 1500 by 750: halved, its ratio unchanged.
        assertEquals(1500, stored.getWidth());
        assertEquals(750, stored.getHeight());
    }

    @Test
    public void editedRecordAndRemovedFileChangeOnTheServer() throws Exception {
        HomePatientActivity home = healthTab();
        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Imagerie", "Radio");
        pick(editor, image("radio.png"));
        save(home, editor);
        Health radio = health(home, 0);
        AppTestSupport.waitFor(() -> uploaded(radio) == 1);

        // Opened from the row's card, so the editor edits that record.
        editor = openEditor(home, R.id.cardView, row(home, 0));
        ((TextInputLayout) editor.findViewById(R.id.tilDesc)).getEditText().setText("Radio du poignet");
        select(editor.findViewById(R.id.spinnerType), "Compte rendu");
        // Public visibility, which the server stores as visibility_id 1.
        editor.findViewById(R.id.btnVisibilityPublic).performClick();
        save(home, editor);
        assertEquals(List.of("Radio du poignet"), shownDescs(home));
        assertEquals("Compte rendu", ((TextView) row(home, 0).findViewById(R.id.txtTitle)).getText().toString());
        JsonObject stored = api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject();
        assertEquals("Radio du poignet", stored.get("desc").getAsString());
        assertEquals(1, stored.get("visibility_id").getAsLong());

        PatientHealthAddOrEditActivity again = openEditor(home, R.id.cardView, row(home, 0));
        ViewGroup files = again.findViewById(R.id.linearFiles);
        // Deleting a file in the editor reaches the server at once, before any save.
        files.getChildAt(0).findViewById(R.id.btnDeleteFile).performClick();
        AppTestSupport.waitFor(() -> files.getChildCount() == 0);
        assertEquals(0, api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().getAsJsonArray("files").size());

        // Deleting the record from the editor asks first through the TAG_DIALOG_DELETE_HEALTH
        // dialog.
        again.findViewById(R.id.btnDeleteHealth).performClick();
        answer(again, "TAG_DIALOG_DELETE_HEALTH", DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(again::isFinishing);
        // editorRequest still holds this second editor's intent, stored by the last openEditor.
        shadowOf(home).receiveResult(editorRequest, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        AppTestSupport.waitFor(() -> shownDescs(home).isEmpty());
        assertEquals(0, api.user(EMAIL).getAsJsonArray("health").size());
    }

    @Test
    public void swipeDeleteAsksFirstThenDeletesOnTheServer() throws Exception {
        HomePatientActivity home = healthTab();
        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Ordonnance", "Antibiotiques");
        save(home, editor);

        swipe(home, 0, R.id.btnDelete);
        // Cancelling leaves the record in the list.
        answer(home, "TAG_DIALOG_DELETE_HEALTH", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Antibiotiques"), shownDescs(home));

        swipe(home, 0, R.id.btnDelete);
        answer(home, "TAG_DIALOG_DELETE_HEALTH", DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> shownDescs(home).isEmpty());
        assertEquals(0, api.user(EMAIL).getAsJsonArray("health").size());
    }

    @Test
    public void swipePhotoAttachesAnImageUpToThreeFilesAndThePlanQuota() throws Exception {
        logIn();
        // Seeded with two uploaded files; month 5 is June.
        seed(2022, 5, 1, "Analyse", "Bilan", 2);
        HomePatientActivity home = tab();
        Health bilan = health(home, 0);

        swipe(home, 0, R.id.btnPhoto);
        // The photo button starts a chooser for a result.
        Intent chooser = startedForResult(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // One picked image brings the record to three files.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("scan.png"))));
        AppTestSupport.waitFor(() -> uploaded(bilan) == 3);
        assertEquals(3, api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().getAsJsonArray("files").size());
        // 3/10: three files used of the plan's ten.
        assertEquals("3/10", text(home, R.id.txtFileCount));

        swipe(home, 0, R.id.btnPhoto);  // a fourth file
        // A fourth file on one record is refused with error_400_65, and nothing is started.
        assertEquals(home.getString(R.string.error_400_65), snackbar(home));
        assertNull(shadowOf(home).peekNextStartedActivity());

        seed(2021, 0, 1, "Autre", "Dossier", 3);  // files up to the free plan's 10
        seed(2020, 0, 1, "Autre", "Ancien dossier", 3);
        seed(2019, 0, 1, "Autre", "Archives", 1);
        // The tab is opened again to read the new total: 3 + 3 + 3 + 1 = 10.
        home = tab();
        assertEquals("10/10", text(home, R.id.txtFileCount));
        // Row 3 is Archives, the oldest, with one file, so only the plan's quota stops it; the
        // photo button then shows the plans dialog.
        swipe(home, 3, R.id.btnPhoto);
        answer(home, "TAG_MAX_FILE_REACHED_WITH_SUBSCRIPTION_DIALOG_FRAGMENT", DialogInterface.BUTTON_POSITIVE);
        // OK opens the profile on its subscription item.
        Intent plans = next(home);
        assertEquals(ProfilePatientActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(CountryCodes.ProfileMenuItem.SUBSCRIPTION.ordinal(), plans.getIntExtra("EXTRA_E_PROFILE_PATIENT_MENU", -1));
    }

    @Test
    public void planPanelShowsThePlanAndTheFilesUsed() throws Exception {
        HomePatientActivity home = healthTab();
        // A new patient is on the free plan of 10 files, none used.
        assertEquals("Offre Gratuit : 10 fichiers", text(home, R.id.txtSubscription));
        assertEquals("0/10", text(home, R.id.txtFileCount));

        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Imagerie", "Scanner");
        pick(editor, image("a.png"));
        pick(editor, image("b.png"));
        save(home, editor);
        assertEquals("2/10", text(home, R.id.txtFileCount));
        // The progress bar holds the file count, 2.
        assertEquals(2, ((ProgressBar) home.findViewById(R.id.progressSubscription)).getProgress());

        home.findViewById(R.id.btnSubscription).performClick();
        Intent plans = next(home);
        assertEquals(ProfilePatientActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(CountryCodes.ProfileMenuItem.SUBSCRIPTION.ordinal(), plans.getIntExtra("EXTRA_E_PROFILE_PATIENT_MENU", -1));
    }

    @Test
    public void filtersNarrowTheListAndErasingRestoresIt() throws Exception {
        logIn();
        seed(2024, 2, 15, "Imagerie", "Radio", 0);
        seed(2023, 0, 10, "Analyse", "Prise de sang", 0);
        seed(2022, 5, 1, "Analyse", "Bilan", 0);
        EventsTest.addHealth("Pl\u00e2tre", EventsTest.addEvent("Fracture", "Chute au ski", 1583020800L));  // a record of today
        HomePatientActivity home = tab();
        // Plâtre is dated now, so it tops the list over the seeded dates.
        assertEquals(List.of("Pl\u00e2tre", "Radio", "Prise de sang", "Bilan"), shownDescs(home));

        filter(home, null, "Analyse", null, 0);  // the first type, as EventsTest.addHealth makes it
        // Radio, of another type, drops out.
        assertEquals(List.of("Pl\u00e2tre", "Prise de sang", "Bilan"), shownDescs(home));
        filter(home, null, "Analyse", null, R.id.btnVisibilityPublic);  // seeded private
        assertTrue(shownDescs(home).isEmpty());
        // An empty result shows txtEmpty.
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtEmpty).getVisibility());

        // Erase clears the filters before the next ones are set.
        home.findViewById(R.id.btnErase).performClick();
        // 1 June 2022 (month 5 is June) keeps only Bilan.
        filter(home, new int[]{2022, 5, 1}, null, null, 0);
        assertEquals(List.of("Bilan"), shownDescs(home));

        home.findViewById(R.id.btnErase).performClick();
        // The event filter keeps only the record linked to Fracture.
        filter(home, null, null, "Fracture", 0);
        assertEquals(List.of("Pl\u00e2tre"), shownDescs(home));

        home.findViewById(R.id.btnErase).performClick();
        // OK with no filter set restores all four and hides txtEmpty.
        home.findViewById(R.id.btnOk).performClick();
        assertEquals(List.of("Pl\u00e2tre", "Radio", "Prise de sang", "Bilan"), shownDescs(home));
        assertEquals(View.GONE, home.findViewById(R.id.txtEmpty).getVisibility());

        home.findViewById(R.id.tab_events).performClick();  // the tab left and opened again
        home.findViewById(R.id.tab_health).performClick();
        // Waits for one fragment in the container and the health fragment back under its tag.
        AppTestSupport.waitFor(() -> ((ViewGroup) home.findViewById(R.id.frameFragmentContainer)).getChildCount() == 1
                && home.getSupportFragmentManager().findFragmentByTag("PatientHealthFragment") != null);
        assertEquals(1, home.drawerRightView.getChildCount());  // the search panel of the tab shown
        // Filtering still works on the rebuilt tab.
        filter(home, null, "Analyse", null, 0);
        assertEquals(List.of("Pl\u00e2tre", "Prise de sang", "Bilan"), shownDescs(home));
    }

    @Test
    public void imagesLeftUnuploadedWhileTheServerIsUnreachableUploadAfterTheNextLogin() throws Exception {
        HomePatientActivity home = healthTab();
        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Imagerie", "Echographie");
        pick(editor, image("echo.png"));
        // Saved by a plain click rather than save, so the server can be cut off between the record
        // and its file.
        editor.findViewById(R.id.fab).performClick();
        // the server takes the record, then the phone loses the network before the app goes on to the file
        AppTestSupport.untilServer(() -> api.user(EMAIL).getAsJsonArray("health").size() == 1);
        // Points the app's HTTP client at a closed local port, so the file upload fails.
        System.setProperty(HttpClientConfig.SETTING, "http://127.0.0.1:" + AppTestSupport.closedPort());
        AppTestSupport.waitFor(editor::isFinishing);
        // The image stays in the app marked NOT_UPLOADED, and the server holds no file.
        AppTestSupport.waitFor(() -> state("echo.png") == HealthImg.eUploadState.NOT_UPLOADED);
        assertEquals(0, api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().getAsJsonArray("files").size());

        System.setProperty(HttpClientConfig.SETTING, api.url());
        // With the server back, a newly built ConnectionActivity resumes the session, and the
        // pending image is then uploaded.
        Robolectric.buildActivity(ConnectionActivity.class).setup();  // the app started again: its session resumes
        AppTestSupport.waitFor(() -> state("echo.png") == null);  // renamed by the server once uploaded
        JsonArray files = api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().getAsJsonArray("files");
        assertEquals(1, files.size());
        // The image now found under the server's name is marked UPLOADED.
        assertEquals(HealthImg.eUploadState.UPLOADED, state(files.get(0).getAsJsonObject().get("name").getAsString()));
    }

    @Test
    public void imageSharedFromAnotherAppOpensTheEditorAfterLogin() throws Exception {
        logIn();
        // Logged out, so the share arrives with no session.
        UserSessionManager.getInstance().logout(false);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("ordonnance.png")));
        // it sends the share on to the login and finishes in onCreate, so Android goes no further with it
        HomePatientActivity target = Robolectric.buildActivity(HomePatientActivity.class, share).create().get();
        assertTrue(target.isFinishing());
        Intent login = next(target);
        // The login intent carries EXTRA_SHARE_HEALTH_IMAGE, so the shared image follows the
        // login.
        assertTrue(login.getBooleanExtra("EXTRA_SHARE_HEALTH_IMAGE", false));

        ConnectionActivity connection = start(ConnectionActivity.class, login);
        View qr = connection.findViewById(R.id.btnQRCode);
        // Waits until the QR button's scale is back to 1 before submitting the login.
        AppTestSupport.waitFor(() -> qr.getScaleX() == 1.0f);
        AppTestSupport.submitLogin(connection, EMAIL, PASSWORD);
        AppTestSupport.waitFor(() -> shadowOf(connection).peekNextStartedActivity() != null);
        // The home started after login; its add button opens the editor already holding the shared
        // image.
        HomePatientActivity home = start(HomePatientActivity.class, next(connection));

        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        assertEquals("ordonnance.png", fileRow(editor, 0));
        fill(editor, 2024, 2, 15, "Ordonnance", "Ordonnance du jour");
        save(home, editor);
        AppTestSupport.waitFor(() -> uploaded(health(home, 0)) == 1);
        assertEquals(1, api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().getAsJsonArray("files").size());
    }

    @Test
    public void recordImagesOpenFullScreenDownloadedWhenNotStoredWithRetry() throws Exception {
        HomePatientActivity home = healthTab();
        PatientHealthAddOrEditActivity editor = openEditor(home, R.id.fab);
        fill(editor, 2024, 2, 15, "Imagerie", "IRM");
        pick(editor, image("irm.png"));
        save(home, editor);
        Health irm = health(home, 0);
        // Waits for the upload, so the server holds the image the new phone will fetch.
        AppTestSupport.waitFor(() -> uploaded(irm) == 1);

        // the same patient on a new phone: nothing stored, the records come with the login
        UserSessionManager.getInstance().logout(false);
        // The database is closed before its file is deleted; the next login refills the records,
        // but their images must be downloaded.
        DatabaseHelper.getInstance().close();
        RuntimeEnvironment.getApplication().deleteDatabase("LanreRo.db");
        HomePatientActivity phone = healthTab();
        assertEquals(List.of("IRM"), shownDescs(phone));
        editor = openEditor(phone, R.id.cardView, row(phone, 0));

        // Server cut off before the image is opened, so its download fails.
        System.setProperty(HttpClientConfig.SETTING, "http://127.0.0.1:" + AppTestSupport.closedPort());
        ViewGroup files = editor.findViewById(R.id.linearFiles);
        // Tapping the file name opens the viewer pager inside the editor.
        files.getChildAt(0).findViewById(R.id.txtFileName).performClick();
        ViewPager pager = editor.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // editor is reassigned above, so the lambda needs this effectively final copy.
        Activity viewer = editor;
        AppTestSupport.waitFor(() -> viewer.findViewById(R.id.btnRetry) != null
                && viewer.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        View retry = editor.findViewById(R.id.btnRetry);

        System.setProperty(HttpClientConfig.SETTING, api.url());
        // Retry with the server back loads the image into the PhotoView and hides the button.
        retry.performClick();
        PhotoView photo = editor.findViewById(R.id.img);
        AppTestSupport.waitFor(() -> photo.getDrawable() != null);
        assertEquals(View.GONE, retry.getVisibility());
        // Back hides the pager.
        editor.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
    }

    /** A record deleted through the app's manager with no one to tell is deleted on the server and in the app. */
    @Test
    public void recordDeletedWithoutACallbackIsDeletedOnTheServerAndInTheApp() throws Exception {
        logIn();
        seed(2022, 5, 1, "Analyse", "Bilan", 0);
        Health bilan = HealthSyncManager.getInstance().findHealths(null, null, null, null).get(0);
        // null callback: the deletion must still finish locally and on the server.
        HealthSyncManager.getInstance().deleteHealth(bilan, null);
        AppTestSupport.waitFor(() -> HealthSyncManager.getInstance().findHealths(null, null, null, null).isEmpty());
        assertEquals(0, api.user(EMAIL).getAsJsonArray("health").size());
    }

    /**
     * A file the server refuses (its record already holds three) is left in the app without its
     * image; a file added to that record once there is room again is still uploaded.
     */
    @Test
    public void fileAddedAfterARefusedOneIsStillUploaded() throws Exception {
        logIn();
        // Three uploaded files, the per-record maximum.
        seed(2022, 5, 1, "Analyse", "Bilan", 3);
        Health bilan = HealthSyncManager.getInstance().findHealths(null, null, null, null).get(0);
        addFile(bilan, "Bilan complet", "refus.png");
        AppTestSupport.waitFor(() -> state("refus.png") == null);  // error_400_65: the image dropped

        AtomicReference<Object> deleted = new AtomicReference<>();
        // An uploaded file, one with a server name, is deleted to make room.
        HealthFile uploadedFile = HealthFileSyncManager.getInstance().getHealthFiles(bilan).stream()
                .filter(f -> !f.getName().isEmpty()).findFirst().get();
        HealthFileSyncManager.getInstance().deleteHealthFile(uploadedFile,
                new HealthFileSyncManager.HealthFileCallback() {
                    @Override public void onSuccess() { deleted.set("ok"); }
                    @Override public void onError(ErrorCode error) { deleted.set(error); }
                });
        AppTestSupport.waitFor(() -> deleted.get() != null);
        // A String "ok" marks success, so an ErrorCode fails this assert.
        assertEquals("ok", deleted.get());
        // With two files on the server, the next one is accepted.
        addFile(bilan, "Bilan de suivi", "suite.png");
        AppTestSupport.waitFor(() -> state("suite.png") == null);  // renamed by the server once uploaded
        // Three again: the two kept plus suite.png; the refused file never reached the server.
        assertEquals(3, api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().getAsJsonArray("files").size());
    }

    /**
     * An image asked for while the phone has no network fails at once and is not fetched behind the
     * error; the image asked for once the network is back comes from the server.
     */
    @Test
    public void imageAskedForWithoutNetworkFailsOnceAndIsNotFetched() throws Exception {
        logIn();
        seed(2022, 5, 1, "Analyse", "Bilan", 2);
        Health bilan = HealthSyncManager.getInstance().findHealths(null, null, null, null).get(0);
        List<HealthFile> files = HealthFileSyncManager.getInstance().getHealthFiles(bilan);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the network later.
        NetworkInfo online = network.getActiveNetworkInfo();

        // No active network: the app sees the phone offline.
        shadowOf(network).setActiveNetworkInfo(null);
        List<Object> offline = new ArrayList<>();
        HealthFileSyncManager.getInstance().downloadImgFile(false, HealthFileSyncManager.getInstance().getHealthImgs(files.get(0)).get(0), into(offline));
        // The error is already there without a wait: error_1000 is reported at once.
        assertEquals(List.of(ErrorCode.error_1000), offline);

        shadowOf(network).setActiveNetworkInfo(online);
        List<Object> back = new ArrayList<>();
        // Another image is asked for, so its result cannot come from the first request.
        HealthFileSyncManager.getInstance().downloadImgFile(false, HealthFileSyncManager.getInstance().getHealthImgs(files.get(1)).get(0), into(back));
        AppTestSupport.waitFor(() -> !back.isEmpty());
        assertTrue(back.get(0) instanceof HealthImg);
        // offline still holds only the error: the first request gave no late success.
        assertEquals(List.of(ErrorCode.error_1000), offline);
    }

    // ---- steps -----------------------------------------------------------------------------

    private Intent preHome;

    /** Logged in from the launcher, tutorial done (on the API through the app's manager). */
    private void logIn() {
        // preHome is kept so tab can build the pre-home menu later, after seeding.
        preHome = loggedIn(EMAIL, PASSWORD);
    }

    /** The pre-home menu's Health button: the health tab. */
    private HomePatientActivity tab() {
        PreHomePatientActivity menu = start(PreHomePatientActivity.class, preHome);
        tap(menu.findViewById(R.id.btnHealth));
        // next(menu) is the intent the Health tap started; the home is built from it.
        return start(HomePatientActivity.class, next(menu));
    }

    private HomePatientActivity healthTab() {
        logIn();
        return tab();
    }

    /**
     * A record the patient made earlier, through the app's manager: private, with that many image
     * files, once they are uploaded.
     */
    private static void seed(int year, int month, int day, String type, String desc, int files) throws Exception {
        Calendar date = Calendar.getInstance();
        // clear zeroes all fields, so the date is local midnight.
        date.clear();
        date.set(year, month, day);
        // typeId stays 0 when no type has that name; if several match, the last one wins.
        long typeId = 0;
        for (HealthType t : ReferenceDataManager.getInstance().getHealthTypes()) {
            if (t.getName().equals(type)) typeId = t.getId();
        }
        Health health = new Health(0, date.getTimeInMillis() / 1000, typeId, desc,
                ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PRIVATE), 0,
                UserSessionManager.getInstance().getCurrentUser().getId());
        HealthFile[] healthFiles = new HealthFile[files];
        // Each file holds one image named desc + index + .png, e.g. Bilan0.png and Bilan1.png for
        // two files, read from a new PNG and marked NOT_UPLOADED.
        for (int i = 0; i < files; i++) {
            ArrayList<HealthImg> imgs = new ArrayList<>();
            imgs.add(new HealthImg(0, Files.readAllBytes(image(desc + i + ".png").toPath()), 0, 0, desc + i + ".png", 0,
                    HealthImg.eUploadState.NOT_UPLOADED.ordinal()));
            // A HealthFile with an empty name is not uploaded yet; uploaded() counts only named
            // ones.
            healthFiles[i] = new HealthFile(0, "", imgs, 0);
        }
        AtomicReference<Object> done = new AtomicReference<>();
        HealthSyncManager.getInstance().createHealth(health, healthFiles, new HealthSyncManager.HealthCallback() {
            @Override public void onSuccess(Health saved) { done.set(saved); }
            @Override public void onError(ErrorCode error) { done.set(error); }
        });
        AppTestSupport.waitFor(() -> done.get() != null);
        assertTrue(done.get() instanceof Health);
        // Waits until every file is named by the server, so callers start from an uploaded record.
        AppTestSupport.waitFor(() -> uploaded((Health) done.get()) == files);
    }

    /** A file of one image not yet uploaded, added to the record through the app's manager with a new description. */
    private static void addFile(Health health, String desc, String name) throws Exception {
        health.setDesc(desc);
        ArrayList<HealthImg> imgs = new ArrayList<>();
        imgs.add(new HealthImg(0, Files.readAllBytes(image(name).toPath()), 0, 0, name, 0,
                HealthImg.eUploadState.NOT_UPLOADED.ordinal()));
        AtomicReference<Object> done = new AtomicReference<>();
        // The new file carries the record's id; onUnchanged stores a String, which fails the
        // assert below.
        HealthSyncManager.getInstance().updateHealth(health, new HealthFile[]{new HealthFile(0, "", imgs, health.getId())},
                new HealthSyncManager.SaveCallback() {
                    @Override public void onSaved(Health saved) { done.set(saved); }
                    @Override public void onUnchanged() { done.set("unchanged"); }
                    @Override public void onSaveError(ErrorCode error) { done.set(error); }
                });
        AppTestSupport.waitFor(() -> done.get() != null);
        assertTrue(done.get() instanceof Health);
    }

    /** A callback that writes down what it is told: the image, or the error. */
    private static HealthFileSyncManager.HealthImgCallback into(List<Object> told) {
        return new HealthFileSyncManager.HealthImgCallback() {
            @Override public void onSuccess(HealthImg healthImg) { told.add(healthImg); }
            @Override public void onError(ErrorCode error) { told.add(error); }
        };
    }

    /** The record's files the app holds as uploaded (named by the server). */
    private static int uploaded(Health health) {
        // Counts files with a non-empty name, which an uploaded file gets from the server.
        int n = 0;
        for (HealthFile f : HealthFileSyncManager.getInstance().getHealthFiles(health)) {
            if (!f.getName().isEmpty()) n++;
        }
        return n;
    }

    /** The upload state of the app's image of that name, or null when it holds none. */
    private static HealthImg.eUploadState state(String name) {
        HealthImg img = HealthFileSyncManager.getInstance().getHealthImgByName(name);
        // The ordinal stored on the image maps back to the enum; null means no image of that name,
        // for example once the server has renamed it.
        return img == null ? null : HealthImg.eUploadState.values()[img.getEUploadStateOrdinal()];
    }

    /** The search drawer: date, type, event and visibility chosen, then OK. */
    private static void filter(HomePatientActivity home, int[] date, String type, String event, int visibility) {
        // Opens the search drawer from the menu; a null or 0 argument leaves that filter as it is.
        shadowOf(home).clickMenuItem(R.id.menu_action_search);
        if (date != null) {
            ((TextInputLayout) home.findViewById(R.id.tilDate)).getEditText().performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.getDatePicker().updateDate(date[0], date[1], date[2]);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.waitFor(() -> !picker.isShowing());
        }
        if (type != null) {
            select(home.findViewById(R.id.spinnerType), type);
        }
        if (event != null) {
            select(home.findViewById(R.id.spinnerEvent), event);
        }
        if (visibility != 0) {
            home.findViewById(visibility).performClick();
        }
        // OK applies the filters.
        home.findViewById(R.id.btnOk).performClick();
        AppTestSupport.waitFor(() -> true);
    }

    private static void select(Spinner spinner, String item) {
        // Selects the last item whose text equals item; nothing happens when none matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
    }

    private static Health health(HomePatientActivity home, int index) {
        // Reads the record from the adapter at that index, not from the row views.
        return ((HealthAdapter) list(home).getAdapter()).getItem(index).getHealth();
    }

    /**
     * Request intent of the last editor opened; save hands results back under it, so each save
     * must follow its own openEditor.
     */
    private Intent editorRequest;

    private PatientHealthAddOrEditActivity openEditor(HomePatientActivity home, int id) {
        // Searched from the content root, so id is found anywhere on the screen.
        return openEditor(home, id, home.findViewById(android.R.id.content));
    }

    private PatientHealthAddOrEditActivity openEditor(HomePatientActivity home, int id, View within) {
        within.findViewById(id).performClick();
        editorRequest = startedForResult(home);
        return start(PatientHealthAddOrEditActivity.class, editorRequest);
    }

    /** What the activity asked Android to open for a result (taken off both of Robolectric's records). */
    private static Intent startedForResult(Activity activity) {
        // Takes the intent off both of Robolectric's records of started activities, so later next
        // and peek calls do not see it; both must be the same object.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(intent == shadowOf(activity).getNextStartedActivity());
        return intent;
    }

    /** The form as a user fills it: date through the picker, type, description. */
    private static void fill(Activity editor, int year, int month, int day, String type, String desc) {
        ((TextInputLayout) editor.findViewById(R.id.tilDate)).getEditText().performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> !picker.isShowing());
        // Type and description are set directly, without the pick dialogs used for the date.
        select(editor.findViewById(R.id.spinnerType), type);
        ((TextInputLayout) editor.findViewById(R.id.tilDesc)).getEditText().setText(desc);
    }

    /** Saves the editor and hands its result back to the tab, as Android does. */
    private void save(HomePatientActivity home, Activity editor) {
        // Clicks save, waits until the editor finishes, then delivers its result code and intent
        // to the home under editorRequest.
        editor.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(editor::isFinishing);
        shadowOf(home).receiveResult(editorRequest, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppTestSupport.waitFor(() -> true);
    }

    /** "Add a file": Android's chooser answers with a file the test made. */
    private static void pick(Activity screen, File file) {
        screen.findViewById(R.id.btnAddFile).performClick();
        Intent chooser = startedForResult(screen);
        // The add-file button must start Android's chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A small PNG image made by the test. */
    private static File image(String name) throws Exception {
        return image(name, 200, 120);
    }

    /**
     * Written to the app's external files dir as a PNG of one color at the given size; the default
     * 200 by 120 is above the 70 px minimum.
     */
    private static File image(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String fileRow(Activity editor, int index) {
        View row = ((ViewGroup) editor.findViewById(R.id.linearFiles)).getChildAt(index);
        return ((TextView) row.findViewById(R.id.txtFileName)).getText().toString();
    }

    private static RecyclerView list(HomePatientActivity home) {
        RecyclerView recycler = home.findViewById(R.id.recycler);
        // Measured and laid out at 360 by 4000 before reading, so the rows are bound as children
        // and can be read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 360, 4000);
        return recycler;
    }

    private static View row(HomePatientActivity home, int index) {
        return list(home).getChildAt(index);
    }

    /** The descriptions the list shows, top to bottom. */
    private static List<String> shownDescs(HomePatientActivity home) {
        RecyclerView recycler = list(home);
        List<String> descs = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            descs.add(((TextView) recycler.getChildAt(i).findViewById(R.id.txtDesc)).getText().toString());
        }
        return descs;
    }

    /** Swipes a row open and presses one of its buttons. */
    private static void swipe(HomePatientActivity home, int index, int button) {
        // The row's swipe layout is opened without animation before the button inside it is
        // pressed.
        View row = row(home, index);
        ((com.daimajia.swipe.SwipeLayout) row.findViewById(R.id.swipeLayout)).open(false);
        row.findViewById(button).performClick();
        AppTestSupport.waitFor(() -> true);
    }

    private static void answer(android.support.v4.app.FragmentActivity home, String tag, int button) {
        // Waits for the tagged dialog fragment, presses the button, then waits until the fragment
        // is removed.
        AppTestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) ((AlertDialogFragment) dialog).getDialog()).getButton(button).performClick();
        AppTestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    private static String snackbar(Activity activity) {
        // The snackbar's text view appears after the error, so it is waited for before reading.
        AppTestSupport.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }
}
