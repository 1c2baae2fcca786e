/*
 * Shows a consulted patient's record behind a bottom navigation bar, and each tab puts a new
 * fragment into the fragment container. onCreate reads the visibility ordinal from the intent,
 * records the patient's id when EmergencyManager returns one, and selects the emergency tab. That
 * selection runs onNavigationItemSelected, which places the first fragment. The right-hand drawer
 * is unlocked only while the health tab is shown, and back closes it before leaving. Code holding
 * this activity sets the toolbar title and the call button through setTitle and updateCallButton.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;
import fr.lanrero.lanrero.utils.ShiftModeUtils;

/**
 * Shows another patient's record at the visibility level of EXTRA_EVISIBILITY: emergency, health
 * and events pages, with the health search in a right-hand drawer. The title is the patient's
 * name; the call button dials the emergency number.
 */
public class ConsultationActivity extends AbsActivity implements PatientEventsFragment.OnEventClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Public, so code holding the activity can reach the drawer; onNavigationItemSelected locks or
     * unlocks it on every tab change.
     */
    public DrawerLayout drawerLayout;
    /**
     * Container of the drawer's content; it is emptied on every tab change so no view from the
     * previous tab stays.
     */
    public FrameLayout rightDrawer;

    /**
     * Fragment of the selected tab, which loadItems forwards to; it stays null until the first tab
     * is selected.
     */
    private BasePermissionFragment currentFragment;
    /**
     * PUBLIC until onCreate reads the intent; it is then passed to the emergency and health
     * fragments.
     */
    private eVisibility visibility = eVisibility.PUBLIC;
    /**
     * Last text given to setTitle, kept so that refreshToolbar can show it again.
     */
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_patient);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The visibility arrives as an ordinal of eVisibility.
        visibility = eVisibility.values()[getIntent().getIntExtra("EXTRA_EVISIBILITY", eVisibility.PUBLIC.ordinal())];
        Patient patient = EmergencyManager.getInstance().getPatient(visibility);
        // With no patient for this visibility, the stored last consultation id keeps its earlier
        // value.
        if (patient != null) {
            AppPreferences.setLastConsultationPatientId(patient.getId());
        }

        drawerLayout = findViewById(R.id.drawerLayout);
        rightDrawer = findViewById(R.id.viewDrawerRight);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottomNav);
        // Same tabs as the patient's home, without the QR tab
        bottomNavigation.getMenu().removeItem(R.id.tab_qr);
        // A null tint list keeps the icons' own colours instead of the bar's default tint.
        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        // The listener is already set, so this selection runs onNavigationItemSelected and builds
        // the emergency fragment.
        bottomNavigation.setSelectedItemId(R.id.tab_emergency);
        ShiftModeUtils.disableShiftMode(bottomNavigation);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // only the health tab has the search drawer
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Every selection builds a new fragment, so a tab seen earlier starts again from scratch.
        switch (item.getItemId()) {
            case R.id.tab_emergency:
                currentFragment = ConsultationEmergencyFragment.newInstance(visibility);
                break;
            case R.id.tab_health:
                currentFragment = PatientHealthFragment.createWithVisibility(true, visibility);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            case R.id.tab_events:
                // Unlike the other two tabs, the events fragment is built without the visibility.
                currentFragment = PatientEventsFragment.newInstance(false, true);
                break;
        }
        rightDrawer.removeAllViews();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameFragmentContainer, currentFragment).commit();
        // Returning true lets the bar show the item as selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search drawer, and only the next press leaves the activity.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void loadItems() {
        // Before the first tab is selected there is no fragment, and the call is dropped.
        if (currentFragment != null) {
            currentFragment.loadItems();
        }
    }

    /**
     * Event clicks do nothing in this screen.
     */
    @Override
    public void onEventClick(Event event, boolean isNewEvent) {
    }

    /**
     * The patient's name, shown in the toolbar's centered title.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Title must not be null, because toString is called on it directly.
        this.title = title.toString();
        refreshToolbar();
    }

    public void refreshToolbar() {
        // Shows the stored title again without changing it.
        showToolbarTitle(title);
    }

    /**
     * Shows the call button on the emergency page, hides it on the health page.
     */
    public void updateCallButton(boolean visible) {
        if (visible) {
            showRightToolbarButton(R.string.alert_title_launch_patient_call, R.color.white, R.drawable.ic_call,
                    android.R.color.transparent, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The number is read from preferences at click time and only fills the
                            // dialer; ACTION_DIAL needs no call permission, and the user places
                            // the call.
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppPreferences.getEmergencyPhone())));
                        }
                    });
        } else {
            // Hiding the button leaves the stored title as it was.
            hideRightToolbarButton();
        }
    }
}
