/*
 * Covers a patient editing the emergency profile under Robolectric against a fresh ApiStandIn.
 * Each test logs in and reaches the emergency tab through the pre-home menu, then opens an editor
 * from a card and saves. The editor's result is fed back to the tab with receiveResult before the
 * test reads what the tab shows. Results are checked both on screen and in the user JSON and
 * catalogues the API holds. editCategory runs one scenario for all six categories, parameterised
 * by card id, editor class, counter id and JSON key. The read-only test builds its three
 * consultation views from EmergencyAccessTest's steps and ConsultationTest's access code.
 */
package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.next;
import static fr.lanrero.lanrero.AppTestSupport.snackbar;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.tap;
import static fr.lanrero.lanrero.AppTestSupport.text;
import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.utils.CountryCodes;

/** J36-J42: a patient edits the vitals and the six categories from the emergency tab; J64's read-only mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")  // tall enough for every row of an editor
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pre-home buttons are hit-tested on their drawn pixels
public class EmergencyProfileTest {

    /**
     * The patient account registered in setUp and logged in by emergencyTab.
     */
    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";
    private static final long PUBLIC = 1, EMERGENCY = 2, PRIVATE = 3;  // the stand-in's visibility ids

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        // Each test starts with no imc and no category links stored; the height test checks that
        // imc is still absent at its end.
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    // ---- J36 vitals ----------------------------------------------------------------------------

    @Test
    public void vitalsOfAPregnantWomanAreSavedAndShownAndAnUnchangedFormSendsNothing() {
        HomePatientActivity home = emergencyTab();
        Intent request = click(home, R.id.cardImc);
        ImcAddOrEditActivity imc = start(ImcAddOrEditActivity.class, request);
        // B_NEGATIVE is stored and shown as "B-".
        fill(imc, "165", "60", CountryCodes.BloodGroup.B_NEGATIVE);
        imc.findViewById(R.id.switchPregnancy).performClick();
        ((Spinner) imc.findViewById(R.id.spinnerFetusesNumber)).setSelection(2);
        ((TextInputLayout) imc.findViewById(R.id.tilPregnancyDate)).getEditText().performClick();
        // 73 days back is 10 weeks and 3 days, which the tab shows as 10 full weeks of amenorrhea.
        Calendar tenWeeksAgo = Calendar.getInstance();
        tenWeeksAgo.add(Calendar.DAY_OF_YEAR, -73);
        // Tapping the date field opens this picker dialog, which is then the most recently shown
        // dialog.
        com.tsongkha.spinnerdatepicker.DatePickerDialog picker =
                (com.tsongkha.spinnerdatepicker.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(tenWeeksAgo.get(Calendar.YEAR), tenWeeksAgo.get(Calendar.MONTH),
                tenWeeksAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker must be dismissed before the visibility button is pressed.
        AppTestSupport.waitFor(() -> !picker.isShowing());
        imc.findViewById(R.id.btnVisibilityPublic).performClick();
        // The editor has to finish with RESULT_OK, and its result is then delivered to the tab
        // that asked.
        back(home, request, save(imc));

        assertEquals("165 cm", text(home, R.id.txtSize));
        assertEquals("60 kg", text(home, R.id.txtWeight));
        assertEquals("B-", text(home, R.id.txtBloodGroup));
        // 60 kg / (1.65 m)² = 60 / 2.7225 ≈ 22.04, shown as "22.0" in the normal category.
        assertEquals("22.0\nCorpulence normale", text(home, R.id.txtImc));
        // Spinner position 2 is shown as 2 fetuses and stored as fetuses_count 2.
        assertEquals("2 fœtus", text(home, R.id.txtPregnancy));
        assertEquals("10 semaines d'aménorrhée", text(home, R.id.txtAmenorrheaWeek));
        ImageView visibility = home.findViewById(R.id.imgVisibility);
        // The visibility icon is identified through its shadow by the drawable resource it was
        // created from.
        assertEquals(R.drawable.public_rouge, shadowOf(visibility.getDrawable()).getCreatedFromResId());
        JsonObject stored = api.user(EMAIL).getAsJsonObject("imc");
        assertEquals(165, stored.get("size_cm").getAsInt());
        assertEquals("B-", stored.get("blood_group").getAsString());
        assertTrue(stored.get("pregnancy").getAsBoolean());
        assertEquals(2, stored.get("fetuses_count").getAsInt());
        assertEquals(PUBLIC, stored.get("visibility").getAsLong());

        // Reopening the vitals editor and saving with no change finishes with RESULT_CANCELED, and
        // the stored imc JSON stays equal to the earlier copy.
        imc = start(ImcAddOrEditActivity.class, click(home, R.id.cardImc));
        assertEquals(Activity.RESULT_CANCELED, save(imc));  // the unchanged path: nothing goes out
        assertEquals(stored, api.user(EMAIL).getAsJsonObject("imc"));
    }

    @Test
    public void anEmptyOrOutOfRangeHeightShowsTheErrorAndSendsNothing() {
        HomePatientActivity home = emergencyTab();
        ImcAddOrEditActivity imc = start(ImcAddOrEditActivity.class, click(home, R.id.cardImc));
        imc.findViewById(R.id.btnVisibilityPrivate).performClick();  // the height is then the first bad field
        // Three failing heights: empty, one below 40 and one above 250. Each leaves the size error
        // set and the editor open.
        for (String height : new String[] {"", "39", "251"}) {
            fill(imc, height, "60", CountryCodes.BloodGroup.A_POSITIVE);
            ((TextInputLayout) imc.findViewById(R.id.tilWeight)).getEditText().requestFocus();  // the cursor elsewhere
            imc.findViewById(R.id.fab).performClick();
            assertEquals("Valeur hors limites (taille : 40 à 250 cm).",
                    String.valueOf(((TextInputLayout) imc.findViewById(R.id.tilSize)).getError()));
            assertFalse(imc.isFinishing());
        }
        // No attempt reached the API, so the user still has no imc at all.
        assertNull(api.user(EMAIL).get("imc"));
    }

    /** The category of the IMC the stand-in computes, at each bound (18.5, 25, 30 belong to the upper one). */
    @Test
    public void imcCategoryFollowsItsBounds() {
        HomePatientActivity home = emergencyTab();
        // At 200 cm the IMC is weight / 4: 73 gives 18.25 (shown 18.3, underweight), 74 gives
        // 18.5, 100 gives 25.0 and 120 gives 30.0. Each of the last three lands exactly on a lower
        // bound.
        String[][] weightShown = {{"73", "18.3\nMaigreur"}, {"74", "18.5\nCorpulence normale"},
                {"100", "25.0\nSurpoids"}, {"120", "30.0\nObésité"}};
        // The text colours line up by index with the rows of weightShown.
        int[] colours = {R.color.imc_underweight, R.color.imc_normal, R.color.imc_overweight, R.color.imc_obese};
        for (int i = 0; i < weightShown.length; i++) {
            Intent request = click(home, R.id.cardImc);
            ImcAddOrEditActivity imc = start(ImcAddOrEditActivity.class, request);
            fill(imc, "200", weightShown[i][0], CountryCodes.BloodGroup.O_POSITIVE);
            imc.findViewById(R.id.btnVisibilityPrivate).performClick();
            back(home, request, save(imc));
            TextView shown = home.findViewById(R.id.txtImc);
            assertEquals(weightShown[i][1], shown.getText().toString());
            assertEquals(home.getResources().getColor(colours[i]), shown.getCurrentTextColor());
        }
    }

    // ---- J37-J42 categories ----------------------------------------------------------------------

    @Test
    public void diseases() {
        // Each key names both the link array in the user JSON and the catalogue the API serves for
        // that category.
        editCategory(R.id.cardDiseases, DiseasesEditActivity.class, R.id.txtDiseasesCount, "diseases");
    }

    @Test
    public void allergies() {
        editCategory(R.id.cardAllergies, AllergiesEditActivity.class, R.id.txtAllergiesCount, "allergies");
    }

    @Test
    public void treatments() {
        editCategory(R.id.cardTreatments, TreatmentsEditActivity.class, R.id.txtTreatmentsCount, "treatments");
    }

    @Test
    public void transplants() {
        editCategory(R.id.cardTransplants, TransplantsEditActivity.class, R.id.txtTransplantsCount, "transplants");
    }

    @Test
    public void vaccines() {
        editCategory(R.id.cardVaccine, VaccinesEditActivity.class, R.id.txtVaccineCount, "vaccines");
    }

    @Test
    public void medicalHistory() {
        editCategory(R.id.cardHistory, HistoriesEditActivity.class, R.id.txtHistoryCount, "histories");
    }

    /**
     * With the phone turned sideways the allergies editor scrolls, the more so as the patient's own
     * entries (each added once through "other") lengthen it: the "other" entry, ticked, dragged out of
     * sight and back, still takes the name typed in it.
     */
    @Test
    public void theOtherEntryTakesTheNameTypedAfterScrollingBack() {
        HomePatientActivity home = emergencyTab();
        // The leading "+" changes only the size and orientation within the current qualifiers,
        // turning the phone sideways for the editors opened afterwards.
        RuntimeEnvironment.setQualifiers("+w640dp-h360dp-land");
        for (String name : new String[] {"Kiwi", "Noix", "Fraise"}) {
            Intent request = click(home, R.id.cardAllergies);
            EmergencyHealthEditActivity editor = start(AllergiesEditActivity.class, request);
            RecyclerView recycler = editor.findViewById(R.id.recycler);
            // The "other" entry is the last adapter position; it is read again on each pass
            // because every saved name adds a row.
            int other = recycler.getAdapter().getItemCount() - 1;
            scrollTo(recycler, other).findViewById(R.id.check).performClick();
            while (recycler.canScrollVertically(-1)) {  // a finger drags the list back to its top
                recycler.scrollBy(0, -60);
                AppTestSupport.waitFor(() -> true);
            }
            ((EditText) scrollTo(recycler, other).findViewById(R.id.editOther)).setText(name);
            back(home, request, save(editor));
            // The typed name has to appear in the category's catalogue.
            assertTrue(catalogue("allergies").containsKey(name));
        }
    }

    /**
     * The editor lists its catalogue and an "other" entry; the patient ticks the first entry, ticks the
     * second and makes it private, adds "Kiwi" (not saved while its name is empty); the stand-in holds the three links and the emergency tab
     * counts them, also after logging out and in again, when the editor shows them ticked and saving
     * without a change sends nothing.
     */
    private void editCategory(int card, Class<? extends EmergencyHealthEditActivity> type, int counter, String key) {
        HomePatientActivity home = emergencyTab();
        Intent request = click(home, card);
        EmergencyHealthEditActivity editor = start(type, request);
        // Every row's view holder must already be bound here, which the class's tall-screen
        // qualifier provides.
        List<View> rows = rows(editor);
        Map<String, JsonObject> catalogue = catalogue(key);
        List<String> names = new ArrayList<>();
        for (View row : rows) names.add(label(row));
        // The last row is the "other" entry; the remaining labels, sorted, must equal the
        // catalogue names, sorted.
        assertEquals("Autre", names.remove(names.size() - 1));
        Collections.sort(names);
        List<String> expected = new ArrayList<>(catalogue.keySet());
        Collections.sort(expected);
        assertEquals(expected, names);

        // The first row is ticked and keeps its default visibility; the second is ticked and made
        // private.
        rows.get(0).findViewById(R.id.check).performClick();
        rows.get(1).findViewById(R.id.check).performClick();
        rows.get(1).findViewById(R.id.btnVisibilityPrivate).performClick();
        View other = rows.get(rows.size() - 1);
        other.findViewById(R.id.check).performClick();
        editor.findViewById(R.id.fab).performClick();  // a ticked "other" entry needs its name
        AppTestSupport.waitFor(() -> editor.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Champ obligatoire.", text(editor, android.support.design.R.id.snackbar_text));
        ((EditText) other.findViewById(R.id.editOther)).setText("Kiwi");
        // The expected links map catalogue id to visibility id: the first row's catalogue default,
        // PRIVATE for the second, and later EMERGENCY for the added name.
        Map<Long, Long> chosen = new HashMap<>();
        JsonObject first = catalogue.get(label(rows.get(0)));
        chosen.put(first.get("id").getAsLong(), first.get("visibility_id").getAsLong());
        chosen.put(catalogue.get(label(rows.get(1))).get("id").getAsLong(), PRIVATE);
        back(home, request, save(editor));

        assertEquals("3", text(home, counter));
        // The name typed in "other" joins the catalogue marked hidden.
        JsonObject kiwi = catalogue(key).get("Kiwi");
        assertTrue(kiwi.get("hidden").getAsBoolean());
        chosen.put(kiwi.get("id").getAsLong(), EMERGENCY);
        Map<Long, Long> stored = new HashMap<>();
        // The links the API holds for the user, keyed by id, must match the expected map exactly.
        for (JsonElement link : api.user(EMAIL).getAsJsonArray(key)) {
            stored.put(link.getAsJsonObject().get("id").getAsLong(), link.getAsJsonObject().get("visibility_id").getAsLong());
        }
        assertEquals(chosen, stored);

        // After a fresh logout and login, the counter still shows 3 and the editor reopens with
        // the same rows ticked.
        UserSessionManager.getInstance().logout(false);
        home = emergencyTab();
        assertEquals("3", text(home, counter));
        EmergencyHealthEditActivity reopened = start(type, click(home, card));
        List<String> ticked = new ArrayList<>();
        for (View row : rows(reopened)) {
            if (((CheckBox) row.findViewById(R.id.check)).isChecked()) {
                ticked.add(label(row));
                // Among the ticked rows, the private button is selected exactly when the row is
                // the second catalogue row chosen earlier.
                assertEquals(label(row).equals(label(rows.get(1))), row.findViewById(R.id.btnVisibilityPrivate).isSelected());
            }
        }
        Collections.sort(ticked);
        List<String> three = new ArrayList<>(List.of(label(rows.get(0)), label(rows.get(1)), "Kiwi"));
        Collections.sort(three);
        assertEquals(three, ticked);
        // An unchanged save keeps the editor open, so save(), which waits for finishing, is not
        // used here.
        reopened.findViewById(R.id.fab).performClick();
        assertFalse(reopened.isFinishing());  // nothing changed: nothing is sent
    }

    // ---- J64 consultation mode -----------------------------------------------------------------

    /**
     * The patient keeps one allergy of each visibility. The allergies card of the public view (a guest
     * typed his number), of the emergency view (an SMS code) and of the private view (a pro's
     * consultation code) opens them read-only, with only what that view may show.
     */
    @Test
    public void consultedCategoryOpensReadOnlyWithTheEntriesItsViewAllows() {
        HomePatientActivity home = emergencyTab();
        Intent request = click(home, R.id.cardAllergies);
        EmergencyHealthEditActivity editor = start(AllergiesEditActivity.class, request);
        // Row i gets level i: the first row public, the second emergency, the third private.
        int[] levels = {R.id.btnVisibilityPublic, R.id.btnVisibilityEmergency, R.id.btnVisibilityPrivate};
        List<String> names = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            View row = rows(editor).get(i);
            row.findViewById(R.id.check).performClick();
            row.findViewById(levels[i]).performClick();
            names.add(label(row));
        }
        back(home, request, save(editor));
        UserSessionManager.getInstance().logout(false);

        // The public view shows only the public allergy, and the emergency view reached through
        // the SMS code also shows the emergency one.
        ConsultationActivity publicView = EmergencyAccessTest.publicView(api);
        assertEquals(Set.of(names.get(0)), allergies(publicView, CountryCodes.eVisibility.PUBLIC));
        ConsultationActivity emergencyView = EmergencyAccessTest.emergencyView(api, publicView);
        assertEquals(Set.copyOf(names.subList(0, 2)), allergies(emergencyView, CountryCodes.eVisibility.EMERGENCY));

        // A pro logs in and asks for a consultation code from the same public view; the code read
        // through ConsultationTest then opens the private view, which shows all three allergies.
        AppTestSupport.registerVerifiedPro(api, "paul@example.org", PASSWORD);
        AppTestSupport.logIn("paul@example.org", PASSWORD);
        publicView.findViewById(R.id.btnConsultation).performClick();
        RequestAccessCodeActivity code = start(RequestAccessCodeActivity.class, next(publicView));
        code.findViewById(R.id.btnRequestCode).performClick();
        // The wait lasts until the snackbar shows the "code sent" string.
        AppTestSupport.waitFor(() -> code.getString(R.string.request_access_code_sent).equals(snackbar(code)));
        type(code, R.id.tilCode, ConsultationTest.consultationCode(api));
        code.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        assertEquals(Set.copyOf(names), allergies(start(ConsultationActivity.class, next(code)), CountryCodes.eVisibility.PRIVATE));
    }

    // ---- steps -----------------------------------------------------------------------------

    /** Logged in, tutorial done, on the emergency tab opened from the pre-home menu. */
    private HomePatientActivity emergencyTab() {
        Intent preHome = AppTestSupport.logIn(EMAIL, PASSWORD);
        // When isTutorialSeen reports true, disableTutorial is called, and the wait lasts until it
        // reports false.
        if (UserSessionManager.getInstance().isTutorialSeen()) {
            UserSessionManager.getInstance().disableTutorial();
            AppTestSupport.waitFor(() -> !UserSessionManager.getInstance().isTutorialSeen());
        }
        PreHomePatientActivity menu = start(PreHomePatientActivity.class, preHome);
        // The pre-home menu button is pressed with tap rather than performClick.
        tap(menu.findViewById(R.id.btnEmergency));
        return start(HomePatientActivity.class, next(menu));
    }

    /** The allergies card of a consultation view: the read-only list it opens (no save button, no boxes). */
    private static Set<String> allergies(ConsultationActivity view, CountryCodes.eVisibility visibility) {
        // The card's intent has to carry consultation mode and the view's visibility ordinal. The
        // viewer hides the fab, its rows have no check box, and names are read from R.id.txt
        // instead.
        Intent intent = click(view, R.id.cardAllergies);
        assertTrue(intent.getBooleanExtra("EXTRA_CONSULTATION_MODE", false));
        assertEquals(visibility.ordinal(), intent.getIntExtra("EXTRA_EVISIBILITY", -1));
        AllergiesEditActivity viewer = start(AllergiesEditActivity.class, intent);
        assertEquals(View.GONE, viewer.findViewById(R.id.fab).getVisibility());
        Set<String> shown = new HashSet<>();
        for (View row : rows(viewer)) {
            assertNull(row.findViewById(R.id.check));
            shown.add(((TextView) row.findViewById(R.id.txt)).getText().toString());
        }
        return shown;
    }

    /** The catalogue the stand-in serves, by the name the device shows. */
    private Map<String, JsonObject> catalogue(String key) {
        // The field is picked by the device language so the keys match the labels shown: name for
        // French, name_en otherwise. A repeated name keeps the last entry.
        String field = Locale.getDefault().getLanguage().equals("fr") ? "name" : "name_en";
        Map<String, JsonObject> byName = new HashMap<>();
        JsonArray items = api.catalogue(key);
        for (JsonElement e : items) byName.put(e.getAsJsonObject().get(field).getAsString(), e.getAsJsonObject());
        return byName;
    }

    private static List<View> rows(Activity editor) {
        RecyclerView recycler = editor.findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
            // every position must be on screen at once.
            rows.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** Scrolls the list until the row at that position shows; returns it. */
    private static View scrollTo(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        // scrollToPosition alone may not bind the row yet, so the wait lasts until its holder
        // exists.
        AppTestSupport.waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(View row) {
        // Editable rows carry their name as the check box text.
        return ((CheckBox) row.findViewById(R.id.check)).getText().toString();
    }

    private static void fill(ImcAddOrEditActivity imc, String size, String weight, CountryCodes.BloodGroup group) {
        ((TextInputLayout) imc.findViewById(R.id.tilSize)).getEditText().setText(size);
        ((TextInputLayout) imc.findViewById(R.id.tilWeight)).getEditText().setText(weight);
        ((Spinner) imc.findViewById(R.id.spinnerBloodGroup)).setSelection(group.ordinal() + 1);
    }

    /** Presses the save button and waits for the screen to close; returns its result code. */
    private static int save(Activity editor) {
        editor.findViewById(R.id.fab).performClick();
        // The result code is read only once the editor is finishing; an editor that stays open
        // keeps this wait going.
        AppTestSupport.waitFor(editor::isFinishing);
        return shadowOf(editor).getResultCode();
    }

    /** Back on the emergency tab with the editor's result. */
    private static void back(HomePatientActivity home, Intent request, int resultCode) {
        // The editor's result is handed to the tab through its shadow with the original request
        // intent, as a returning activity's result would be.
        assertEquals(Activity.RESULT_OK, resultCode);
        shadowOf(home).receiveResult(request, resultCode, new Intent());
    }

    private static Intent click(Activity activity, int id) {
        // The intent the click started is returned for the caller to start or inspect.
        activity.findViewById(id).performClick();
        return next(activity);
    }
}
