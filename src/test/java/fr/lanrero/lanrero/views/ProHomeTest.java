package fr.lanrero.lanrero.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.utils.CountryCodes;

/** J33, J34: a logged-in professional's home, his patients' list, its search, and opening a record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProHomeTest {

    /**
     * Package-visible, together with PASSWORD and home(), so that ProProfileTest reuses the same
     * account and login path.
     */
    static final String PRO = "paul@example.org";
    static final String PASSWORD = "Secret123!";

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        // The pro must exist before the grantAccess calls below name him.
        AppTestSupport.registerVerifiedPro(api, PRO, PASSWORD);
        registerPatient("alice@example.org", "Martin", "Alice");
        registerPatient("chloe@example.org", "Bernard", "Chlo\u00e9");
        registerPatient("zoe@example.org", "Petit", "Zo\u00e9");   // gives no access
        api.grantAccess("alice@example.org", PRO, "permanent");
        api.grantAccess("chloe@example.org", PRO, "provisional");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** A patient account as the sign-up makes it (born 1990-02-03; the pro's list needs no validated phone). */
    private static void registerPatient(String email, String lastname, String firstname) {
        // Holds either "ok" or the ErrorCode, so a failed registration fails the assertion with
        // the error instead of only timing out.
        AtomicReference<Object> done = new AtomicReference<>();
        UserSessionManager.getInstance().registerPatient(email, PASSWORD, lastname, firstname, "1990-02-03",
                "F\u00e9minin", null, null, new UserSessionManager.PatientRegisterCallback() {
                    @Override public void onSuccess() { done.set("ok"); }
                    @Override public void onError(ErrorCode error) { done.set(error); }
                });
        AppTestSupport.waitFor(() -> done.get() != null);
        assertEquals("ok", done.get());
        // Each registration leaves that patient logged in. Logging out stops the next registration
        // or the pro's login from starting inside a patient session.
        UserSessionManager.getInstance().logout(false);
    }

    /** The professional logs in from the launcher and lands on his home, patients tab. */
    static HomeProActivity home() {
        Intent next = AppTestSupport.logIn(PRO, PASSWORD);
        assertEquals(HomeProActivity.class.getName(), next.getComponent().getClassName());
        // The user object is captured so the wait below can tell when the home's own login has
        // replaced it with a different instance.
        Object loggedIn = UserSessionManager.getInstance().getCurrentUser();
        HomeProActivity home = Robolectric.buildActivity(HomeProActivity.class, next).setup().get();
        // The pro home logs in again when it starts (AbsActivity.foreground) and then reloads its tab.
        AppTestSupport.waitFor(() -> UserSessionManager.getInstance().getCurrentUser() != loggedIn);
        return home;
    }

    private static RecyclerView list(HomeProActivity home) {
        return home.findViewById(R.id.recycler);
    }

    /** The names the list shows now, in order. */
    private static List<String> names(HomeProActivity home) {
        RecyclerView recycler = list(home);
        // A RecyclerView creates children only for the rows it lays out, so equal counts mean
        // every item is bound. This holds only while all items fit on the 640dp-high screen set by
        // @Config.
        AppTestSupport.waitFor(() -> recycler.getChildCount() == recycler.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        // Children are read in layout order, which is the order shown on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private static SearchView search(HomeProActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar menu is inflated after the activity starts, so the search item may not exist
        // yet.
        AppTestSupport.waitFor(() -> toolbar.getMenu().findItem(R.id.menu_action_search) != null);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_action_search);
        // The item is expanded first so that its action view is the live SearchView the tests type
        // into.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    private static View row(HomeProActivity home, String name) {
        RecyclerView recycler = list(home);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Matching is on the exact displayed name and only among bound rows, so callers wait
            // for the list first.
            if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void thePatientsWhoGaveAccessAreListedAndTheSearchFiltersThem() {
        HomeProActivity home = home();
        List<String> names = names(home);
        // Two rows, not three: the patient who granted nothing is absent.
        assertEquals(2, names.size());
        // containsAll is used because this test does not fix the order of the list.
        assertTrue(names.containsAll(List.of("Martin Alice", "Bernard Chlo\u00e9")));

        View alice = row(home, "Martin Alice");
        TextView aliceAccess = alice.findViewById(R.id.txtAccessType);
        assertEquals("Permanent", aliceAccess.getText().toString());
        // A permanent access is drawn in the accent colour and a provisional one in the error
        // colour.
        assertEquals(ContextCompat.getColor(home, R.color.colorAccent), aliceAccess.getCurrentTextColor());
        TextView chloeAccess = row(home, "Bernard Chlo\u00e9").findViewById(R.id.txtAccessType);
        assertEquals("Provisoire", chloeAccess.getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.text_color_error), chloeAccess.getCurrentTextColor());
        // Age counts whole years since the registered birth date, so a birthday not yet reached
        // this year does not count.
        int age = Period.between(LocalDate.of(1990, 2, 3), LocalDate.now()).getYears();
        assertEquals(age + " ans", ((TextView) alice.findViewById(R.id.txtAge)).getText().toString());

        SearchView search = search(home);
        // With submit false the query is only set, so the list must filter on the text change
        // alone.
        search.setQuery("chlo", false);
        assertEquals(List.of("Bernard Chlo\u00e9"), names(home));
        search.setQuery("dupont", false);
        // When nothing matches, the list is empty rather than unfiltered.
        assertEquals(List.of(), names(home));
        // Clearing the query brings back the full list.
        search.setQuery("", false);
        assertEquals(2, names(home).size());
    }

    @Test
    public void eachNameTokenMatchesAnyPartOfLastAndFirstNameIgnoringCase() {
        HomeProActivity home = home();
        SearchView search = search(home);
        // An upper-case query still matches a mixed-case name.
        search.setQuery("MARTIN", false);
        assertEquals(List.of("Martin Alice"), names(home));
        // The token zz matches nobody, yet one patient is still shown through bern, so a patient
        // is kept when any single token matches part of a name.
        search.setQuery("zz, bern", false);
        assertEquals(List.of("Bernard Chlo\u00e9"), names(home));
        // With a double space and one token per patient, both patients are listed.
        search.setQuery("alice  chlo\u00e9", false);
        assertEquals(2, names(home).size());
    }

    @Test
    public void tappingAPatientFetchesHisRecordAndOpensItsPrivateView() {
        HomeProActivity home = home();
        // names() is called for its wait: it returns only once every row is bound, so row() can
        // find the row to tap.
        names(home);
        row(home, "Martin Alice").performClick();

        AppTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent consultation = shadowOf(home).getNextStartedActivity();
        // The record is requested in the private view, passed as that visibility value's ordinal.
        assertEquals(CountryCodes.eVisibility.PRIVATE.ordinal(), consultation.getIntExtra("EXTRA_EVISIBILITY", -1));
        // The loading overlay is hidden again once the record fetch has completed.
        assertEquals(View.GONE, home.findViewById(R.id.frameLoading).getVisibility());
        // Robolectric only records the intent, so the consultation screen is started by hand from
        // it.
        ConsultationActivity privateView = AppTestSupport.start(ConsultationActivity.class, consultation);
        assertEquals("Alice Martin", AppTestSupport.text(privateView, R.id.txtCenterToolbar));
    }

    @Test
    public void aPatientWhoWithdrewHisAccessSinceLoginIsNotOpened() {
        HomeProActivity home = home();
        names(home);
        api.revokeAccess("alice@example.org", PRO);
        row(home, "Martin Alice").performClick();

        AppTestSupport.waitFor(() -> home.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(home.getString(R.string.error_400_71),
                ((TextView) home.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.frameLoading).getVisibility());
        // No activity was started, so the record screen did not open.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withNoUserInSessionTheListStaysEmptyAndTheSearchFiltersNothing() {
        // Built with no intent and no login, so there is no current user.
        HomeProActivity home = Robolectric.buildActivity(HomeProActivity.class).setup().get();
        search(home).setQuery("chlo", false);
        AppTestSupport.waitFor(() -> true);
        // With no user the list's adapter is never set, and filtering the search does not create
        // one.
        assertEquals(null, list(home).getAdapter());
    }
}
