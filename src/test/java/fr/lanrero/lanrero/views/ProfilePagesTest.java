package fr.lanrero.lanrero.views;

import static fr.lanrero.lanrero.AppTestSupport.atMenu;
import static fr.lanrero.lanrero.AppTestSupport.start;
import static fr.lanrero.lanrero.AppTestSupport.tap;
import static fr.lanrero.lanrero.AppTestSupport.text;
import static fr.lanrero.lanrero.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.AppTestSupport;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.AccessManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.utils.AppUtils;

/** J25-J28, J66-J72: the pages of a logged-in patient's profile, reached from the pre-home menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pre-home buttons are hit-tested on their drawn pixels
public class ProfilePagesTest {

    private static final String EMAIL = "alice@example.org";
    private static final String PASSWORD = "Secret123!";
    private static final String PAUL = "paul@example.org";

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

    // ---- emergency contacts ------------------------------------------------------------------

    /** J27, J26: the form refuses a contact without name or phone, then adds one, pending. */
    @Test
    public void addsAnEmergencyContactPendingUntilConfirmed() {
        ProfilePatientActivity profile = profile(R.string.profile_tab_emergency_contact);
        // The form is opened through the page's fab; see contactForm.
        AlertDialog form = contactForm(profile);
        // Saving an empty form flags both required fields, and the dialog stays open, so the
        // button does not dismiss on invalid input.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Champ obligatoire.", error(form, R.id.tilLastName));
        assertEquals("Champ obligatoire.", error(form, R.id.tilTel));
        assertTrue(form.isShowing());

        type(form, R.id.tilLastName, "Durand");
        type(form, R.id.tilFirstName, "Marc");
        type(form, R.id.tilTel, "+33612345678");
        type(form, R.id.tilCity, "Lyon");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView list = list(profile, ProfilePatientEmergencyContactFragment.class);
        // The test waits on the adapter's count because the new contact may be added before it is
        // laid out.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        View card = card(list, 0);
        assertEquals("Durand Marc", text(card, R.id.txtName));
        assertEquals("+33612345678", text(card, R.id.txtTel));
        assertEquals(View.VISIBLE, card.findViewById(R.id.viewPending).getVisibility());
        JsonObject stored = api.user(EMAIL).getAsJsonArray("close").get(0).getAsJsonObject();
        assertEquals("+33612345678", stored.get("phone").getAsString());
        assertTrue(stored.get("pending").getAsBoolean());
    }

    /** J26, J28: the contacts returned at login are listed; delete mode, then confirm, removes one. */
    @Test
    public void deletesAnEmergencyContactAfterConfirmation() {
        ProfilePatientActivity profile = profile(R.string.profile_tab_emergency_contact);
        AlertDialog form = contactForm(profile);
        type(form, R.id.tilLastName, "Durand");
        type(form, R.id.tilFirstName, "Marc");
        type(form, R.id.tilTel, "+33612345678");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView first = list(profile, ProfilePatientEmergencyContactFragment.class);
        AppTestSupport.waitFor(() -> first.getAdapter().getItemCount() == 1);

        // After logging out and reopening the profile, the contact can only come from what the new
        // login returns, not from the earlier add.
        UserSessionManager.getInstance().logout(false);
        profile = profile(R.string.profile_tab_emergency_contact);
        RecyclerView list = list(profile, ProfilePatientEmergencyContactFragment.class);
        // Asserted without waiting, so the contact must already be listed when the tab is shown.
        assertEquals(1, list.getAdapter().getItemCount());
        deleteTheOnlyCard(profile, list, "TAG_DIALOG_DELETE_CONTACT");
        assertEquals(0, api.user(EMAIL).getAsJsonArray("close").size());
    }

    // ---- accesses ----------------------------------------------------------------------------

    /** J67, J66: the form refuses a missing name and a malformed e-mail, then grants and shows the code. */
    @Test
    public void grantsAnAccessAndShowsItsCode() {
        ProfilePatientActivity profile = profile(R.string.profile_tab_access);
        Fragment page = page(profile, AccessListFragment.class);
        assertEquals("Les accès temporaires expirent au bout de 24 heures.", text(page.getView(), R.id.txtInfo));
        profile.fab.performClick();
        Intent add = next(profile);
        ProfilePatientAccessAddOrEditActivity form = start(ProfilePatientAccessAddOrEditActivity.class, add);
        // A malformed e-mail and a missing last name are both reported by the same submit.
        type(form, R.id.tilMail, "paul@example");
        form.findViewById(R.id.fab).performClick();
        assertEquals("Champ obligatoire.", error(form, R.id.tilLastName));
        assertEquals("Adresse e-mail invalide.", error(form, R.id.tilMail));

        // Grants a provisional access and returns the form's result intent.
        Intent result = grant(form, "Martin", "Paul", PAUL, R.id.radioProvisional);
        JsonObject stored = api.user(EMAIL).getAsJsonArray("access").get(0).getAsJsonObject();
        String code = stored.get("access_code").getAsString();
        assertEquals("Code : " + code, text(form.getWindow().getDecorView(), R.id.txtCode));
        assertEquals(PAUL, stored.get("email").getAsString());

        // The form's result is handed to the profile by hand, because Robolectric does not deliver
        // it.
        shadowOf(profile).receiveResult(add, Activity.RESULT_OK, result);
        RecyclerView list = list(profile, AccessListFragment.class);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Martin Paul", text(card(list, 0), R.id.txtName));
        assertEquals("Code : " + code, text(card(list, 0), R.id.txtCode));
    }

    /** J68: tapping an access opens it; renewing gives a new code, on the card and on the server. */
    @Test
    public void renewsTheCodeOfAnAccess() {
        ProfilePatientActivity profile = profile(R.string.profile_tab_access);
        profile.fab.performClick();
        Intent add = next(profile);
        shadowOf(profile).receiveResult(add, Activity.RESULT_OK,
                grant(start(ProfilePatientAccessAddOrEditActivity.class, add), "Martin", "Paul", PAUL, R.id.radioPermanent));
        RecyclerView list = list(profile, AccessListFragment.class);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The current code is kept so the wait below can detect the renewal.
        String oldCode = text(card(list, 0), R.id.txtCode);

        // Tapping a card opens the same form, this time for an existing access.
        card(list, 0).findViewById(R.id.cardView).performClick();
        Intent edit = next(profile);
        ProfilePatientAccessAddOrEditActivity form = start(ProfilePatientAccessAddOrEditActivity.class, edit);
        // Saving the existing access without changes renews its code.
        form.findViewById(R.id.fab).performClick();
        Intent result = closeCodeDialog(form);
        // The form marks its result as an edit.
        assertTrue(result.getBooleanExtra("EXTRA_ACCESS_EDIT", false));
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, result);
        // The test waits until the card's code text differs from the old one.
        AppTestSupport.waitFor(() -> !oldCode.equals(text(card(list, 0), R.id.txtCode)));
        String code = api.user(EMAIL).getAsJsonArray("access").get(0).getAsJsonObject().get("access_code").getAsString();
        assertEquals("Code : " + code, text(card(list, 0), R.id.txtCode));
    }

    /** J69: delete mode, the card's delete button and the confirmation revoke the access. */
    @Test
    public void revokesAnAccess() {
        ProfilePatientActivity profile = profile(R.string.profile_tab_access);
        profile.fab.performClick();
        Intent add = next(profile);
        shadowOf(profile).receiveResult(add, Activity.RESULT_OK,
                grant(start(ProfilePatientAccessAddOrEditActivity.class, add), "Martin", "Paul", PAUL, R.id.radioPermanent));
        RecyclerView list = list(profile, AccessListFragment.class);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

        deleteTheOnlyCard(profile, list, "TAG_DIALOG_DELETE_ACCESS");
        assertEquals(0, api.user(EMAIL).getAsJsonArray("access").size());
    }

    /**
     * The expiry rule: a provisional access lives the CONFIG duration from its creation (here 0 hours:
     * expired at once), a permanent one never expires.
     */
    @Test
    public void provisionalAccessExpiresAfterTheConfigDurationPermanentNever() {
        // With zero hours, a provisional access is already expired when it is created.
        api.setAccessTempDuration(0);
        ProfilePatientActivity profile = profile(R.string.profile_tab_access);
        assertEquals("Les accès temporaires expirent au bout de 0 heures.",
                text(page(profile, AccessListFragment.class).getView(), R.id.txtInfo));
        // One access of each type is granted in turn, and each form's result is returned before
        // the next starts.
        for (int type : new int[]{R.id.radioProvisional, R.id.radioPermanent}) {
            profile.fab.performClick();
            Intent add = next(profile);
            shadowOf(profile).receiveResult(add, Activity.RESULT_OK,
                    grant(start(ProfilePatientAccessAddOrEditActivity.class, add), "Martin", "Paul", PAUL, type));
        }
        RecyclerView list = list(profile, AccessListFragment.class);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        for (int i = 0; i < 2; i++) {
            View card = card(list, i);
            // The order of the cards is not fixed, so each card's type decides what is expected:
            // the expired marker is visible for provisional and invisible, not gone, for
            // permanent.
            boolean provisional = text(card, R.id.txtAccessType).equals("Provisoire");
            assertEquals(provisional ? View.VISIBLE : View.INVISIBLE, card.findViewById(R.id.viewExpired).getVisibility());
        }
        JsonArray stored = api.user(EMAIL).getAsJsonArray("access");
        for (int i = 0; i < 2; i++) {
            JsonObject access = stored.get(i).getAsJsonObject();
            // An access whose access_type is 2 must expire at its creation date, which is creation
            // plus zero hours; any other must have an expiration of 0.
            long expected = access.get("access_type").getAsLong() == 2 ? access.get("creation_date").getAsLong() : 0;
            assertEquals(expected, access.get("expiration_date").getAsLong());
        }
    }

    /**
     * A doctor's access granted before the app holds the names of his specialities (no reference
     * data fetched yet): it is created and stored, with no speciality names.
     */
    @Test
    public void doctorAccessGrantedBeforeTheSpecialityNamesAreFetchedIsStoredWithoutThem() {
        String doctor = "durand@example.org";
        AppTestSupport.registerVerifiedPro(api, doctor, PASSWORD);
        // Logging in through the manager alone means no speciality names have been fetched.
        Pro pro = (Pro) logInThroughTheManager(doctor);
        LinkedHashMap<Long, Speciality> specialities = new LinkedHashMap<>();
        specialities.put(2L, new Speciality(2, "Cardiologie"));
        AtomicReference<Object> saved = new AtomicReference<>();
        UserSessionManager.getInstance().updatePro(pro, specialities, new UserSessionManager.ProUpdateCallback() {
            @Override public void onSuccess() { saved.set("ok"); }
            @Override public void onError(ErrorCode error) { saved.set(error); }
        });
        AppTestSupport.waitFor(() -> saved.get() != null);
        assertEquals("ok", saved.get());
        UserSessionManager.getInstance().logout(false);

        Patient patient = (Patient) logInThroughTheManager(EMAIL);
        // The access is built for the patient's id and names the doctor's e-mail; the
        // constructor's other arguments are taken as they stand.
        Access access = new Access(0, "Paul", "Durand", doctor, 0, 0, 1, null, true, false, null, null, null, patient.getId());
        AtomicReference<Object> created = new AtomicReference<>();
        // Each outcome leaves a different value: a string for success or a patient, the access
        // itself for a doctor, or the ErrorCode.
        AccessManager.getInstance().createAccess(access, new AccessManager.CreateAccessCallback() {
            @Override public void onSuccess() { created.set("success"); }
            @Override public void onCreatedPatient(Access a) { created.set("patient"); }
            @Override public void onCreatedDoctor(Access a) { created.set(a); }
            @Override public void onError(ErrorCode error) { created.set(error); }
        });
        AppTestSupport.waitFor(() -> created.get() != null);
        // assertSame shows that onCreatedDoctor ran and received the very object that was passed
        // in.
        assertSame(access, created.get());
        assertEquals("[2]", api.user(EMAIL).getAsJsonArray("access").get(0).getAsJsonObject().get("doctor_specialism").toString());
        List<Access> accesses = AccessManager.getInstance().getAccesses();
        assertEquals(1, accesses.size());
        assertTrue(accesses.get(0).isDoctor());
        // Locally, the speciality names stay empty because none were fetched.
        assertEquals("", accesses.get(0).getDoctorSpecialities());
    }

    // ---- activity log ------------------------------------------------------------------------

    /** J70: the consultations the server recorded are listed at login, and again after a re-sync. */
    @Test
    public void listsWhoConsultedTheRecord() {
        AppTestSupport.registerVerifiedPatient(api, "bob@example.org", PASSWORD);
        // A second patient consults the record before the profile is opened.
        api.consult(EMAIL, "bob@example.org", 1, 3, "203.0.113.7");   // permanent access, private view
        // The controller is kept so the lifecycle can be driven later.
        ActivityController<ProfilePatientActivity> controller = profileController(R.string.profile_tab_activity);
        ProfilePatientActivity profile = controller.get();
        RecyclerView list = list(profile, ActivityListFragment.class);
        // No wait: the consultation recorded before login must already be listed.
        assertEquals(1, list.getAdapter().getItemCount());
        View card = card(list, 0);
        assertEquals("Martin Alice", text(card, R.id.txtName));
        assertEquals("Adresse IP : 203.0.113.7", text(card, R.id.txtIp));
        assertEquals("Permanent", text(card, R.id.txtAccessType));
        // a permanent access is shown in the accent colour, as on the access cards
        assertEquals(ContextCompat.getColor(profile, R.color.colorAccent),
                ((TextView) card.findViewById(R.id.txtAccessType)).getCurrentTextColor());

        // A second consultation is added after the page has loaded.
        api.consult(EMAIL, "bob@example.org", 2, 2, "203.0.113.8");
        // Pausing and stopping, then restarting and resuming, triggers the re-sync; the list
        // reaches 2 only if the page reloads on return.
        controller.pause().stop();
        controller.restart().start().resume();
        AppTestSupport.waitFor(() -> list(profile, ActivityListFragment.class).getAdapter().getItemCount() == 2);
    }

    // ---- plan --------------------------------------------------------------------------------

    /** J71, J72: the health tab's plan button opens the plan page; a plan's terms, then the store, which answers unpaid. */
    @Test
    public void healthTabPlanButtonOpensThePlansAndTheStoreLeavesTheFreePlanUnpaid() {
        PreHomePatientActivity preHome = atMenu(EMAIL, PASSWORD);
        // tap is used rather than performClick because these buttons are hit-tested on their drawn
        // pixels.
        tap(preHome.findViewById(R.id.btnHealth));
        HomePatientActivity home = start(HomePatientActivity.class, next(preHome));
        home.findViewById(R.id.btnSubscription).performClick();
        ProfilePatientActivity profile = start(ProfilePatientActivity.class, next(home));
        View page = page(profile, ProfilePatientSubscriptionFragment.class).getView();
        assertEquals("Offre actuelle : Gratuit", text(page, R.id.txtSubscription));
        LinearLayout plans = page.findViewById(R.id.linearSubscription);
        // Child 0 is the free plan and child 1 the paid one, as the next two tests rely on.
        assertEquals(2, plans.getChildCount());
        plans.getChildAt(1).performClick();
        AppTestSupport.waitFor(() -> dialog(profile, "TAG_DIALOG_SUBSCRIBE") != null);
        assertEquals("Premium", ((TextView) dialog(profile, "TAG_DIALOG_SUBSCRIBE").findViewById(R.id.alertTitle)).getText().toString());
        // Confirming goes to the store, which answers unpaid, so the plan must stay free.
        dialog(profile, "TAG_DIALOG_SUBSCRIBE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> profile.getString(R.string.subscription_unpaid).equals(AppTestSupport.snackbar(profile)));
        assertEquals("Offre actuelle : Gratuit", text(page(profile, ProfilePatientSubscriptionFragment.class).getView(), R.id.txtSubscription));
    }

    /** J25: on a paid plan, choosing the free plan cancels the subscription; the page shows it after the re-sync. */
    @Test
    public void choosingTheFreePlanCancelsThePaidOne() {
        api.subscribe(EMAIL, 2);
        ProfilePatientActivity profile = profile(R.string.profile_tab_subscription);
        View page = page(profile, ProfilePatientSubscriptionFragment.class).getView();
        assertEquals("Offre actuelle : Premium", text(page, R.id.txtSubscription));
        assertTrue(text(page, R.id.txtInfo).startsWith("Prochain paiement le "));
        ((LinearLayout) page.findViewById(R.id.linearSubscription)).getChildAt(0).performClick();
        AppTestSupport.waitFor(() -> dialog(profile, "TAG_DIALOG_SUBSCRIBE") != null);
        dialog(profile, "TAG_DIALOG_SUBSCRIBE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the re-sync that shows the cancellation.
        AppTestSupport.waitFor(() -> text(page(profile, ProfilePatientSubscriptionFragment.class).getView(), R.id.txtInfo)
                .startsWith("Abonnement résilié le "));
        JsonObject plan = api.user(EMAIL).getAsJsonArray("subscription").get(0).getAsJsonObject();
        assertNotEquals(0, plan.get("churn_date").getAsLong());
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Logged in through the app's session manager alone, without the launcher (so before any reference data); returns the user or the error. */
    private static Object logInThroughTheManager(String email) {
        AtomicReference<Object> done = new AtomicReference<>();
        // The password is sent as its SHA-512 hex digest.
        UserSessionManager.getInstance().loginWithUpdate(email, AppUtils.sha512Hex(PASSWORD), false, new UserSessionManager.LoginCallback() {
            @Override public void onPatientLogin(String token, Patient patient) { done.set(patient); }
            @Override public void onNoUser() { done.set("no user"); }
            @Override public void onProLogin(String token, Pro pro) { done.set(pro); }
            @Override public void onLoginError(ErrorCode error) { done.set(error); }
        });
        AppTestSupport.waitFor(() -> done.get() != null);
        // Returns a Patient, a Pro, "no user" or an ErrorCode; callers cast to the type they
        // expect.
        return done.get();
    }

    /** The menu's profile button, then the tab with that label. */
    private ProfilePatientActivity profile(int tabLabel) {
        return profileController(tabLabel).get();
    }

    private ActivityController<ProfilePatientActivity> profileController(int tabLabel) {
        PreHomePatientActivity preHome = atMenu(EMAIL, PASSWORD);
        // tap is used because the pre-home buttons are hit-tested on pixels.
        tap(preHome.findViewById(R.id.btnProfile));
        Intent intent = next(preHome);
        assertEquals(ProfilePatientActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProfilePatientActivity> controller = Robolectric.buildActivity(ProfilePatientActivity.class, intent).setup();
        String label = controller.get().getString(tabLabel);
        // Finds the TextView showing the tab's label anywhere in the window.
        View tab = find(controller.get().getWindow().getDecorView(), label);
        while (!tab.isClickable()) tab = (View) tab.getParent();   // the tab holding the label
        tab.performClick();
        // The wait resolves the selected item's label to text and compares it, so it passes only
        // once the chosen tab is active.
        AppTestSupport.waitFor(() -> controller.get().getSelectedMenuItem() != null
                && controller.get().getString(controller.get().getSelectedMenuItem().label).equals(label));
        return controller;
    }

    /** The page's fab: the contact form, once shown. */
    private static AlertDialog contactForm(ProfilePatientActivity profile) {
        profile.fab.performClick();
        // getLatestDialog is the last dialog shown by any code, so the wait also requires it to be
        // showing.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the access form, saves, closes the code dialog; returns the result the screen gives back. */
    private static Intent grant(ProfilePatientAccessAddOrEditActivity form, String lastName, String firstName, String mail, int type) {
        type(form, R.id.tilLastName, lastName);
        type(form, R.id.tilFirstName, firstName);
        type(form, R.id.tilMail, mail);
        // type is the id of the radio button for the access type.
        form.findViewById(type).performClick();
        form.findViewById(R.id.fab).performClick();
        return closeCodeDialog(form);
    }

    private static Intent closeCodeDialog(ProfilePatientAccessAddOrEditActivity form) {
        // The code dialog appears after the save's reply; closing it must finish the form with
        // RESULT_OK.
        AppTestSupport.waitFor(() -> dialog(form, "TAG_DIALOG_ACCESS_CODE") != null);
        dialog(form, "TAG_DIALOG_ACCESS_CODE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return shadowOf(form).getResultIntent();
    }

    /** The toolbar's delete mode, the delete button of the list's only card and "yes": the list empties. */
    private static void deleteTheOnlyCard(ProfilePatientActivity profile, RecyclerView list, String dialogTag) {
        // The delete menu item is clicked through the activity's shadow.
        shadowOf(profile).clickMenuItem(R.id.menu_action_delete);
        // This re-checks the count after switching to delete mode, so the card below is still
        // bound.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        card(list, 0).findViewById(R.id.btnDelete).performClick();
        AppTestSupport.waitFor(() -> dialog(profile, dialogTag) != null);
        dialog(profile, dialogTag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    private static AlertDialog dialog(android.support.v4.app.FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null while the fragment is absent, has no dialog yet, or is not showing, so
        // waitFor can poll it.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
    }

    private static <F extends Fragment> F page(ProfilePatientActivity profile, Class<F> type) {
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            // Only fragments that already have a view count, so a page not yet created is skipped.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static RecyclerView list(ProfilePatientActivity profile, Class<? extends Fragment> type) {
        return page(profile, type).getView().findViewById(R.id.recycler);
    }

    private static View card(RecyclerView list, int position) {
        // A position has a holder only once its row is laid out, so the test waits for that first.
        AppTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View find(View root, String text) {
        // Searches depth-first in child order, returns the first exact text match, and returns
        // null when there is none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String error(AlertDialog dialog, int layout) {
        // String.valueOf turns a null error into "null" instead of throwing.
        return String.valueOf(((TextInputLayout) dialog.findViewById(layout)).getError());
    }

    private static String error(Activity activity, int layout) {
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails as an assertion when nothing was started, instead of as a NullPointerException
        // later.
        assertNotNull(intent);
        return intent;
    }
}
