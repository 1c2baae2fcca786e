/*
 * Drives the patient's events screens through Robolectric against an API server started in setUp,
 * where a verified patient is registered, and stopped in tearDown. Each test logs in with
 * AppTestSupport.loggedIn, whose intent builds the pre-home menu; tab taps one of its buttons and
 * builds the home activity from the intent that tap started. Data is seeded through addEvent and
 * addHealth, which call the app's own sync managers and so need an open session. Several tests
 * then log out and log in again, so the list shows what the login brings back. Forms are built
 * from the intent their host started for a result, and save hands their result back to the host.
 * Assertions read both the shown cards and the JSON the server stored, through serverEvents and
 * api.user.
 */
package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.loggedIn;
import static fr.lanrero.lanrero.AppTestSupport.tap;
import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.EventSyncManager;
import fr.lanrero.lanrero.managers.HealthSyncManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;

import com.tsongkha.spinnerdatepicker.DatePickerDialog;

/** J50-J55: the events tab of a logged-in patient and its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pre-home buttons are hit-tested on their drawn pixels
public class EventsTest {

    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";
    /**
     * Seconds since the epoch at local midnight of 1 March 2020, as seconds() builds it; Calendar
     * months count from zero, so MARCH is 2.
     */
    private static final long MARCH_2020 = seconds(2020, Calendar.MARCH, 1);
    /**
     * The cards show this date as 14/06/21.
     */
    private static final long JUNE_2021 = seconds(2021, Calendar.JUNE, 14);

    /**
     * The API server for the current test, new in each setUp; serverEvents and api.user read what
     * it stored for the patient.
     */
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        AppTestSupport.registerVerifiedPatient(api, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        // Stopped after each test, so the next setUp starts a new server with no events.
        api.stop();
    }

    @Test
    public void tabListsTheEventsReturnedAtLoginNewestFirstWithTheirRecordCount() {
        // This first login only opens a session, which addEvent and addHealth need for the current
        // user's id.
        loggedIn(EMAIL, PASSWORD);
        long fracture = addEvent("Fracture", "Chute au ski", MARCH_2020);
        addEvent("Grippe", "Fi\u00e8vre", JUNE_2021);
        addHealth("Radio du poignet", fracture);
        // Logging out and back in makes the tab list the events that the second login returns, not
        // the ones just added in this session.
        UserSessionManager.getInstance().logout(false);

        RecyclerView list = eventList(eventsTab(loggedIn(EMAIL, PASSWORD)));
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        // card gives date, record count, title and description. Grippe (2021) is the newer one and
        // comes first with no record; Fracture (2020) comes second with its one linked record.
        assertEquals(Arrays.asList("14/06/21", "0", "Grippe", "Fi\u00e8vre"), card(list, 0));
        assertEquals(Arrays.asList("01/03/20", "1", "Fracture", "Chute au ski"), card(list, 1));
    }

    @Test
    public void fabCreatesEventsSavedOnTheServerAndListedNewestFirst() {
        HomePatientActivity home = eventsTab(loggedIn(EMAIL, PASSWORD));
        // fab finds the add button beside the list, and openForResult checks that the click
        // started the event form for a result.
        PatientEventAddOrEditActivity form = openForResult(home, fab(home));
        pickDate(form, 2021, Calendar.JUNE, 14);
        type(form, R.id.tilTitle, "Op\u00e9ration");
        type(form, R.id.tilDesc, "Genou droit");
        save(home, form);

        RecyclerView list = eventList(home);
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("14/06/21", "0", "Op\u00e9ration", "Genou droit"), card(list, 0));
        // The first event in the server's array is the one just created. Its timestamp equals
        // JUNE_2021, so the picked date is stored as local midnight in seconds.
        JsonObject saved = serverEvents().get(0).getAsJsonObject();
        assertEquals("Op\u00e9ration", saved.get("title").getAsString());
        assertEquals(JUNE_2021, saved.get("timestamp").getAsLong());

        // The gap of more than 68 years exceeds 2^31 seconds, so the order is checked for
        // timestamps whose difference does not fit in an int.
        PatientEventAddOrEditActivity older = openForResult(home, fab(home));
        pickDate(older, 1950, Calendar.MARCH, 10);  // more than 68 years before the first one
        type(older, R.id.tilTitle, "Rougeole");
        type(older, R.id.tilDesc, "Enfance");
        save(home, older);
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        // The 1950 event sits at position 1, below the 2021 one.
        assertEquals("Rougeole", text(list.getChildAt(1), R.id.txtTitle));
    }

    @Test
    public void formRefusesEmptyFieldsCutsOverlongTextAndKeepsTheDateWithinBounds() {
        HomePatientActivity home = eventsTab(loggedIn(EMAIL, PASSWORD));
        PatientEventAddOrEditActivity form = openForResult(home, fab(home));
        // Saving an empty form sets the required-field error error_400_1 on the date field.
        form.findViewById(R.id.fab).performClick();
        assertEquals(form.getString(R.string.error_400_1), ((TextInputLayout) form.findViewById(R.id.tilDate)).getError());
        // A date after today is pulled back to today, compared through the same DateFormatter on
        // the current time in seconds.
        pickDate(form, Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);  // after today
        assertEquals(DateFormatter.formatDate(System.currentTimeMillis() / 1000), text(form, R.id.tilDate));
        // A date older than 120 years is raised to today minus 120 years; oldest is computed the
        // same way, so both format to the same day.
        pickDate(form, 1800, Calendar.JANUARY, 1);  // more than 120 years ago
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.YEAR, -120);
        assertEquals(DateFormatter.formatDate(oldest.getTimeInMillis() / 1000), text(form, R.id.tilDate));

        // 51 and 251 characters are typed, and the fields keep only 50 and 250.
        type(form, R.id.tilTitle, repeat('t', 51));
        type(form, R.id.tilDesc, repeat('d', 251));
        assertEquals(50, text(form, R.id.tilTitle).length());
        assertEquals(250, text(form, R.id.tilDesc).length());
        // A title of spaces only counts as empty and gets the same error as a missing date.
        type(form, R.id.tilTitle, "  ");
        form.findViewById(R.id.fab).performClick();
        assertEquals(form.getString(R.string.error_400_1), ((TextInputLayout) form.findViewById(R.id.tilTitle)).getError());
        // The form stays open and the server still holds no event.
        assertFalse(form.isFinishing());
        assertEquals(0, serverEvents().size());
    }

    @Test
    public void tappingAnEventEditsItOnTheServerAndInTheList() {
        // The pre-home intent is taken before addEvent and used after it, so the list shows the
        // event added in this session without a second login.
        Intent preHome = loggedIn(EMAIL, PASSWORD);
        addEvent("Grippe", "Fi\u00e8vre", MARCH_2020);
        HomePatientActivity home = eventsTab(preHome);
        RecyclerView list = eventList(home);
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);

        // The card's cardView opens the form in edit mode, filled from that event.
        PatientEventAddOrEditActivity form = openForResult(home, list.getChildAt(0).findViewById(R.id.cardView));
        form.findViewById(R.id.fab).performClick();  // nothing changed: nothing is sent
        assertTrue(form.isFinishing());
        // An unchanged save finishes the form with RESULT_CANCELED and no result for the list.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());

        form = openForResult(home, list.getChildAt(0).findViewById(R.id.cardView));
        assertEquals("Grippe", text(form, R.id.tilTitle));
        type(form, R.id.tilTitle, "Grippe A");
        save(home, form);
        // The card count stays at one after an edit, so the wait is on the card's title instead.
        AppTestSupport.waitFor(() -> card(list, 0).get(2).equals("Grippe A"));
        assertEquals(Arrays.asList("01/03/20", "0", "Grippe A", "Fi\u00e8vre"), card(list, 0));
        assertEquals("Grippe A", serverEvents().get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void seeDataLinkedListsExactlyTheEventsRecords() {
        loggedIn(EMAIL, PASSWORD);
        long fracture = addEvent("Fracture", "Chute au ski", MARCH_2020);
        addEvent("Grippe", "Fi\u00e8vre", JUNE_2021);
        addHealth("Radio du poignet", fracture);
        addHealth("Pl\u00e2tre", fracture);
        // eventId 0 means no event, so this record must not appear on any event's screen.
        addHealth("Prise de sang", 0);
        UserSessionManager.getInstance().logout(false);
        HomePatientActivity home = eventsTab(loggedIn(EMAIL, PASSWORD));
        RecyclerView list = eventList(home);
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);

        // Position 1 is Fracture, the older event.
        PatientEventAddOrEditActivity form = openForResult(home, list.getChildAt(1).findViewById(R.id.cardView));
        form.findViewById(R.id.btnSeeDataLinked).performClick();
        // The see-data button starts the linked-records screen with the event's id as
        // EXTRA_EVENT_ID; the test builds that screen from this intent itself.
        Intent seeData = shadowOf(form).getNextStartedActivity();
        assertEquals(fracture, seeData.getLongExtra("EXTRA_EVENT_ID", 0));
        PatientEventSeeDataLinkedActivity linked =
                Robolectric.buildActivity(PatientEventSeeDataLinkedActivity.class, seeData).setup().get();
        RecyclerView records = linked.findViewById(R.id.recycler);
        // Exactly Fracture's two records are shown: the unlinked record and Grippe add none.
        AppTestSupport.waitFor(() -> records.getChildCount() == 2);
        assertEquals("Fracture", ((TextView) linked.findViewById(R.id.txtCenterToolbar)).getText().toString());
        List<String> descs = Arrays.asList(text(records.getChildAt(0), R.id.txtDesc), text(records.getChildAt(1), R.id.txtDesc));
        // containsAll is used because the order of the two records is not asserted.
        assertTrue(descs.containsAll(Arrays.asList("Radio du poignet", "Pl\u00e2tre")));
    }

    @Test
    public void swipeDeleteWithTheBoxCheckedDeletesTheEventAndItsRecords() {
        loggedIn(EMAIL, PASSWORD);
        long fracture = addEvent("Fracture", "Chute au ski", MARCH_2020);
        addHealth("Radio du poignet", fracture);
        UserSessionManager.getInstance().logout(false);
        HomePatientActivity home = eventsTab(loggedIn(EMAIL, PASSWORD));
        RecyclerView list = eventList(home);
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);

        // swipeDelete turns delete mode on from the menu and presses the card's delete button,
        // returning its dialog.
        AlertDialog dialog = swipeDelete(home, 0);
        // Checking the box asks for the linked records to be deleted with the event.
        dialog.findViewById(R.id.check).performClick();
        confirm(dialog);
        // The adapter's item count reaching 0 marks the event gone from the list.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, serverEvents().size());
        // Both the server and the app's local records lose the linked record.
        assertEquals(0, api.user(EMAIL).getAsJsonArray("health").size());
        assertTrue(HealthSyncManager.getInstance().findHealths(null, null, null, null).isEmpty());
    }

    @Test
    public void deleteOffersTheBoxOnlyForAnEventWithRecordsAndUnlinksThemWhenUnchecked() {
        loggedIn(EMAIL, PASSWORD);
        long fracture = addEvent("Fracture", "Chute au ski", MARCH_2020);
        addEvent("Grippe", "Fi\u00e8vre", JUNE_2021);
        addHealth("Radio du poignet", fracture);
        UserSessionManager.getInstance().logout(false);
        HomePatientActivity home = eventsTab(loggedIn(EMAIL, PASSWORD));
        RecyclerView list = eventList(home);
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);

        AlertDialog dialog = swipeDelete(home, 0);  // Grippe: no records, no box
        assertNull(dialog.findViewById(R.id.check));
        confirm(dialog);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Position 0 is now Fracture; confirming without touching the box keeps its record.
        confirm(swipeDelete(home, 0));  // Fracture, box left unchecked
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);

        assertEquals(0, serverEvents().size());
        JsonObject kept = api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject();
        // The kept record's event_id is 0 on the server and locally, so it is no longer linked.
        assertEquals(0, kept.get("event_id").getAsLong());
        assertEquals(0, HealthSyncManager.getInstance().findHealths(null, null, null, null).get(0).getEventId());
    }

    /** J55: a record linked to an event picked, then to one created, on the link screen (EDIT_HEALTH). */
    @Test
    public void linkScreenFromAHealthRecordReturnsThePickedOrANewEvent() {
        loggedIn(EMAIL, PASSWORD);
        long fracture = addEvent("Fracture", "Chute au ski", MARCH_2020);
        addHealth("Radio du poignet", 0);
        UserSessionManager.getInstance().logout(false);
        // The health tab, reached through the pre-home menu's health button.
        HomePatientActivity home = tab(loggedIn(EMAIL, PASSWORD), R.id.btnHealth);
        RecyclerView records = home.findViewById(R.id.recycler);
        AppTestSupport.waitFor(() -> records.getChildCount() == 1);

        // The record row's event button opens the link screen for a result.
        PatientEventLinkActivity link = openForResult(home, records.getChildAt(0).findViewById(R.id.btnEvent), PatientEventLinkActivity.class);
        RecyclerView events = eventList(link);
        AppTestSupport.waitFor(() -> events.getChildCount() == 1);
        // Tapping a card finishes the link screen at once with the picked event and
        // EXTRA_EVENT_CREATION false.
        events.getChildAt(0).findViewById(R.id.cardView).performClick();
        assertTrue(link.isFinishing());
        Event picked = shadowOf(link).getResultIntent().getParcelableExtra("EXTRA_EVENT");
        assertEquals(fracture, picked.getId());
        assertFalse(shadowOf(link).getResultIntent().getBooleanExtra("EXTRA_EVENT_CREATION", true));
        // The link result goes back to home, which links the record; the row's event icon turning
        // visible marks the link as done.
        shadowOf(home).receiveResult(link.getIntent(), Activity.RESULT_OK, shadowOf(link).getResultIntent());
        AppTestSupport.waitFor(() -> records.getChildAt(0).findViewById(R.id.imgEvent).getVisibility() == View.VISIBLE);
        assertEquals(fracture, api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().get("event_id").getAsLong());

        // Second round: the form opened from the link screen's add button creates the event to
        // link.
        link = openForResult(home, records.getChildAt(0).findViewById(R.id.btnEvent), PatientEventLinkActivity.class);
        PatientEventAddOrEditActivity form = openForResult(link, fab(link));
        pickDate(form, 2021, Calendar.JUNE, 14);
        type(form, R.id.tilTitle, "Grippe");
        type(form, R.id.tilDesc, "Fi\u00e8vre");
        // save hands the form's result to the link screen, which then finishes with the new event
        // and EXTRA_EVENT_CREATION true.
        save(link, form);
        AppTestSupport.waitFor(link::isFinishing);
        Event created = shadowOf(link).getResultIntent().getParcelableExtra("EXTRA_EVENT");
        assertTrue(shadowOf(link).getResultIntent().getBooleanExtra("EXTRA_EVENT_CREATION", false));
        assertEquals("Grippe", created.getTitle());
        // Index 1 of the server's events is the new one, after Fracture, and its id matches the
        // one returned.
        assertEquals(created.getId(), serverEvents().get(1).getAsJsonObject().get("id").getAsLong());
        shadowOf(home).receiveResult(link.getIntent(), Activity.RESULT_OK, shadowOf(link).getResultIntent());
        // The local record is waited on first, then the server's event_id is checked.
        AppTestSupport.waitFor(() -> HealthSyncManager.getInstance().findHealths(null, null, null, null).get(0).getEventId() == created.getId());
        assertEquals(created.getId(), api.user(EMAIL).getAsJsonArray("health").get(0).getAsJsonObject().get("event_id").getAsLong());
    }

    // ---- steps -----------------------------------------------------------------------------

    /** The pre-home menu's events button: the home screen on its events tab, its list shown. */
    private static HomePatientActivity eventsTab(Intent preHomeIntent) {
        return tab(preHomeIntent, R.id.btnEvent);
    }

    /**
     * Builds the pre-home activity from the login intent, taps the given button with
     * AppTestSupport.tap, builds the home from the intent that tap started, and waits until its
     * list view exists; btnEvent gives the events tab, btnHealth the health tab.
     */
    private static HomePatientActivity tab(Intent preHomeIntent, int button) {
        PreHomePatientActivity preHome = Robolectric.buildActivity(PreHomePatientActivity.class, preHomeIntent).setup().get();
        tap(preHome.findViewById(button));
        HomePatientActivity home = Robolectric.buildActivity(HomePatientActivity.class,
                shadowOf(preHome).getNextStartedActivity()).setup().get();
        AppTestSupport.waitFor(() -> home.findViewById(R.id.recycler) != null);
        return home;
    }

    /** An event saved through the app's manager (a session is open); returns its id. */
    static long addEvent(String title, String desc, long timestamp) {
        // The id stays 0 until a callback runs; onError stores -1, so the wait also ends on
        // failure and callers get -1.
        AtomicLong id = new AtomicLong();
        // Built with id 0; the id returned through onEventAdded is the one used afterwards. The
        // owner is the session's current user, so a session must be open.
        Event event = new Event(0L, timestamp, title, desc, UserSessionManager.getInstance().getCurrentUser().getId());
        EventSyncManager.getInstance().addEvent(event, new EventSyncManager.EventAddCallback() {
            @Override public void onEventAdded(Event added) { id.set(added.getId()); }
            @Override public void onError(ErrorCode error) { id.set(-1); }
        });
        AppTestSupport.waitFor(() -> id.get() != 0);
        return id.get();
    }

    /** A private record of now, of the first type, saved through the app's manager (a session is open), linked to eventId (0: none). */
    static void addHealth(String desc, long eventId) {
        // done holds the saved Health or the ErrorCode; the assert after the wait fails the test
        // on an error.
        AtomicReference<Object> done = new AtomicReference<>();
        // Dated now in seconds, of the first health type, with the private visibility id.
        Health health = new Health(0, System.currentTimeMillis() / 1000, ReferenceDataManager.getInstance().getHealthTypes().get(0).getId(),
                desc, ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PRIVATE), eventId,
                UserSessionManager.getInstance().getCurrentUser().getId());
        // null files: the record is created without any.
        HealthSyncManager.getInstance().createHealth(health, null, new HealthSyncManager.HealthCallback() {
            @Override public void onSuccess(Health saved) { done.set(saved); }
            @Override public void onError(ErrorCode error) { done.set(error); }
        });
        AppTestSupport.waitFor(() -> done.get() != null);
        assertTrue(done.get() instanceof Health);
    }

    private static RecyclerView eventList(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** The events tab's add button. */
    private static View fab(Activity home) {
        // Looked up from the list's parent, so the fab beside this list is returned.
        return ((View) eventList(home).getParent()).findViewById(R.id.fab);
    }

    /** Date, count, title and description of the card at that position. */
    private static List<String> card(RecyclerView list, int position) {
        // Children are read as laid out, so position 0 is the top card.
        View card = list.getChildAt(position);
        return Arrays.asList(text(card, R.id.txtDate), text(card, R.id.txtCount), text(card, R.id.txtTitle),
                text(card, R.id.txtDesc));
    }

    /** Clicks a view that starts the event form for a result, and shows that form. */
    private static PatientEventAddOrEditActivity openForResult(Activity host, View view) {
        return openForResult(host, view, PatientEventAddOrEditActivity.class);
    }

    /**
     * Clicks view, takes the next intent the host started for a result, checks it targets type,
     * and builds that activity from it with create, start and resume.
     */
    private static <T extends Activity> T openForResult(Activity host, View view, Class<T> type) {
        view.performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The form's save button; once the form is done its result goes back to the host. */
    private static void save(Activity host, Activity form) {
        // Clicks the form's save button and waits until it finishes, then delivers its result code
        // and intent to the host under the form's own request intent, since each activity was
        // built on its own.
        form.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(form::isFinishing);
        shadowOf(host).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** Delete mode from the menu, then the delete button of the card at that position: its dialog. */
    private static AlertDialog swipeDelete(HomePatientActivity home, int position) {
        shadowOf(home).clickMenuItem(R.id.menu_action_delete);
        RecyclerView list = eventList(home);
        AppTestSupport.waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(R.id.btnDelete).performClick();
        // The dialog is a DialogFragment tagged TAG_DIALOG_DELETE_EVENT; the wait covers its being
        // added after the click.
        AppTestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_EVENT") != null);
        return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_EVENT")).getDialog();
    }

    private static void confirm(AlertDialog dialog) {
        // Presses OK and waits until the dialog is gone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> !dialog.isShowing());
    }

    /** Opens the date field's picker, turns it to that date and presses OK. */
    private static void pickDate(Activity form, int year, int month, int day) {
        ((TextInputLayout) form.findViewById(R.id.tilDate)).getEditText().performClick();
        // The latest dialog is the picker the click on the date field opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as in Calendar.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> !picker.isShowing());
    }

    /**
     * For a TextInputLayout id: reads its inner EditText.
     */
    private static String text(Activity activity, int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getEditText().getText().toString();
    }

    /**
     * For a plain TextView inside parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The event array the server holds for the patient.
     */
    private JsonArray serverEvents() {
        return api.user(EMAIL).getAsJsonArray("event");
    }

    private static long seconds(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes all fields first, so the result is local midnight; seconds(2021,
        // Calendar.JUNE, 14) is midnight of 14 June 2021 divided down to seconds.
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis() / 1000;
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n '\0' characters, each replaced by c: repeat('t', 3) gives "ttt".
        return new String(new char[n]).replace('\0', c);
    }
}
