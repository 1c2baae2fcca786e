package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.atMenu;
import static fr.lanrero.lanrero.AppTestSupport.next;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.tap;
import static fr.lanrero.lanrero.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.utils.CountryCodes;

/** J14, J15, J35, J6: a verified patient from the pre-home menu to the home tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pre-home buttons are hit-tested on their drawn pixels
public class PatientHomeTest {

    /**
     * Credentials registered in setUp and reused by every login in the class.
     */
    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        // The API must be running before registering, since registration writes the patient to it.
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void tutorialEndsOnTheMenuWhoseButtonsOpenTheirTab() {
        // On the first login, before the tutorial is done, the menu finishes at once and hands on
        // to the vitals form, shown as step 8 of 8.
        PreHomePatientActivity preHome = start(PreHomePatientActivity.class, logIn());
        assertTrue(preHome.isFinishing());
        ImcAddOrEditActivity imc = start(ImcAddOrEditActivity.class, next(preHome));
        assertEquals("Étape 8/8 : mes mesures", text(imc, R.id.txtCenterToolbar));
        saveVitals(imc);

        // Once the vitals are saved, the menu opens again and stays, because the server record's
        // tuto flag is now false.
        preHome = start(PreHomePatientActivity.class, next(imc));
        assertFalse(preHome.isFinishing());
        assertFalse(api.user(EMAIL).get("tuto").getAsBoolean());

        // Each row pairs a menu button with the bottom-navigation item that the home screen it
        // launches must select; the same menu instance is reused for all four launches.
        int[][] buttonTab = {{R.id.btnEmergency, R.id.tab_emergency}, {R.id.btnHealth, R.id.tab_health},
                {R.id.btnEvent, R.id.tab_events}, {R.id.btnQRCode, R.id.tab_qr}};
        for (int[] bt : buttonTab) {
            tap(preHome.findViewById(bt[0]));
            HomePatientActivity home = start(HomePatientActivity.class, next(preHome));
            assertEquals(bt[1], ((BottomNavigationView) home.findViewById(R.id.bottomNav)).getSelectedItemId());
        }
        // The profile button opens no tab: it launches the profile screen directly, so only the
        // intent's class name is checked.
        tap(preHome.findViewById(R.id.btnProfile));
        assertEquals(ProfilePatientActivity.class.getName(), next(preHome).getComponent().getClassName());
    }

    @Test
    public void shopButtonOpensTheShopInACustomTab() {
        PreHomePatientActivity preHome = atMenu(EMAIL, PASSWORD);
        preHome.findViewById(R.id.btnBuy).performClick();
        Intent tab = next(preHome);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("www.paratamtam.com", tab.getData().getHost());
        assertEquals("lanrero", tab.getData().getQueryParameter("search_query"));
        // The custom-tabs session extra is what tells a Custom Tab launch apart from a plain
        // browser view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void emergencyTabShowsTheDataStoredAtLogin() {
        PreHomePatientActivity preHome = start(PreHomePatientActivity.class, logIn());
        saveVitals(start(ImcAddOrEditActivity.class, next(preHome)));
        // Logging out and in again makes the home screen show what the login fetched from the
        // server, not what the form left in memory.
        UserSessionManager.getInstance().logout(false);

        preHome = start(PreHomePatientActivity.class, logIn());
        tap(preHome.findViewById(R.id.btnEmergency));
        HomePatientActivity home = start(HomePatientActivity.class, next(preHome));
        assertEquals("172 cm", text(home, R.id.txtSize));
        assertEquals("65 kg", text(home, R.id.txtWeight));
        assertEquals("A+", text(home, R.id.txtBloodGroup));
        assertEquals("Oui", text(home, R.id.txtOrganDonor));
        assertEquals("Non", text(home, R.id.txtBloodTransfusion));
        // The index is 65 / 1.72², about 21.97, shown to one decimal as 22.0 with its corpulence
        // label on the next line.
        assertEquals("22.0\nCorpulence normale", text(home, R.id.txtImc));
        ImageView visibility = home.findViewById(R.id.imgVisibility);
        // The emergency visibility chosen in saveVitals shows as the red emergency drawable.
        assertEquals(R.drawable.urgence_rouge, shadowOf(visibility.getDrawable()).getCreatedFromResId());

        int[][] cardCounter = {{R.id.cardDiseases, R.id.txtDiseasesCount}, {R.id.cardAllergies, R.id.txtAllergiesCount},
                {R.id.cardTreatments, R.id.txtTreatmentsCount}, {R.id.cardTransplants, R.id.txtTransplantsCount},
                {R.id.cardVaccine, R.id.txtVaccineCount}, {R.id.cardHistory, R.id.txtHistoryCount}};
        Class<?>[] editors = {DiseasesEditActivity.class, AllergiesEditActivity.class, TreatmentsEditActivity.class,
                TransplantsEditActivity.class, VaccinesEditActivity.class, HistoriesEditActivity.class};
        for (int i = 0; i < editors.length; i++) {
            // Counters stay hidden while a category has no entries; each card must open its editor
            // with consultation mode off, and the default of true makes a missing extra fail the
            // check.
            assertEquals(View.GONE, home.findViewById(cardCounter[i][1]).getVisibility());  // no entries yet
            home.findViewById(cardCounter[i][0]).performClick();
            Intent editor = next(home);
            assertEquals(editors[i].getName(), editor.getComponent().getClassName());
            assertFalse(editor.getBooleanExtra("EXTRA_CONSULTATION_MODE", true));
        }
        home.findViewById(R.id.cardImc).performClick();
        // The IMC card passes the stored measures to its editor as a parcelable, so the size is
        // the 172 cm entered earlier.
        Imc edited = next(home).getParcelableExtra("EXTRA_IMC");
        assertEquals(172, edited.getSizeCm());
    }

    @Test
    public void returnFromBackgroundReloadsTheVisibleTab() {
        PreHomePatientActivity preHome = atMenu(EMAIL, PASSWORD);
        tap(preHome.findViewById(R.id.btnEmergency));
        // Built through a controller rather than start, so the test can drive pause, stop and
        // restart itself.
        ActivityController<HomePatientActivity> home =
                Robolectric.buildActivity(HomePatientActivity.class, next(preHome)).setup();
        // The en dash shows that no size is stored yet.
        assertEquals("–", text(home.get(), R.id.txtSize));

        // While the screen is stopped, the vitals change on the server through the manager, as if
        // they were entered elsewhere.
        home.pause().stop();
        Imc imc = new Imc();  // entered meanwhile: the patient's vitals now on the server
        imc.setPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
        imc.setSizeCm(180);
        imc.setWeightKg(80);
        imc.setBloodGroup("O-");
        imc.setVisibilityId(ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PRIVATE));
        AtomicBoolean saved = new AtomicBoolean();
        // Only onSuccess sets the flag; no change or an error leaves it false, so the wait below
        // does not end on those.
        EmergencyHealthManager.getInstance().updateImc(imc, new EmergencyHealthManager.ImcCallback() {
            @Override public void onUnchanged() { }
            @Override public void onSuccess() { saved.set(true); }
            @Override public void onError(ErrorCode error) { }
        });
        AppTestSupport.waitFor(saved::get);
        // A stopped screen does not pick up the server change by itself.
        assertEquals("–", text(home.get(), R.id.txtSize));

        // Restart, start and resume replay a return from the background; the reload is
        // asynchronous, hence the wait for the new size before the blood group is checked.
        home.restart().start().resume();
        AppTestSupport.waitFor(() -> "180 cm".equals(text(home.get(), R.id.txtSize)));
        assertEquals("O-", text(home.get(), R.id.txtBloodGroup));
    }

    // ---- steps -----------------------------------------------------------------------------

    /** Logs in through ConnectionActivity's form; returns the screen it opens. */
    private Intent logIn() {
        return AppTestSupport.logIn(EMAIL, PASSWORD);
    }

    /** The vitals form filled as a user does: 172 cm, 65 kg, A+, organ donor, emergency visibility. */
    private static void saveVitals(ImcAddOrEditActivity imc) {
        ((TextInputLayout) imc.findViewById(R.id.tilSize)).getEditText().setText("172");
        ((TextInputLayout) imc.findViewById(R.id.tilWeight)).getEditText().setText("65");
        ((Spinner) imc.findViewById(R.id.spinnerBloodGroup)).setSelection(CountryCodes.BloodGroup.A_POSITIVE.ordinal() + 1);
        // Turning on organ donor and choosing emergency visibility produce the Oui and the red
        // icon checked later; the spinner selection above is the enum ordinal shifted by one.
        imc.findViewById(R.id.switchOrganDonor).performClick();
        imc.findViewById(R.id.btnVisibilityEmergency).performClick();
        // The save button finishes the form only after the request, hence the wait.
        imc.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(imc::isFinishing);
        // the tutorial ends once the server has taken it (the next screen opens meanwhile)
        AppTestSupport.waitFor(() -> !UserSessionManager.getInstance().isTutorialSeen());
    }
}
