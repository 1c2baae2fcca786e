package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Pro;

/** J31, J32: from the pro's home, the profile icon opens his profile; contact info and specialities. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProProfileTest {

    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi();
        // ProHomeTest's constants are reused because profile() logs in through ProHomeTest.home().
        AppTestSupport.registerVerifiedPro(api, ProHomeTest.PRO, ProHomeTest.PASSWORD);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static ProfileProActivity profile() {
        HomeProActivity home = ProHomeTest.home();
        // The click is only recorded on the home's shadow, so the profile is built by hand from
        // that intent.
        home.findViewById(R.id.btnIconProfileToolbar).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileProActivity.class.getName(), next.getComponent().getClassName());
        ProfileProActivity profile = Robolectric.buildActivity(ProfileProActivity.class, next).setup().get();
        // The form's fields appear only once the profile has loaded, so the ADELI field's presence
        // marks the page as ready.
        AppTestSupport.waitFor(() -> profile.findViewById(R.id.tilCodeAdeli) != null);
        return profile;
    }

    private static TextInputLayout field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void editedContactInfoAndCodesAreSavedOnTheServer() {
        ProfileProActivity profile = profile();
        // These starting values come from the account that registerVerifiedPro set up, so these
        // expectations change with it.
        assertEquals("751234567", field(profile, R.id.tilCodeAdeli).getEditText().getText().toString());
        assertEquals("+33142000000", field(profile, R.id.tilTelPro).getEditText().getText().toString());
        assertEquals("Durand", field(profile, R.id.tilLastName).getEditText().getText().toString());

        type(profile, R.id.tilLastName, "Dupont");
        type(profile, R.id.tilTelPro, "+33143000000");
        type(profile, R.id.tilCodeAdeli, "");  // a pro with only an RPPS
        type(profile, R.id.tilCodeRPPS, "12345678901");
        type(profile, R.id.tilCodeFiness, "12345678901234");
        profile.fab.performClick();

        // First the in-memory pro's ADELI must become empty, which shows the session took the
        // save; the snackbar is awaited separately because it may come later.
        AppTestSupport.waitFor(() -> "".equals(((Pro) UserSessionManager.getInstance().getCurrentUser()).getCodeAdeli()));
        AppTestSupport.waitFor(() -> profile.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Profil mis \u00e0 jour.",
                ((TextView) profile.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Each edited field is stored as typed, including the empty ADELI.
        JsonObject stored = api.user(ProHomeTest.PRO);
        assertEquals("Dupont", stored.get("lastname").getAsString());
        assertEquals("+33143000000", stored.get("pro_phone").getAsString());
        assertEquals("", stored.get("adeli").getAsString());
        assertEquals("12345678901", stored.get("rpps").getAsString());
        assertEquals("12345678901234", stored.get("finess").getAsString());
    }

    @Test
    public void aSaveAnsweredAfterTheScreenWasLeftIsKeptOnTheServer() {
        HomeProActivity home = ProHomeTest.home();
        home.findViewById(R.id.btnIconProfileToolbar).performClick();
        // The controller is kept so the screen's lifecycle can be driven after the save is
        // clicked.
        ActivityController<ProfileProActivity> screen = Robolectric.buildActivity(ProfileProActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ProfileProActivity profile = screen.get();
        AppTestSupport.waitFor(() -> profile.findViewById(R.id.tilCodeAdeli) != null);
        type(profile, R.id.tilLastName, "Dupont");
        profile.fab.performClick();
        screen.pause().stop().destroy();  // the user leaves before the reply

        // The session's user still takes the new name after the screen is destroyed, so finishing
        // the save must not depend on the activity.
        AppTestSupport.waitFor(() -> "Dupont".equals(UserSessionManager.getInstance().getCurrentUser().getLastName()));
        assertEquals("Dupont", api.user(ProHomeTest.PRO).get("lastname").getAsString());
    }

    @Test
    public void aCodeOfTheWrongLengthShowsTheFormErrorAndSendsNothing() {
        ProfileProActivity profile = profile();
        // The lengths are chosen to fail every check at once: 5, 3 and 7 digits, where the
        // successful save used 9, 11 and 14.
        type(profile, R.id.tilCodeAdeli, "12345");
        type(profile, R.id.tilCodeRPPS, "123");
        type(profile, R.id.tilCodeFiness, "4400012");
        profile.fab.performClick();

        assertEquals("Num\u00e9ro ADELI invalide.", field(profile, R.id.tilCodeAdeli).getError().toString());
        assertEquals("Num\u00e9ro RPPS invalide.", field(profile, R.id.tilCodeRPPS).getError().toString());
        assertEquals("Num\u00e9ro FINESS invalide.", field(profile, R.id.tilCodeFiness).getError().toString());
        // The overlay stays hidden and the stored ADELI is unchanged, so nothing was sent.
        assertEquals(View.GONE, profile.findViewById(R.id.frameLoading).getVisibility());
        assertEquals("751234567", api.user(ProHomeTest.PRO).get("adeli").getAsString());
    }

    @Test
    public void specialitiesCheckedInTheEditorAreSavedAndListed() {
        ProfileProActivity profile = profile();
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(1).select();
        AppTestSupport.waitFor(() -> profile.getCurrentTab() == fr.lanrero.lanrero.utils.CountryCodes.ProProfileTab.SPECIALITY);
        // On this tab the fab opens the speciality editor for a result instead of saving.
        profile.fab.performClick();

        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(ProfileProSpecialityEditActivity.class.getName(), request.intent.getComponent().getClassName());
        ProfileProSpecialityEditActivity editor = Robolectric.buildActivity(ProfileProSpecialityEditActivity.class, request.intent).setup().get();
        ListView list = editor.findViewById(R.id.list);
        // All six rows must exist before the loop below, or a wanted speciality could be skipped.
        AppTestSupport.waitFor(() -> list.getChildCount() == 6);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i)).getText().toString();
            // The two rows are clicked by name, whatever positions they hold.
            if (name.equals("Cardiologie") || name.equals("P\u00e9diatrie")) list.performItemClick(list.getChildAt(i), i, i);
        }
        editor.findViewById(R.id.fab).performClick();
        AppTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Robolectric does not forward the editor's result, so it is delivered by hand with null
        // data; the list below therefore cannot come from the result's extras.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, null);
        List<String> shown = new ArrayList<>();
        // shownNames refills the same list on every poll, so after the wait it holds the last
        // read.
        AppTestSupport.waitFor(() -> shownNames(profile, shown).size() == 2);
        assertEquals(List.of("Cardiologie", "P\u00e9diatrie"), shown);
        assertEquals("[{\"id\":2,\"pro_id\":" + api.user(ProHomeTest.PRO).get("id").getAsLong() + "},{\"id\":3,\"pro_id\":"
                + api.user(ProHomeTest.PRO).get("id").getAsLong() + "}]", api.user(ProHomeTest.PRO).get("specialism").toString());
    }

    /** The names the specialities page lists now. */
    private static List<String> shownNames(ProfileProActivity profile, List<String> names) {
        // The list is cleared first, so repeated polls by waitFor never accumulate names.
        names.clear();
        // The page is found by fragment type; get() throws if no ProSpecialityFragment exists yet.
        View page = profile.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProSpecialityFragment).findFirst().get().getView();
        RecyclerView recycler = page.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }
}
