/*
 * Runs the patient home screen: a bottom navigation bar whose four tabs each put a newly built
 * fragment into one container, plus a right-hand drawer. onCreate reads the launching intent to
 * pick the first tab. A send action that has a MIME type forces the health tab and keeps the
 * shared stream URI, and when no user is logged in the share is forwarded to ConnectionActivity.
 * Other launches pick the tab by enum ordinal. Each tab selection updates the shared menuSelection
 * and currentFragment fields, and loadItems later forwards to that fragment.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ShiftModeUtils;

public class HomePatientActivity extends AbsActivity implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener, PatientEventsFragment.OnEventClickListener {

    private static final String TAG = HomePatientActivity.class.getSimpleName();


    protected DrawerLayout drawerLayout;
    protected FrameLayout drawerRightView;

    private BottomNavigationView bottomNavigation;
    /**
     * Replaced on every tab selection; it holds the fragment last put into frameFragmentContainer.
     */
    private BasePermissionFragment currentFragment = null;
    private CountryCodes.PatientMenuSection menuSelection = CountryCodes.PatientMenuSection.EMERGENCY;

    /**
     * Read from EXTRA_STREAM on every launch, not only on shares, so any stream extra makes the
     * health tab open PatientHealthFragment with that file.
     */
    private Uri sharedImageUri = null;

    @Override
    public void onEventClick(Event event, boolean isNewEvent) {
    }

    @Override
    public void loadItems() {

        // Forwards to whichever fragment onNavigationItemSelected installed most recently.
        currentFragment.loadItems();
    }


    @Override
    public void onBackPressed() {
        // if drawer is open, close it
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_patient);

        setTitle("");

        // The toolbar home button goes through onBackPressed, so it closes an open right drawer
        // before leaving the screen.
        showHomeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomePatientActivity.this.onBackPressed();
            }
        });

        // no up arrow on the home screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (getIntent() != null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // Taken before the action is checked, so the URI is available both to the
            // ConnectionActivity hand-off and to the health tab.
            sharedImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            // A share is recognised only when the action is ACTION_SEND and a MIME type is
            // present; a send with no type falls through to the ordinal lookup.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                menuSelection = CountryCodes.PatientMenuSection.HEALTH;
                // Without a logged-in user the share is handed to ConnectionActivity with the same
                // stream and a flag, and this screen finishes at once.
                if (UserSessionManager.getInstance().getCurrentUser() == null) {
                    Intent newIntent = new Intent(HomePatientActivity.this, ConnectionActivity.class);
                    newIntent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
                    newIntent.putExtra("EXTRA_SHARE_HEALTH_IMAGE", true);
                    startActivity(newIntent);
                    finish();
                    return;
                }
            } else {
                // The int extra is an ordinal of PatientMenuSection; the default 0 selects the
                // first declared constant, and a value outside 0 to values().length - 1 throws
                // ArrayIndexOutOfBoundsException.
                menuSelection = CountryCodes.PatientMenuSection.values()[getIntent().getIntExtra("EXTRA_PATIENT_MENU_DEFAULT_SELECTION", 0)];
            }
        }

        // These lookups must come before the tab selection below, because onNavigationItemSelected
        // changes the drawer lock mode as soon as it runs.
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerRightView = findViewById(R.id.viewDrawerRight);

        bottomNavigation = findViewById(R.id.bottomNav);
        bottomNavigation.setItemIconTintList(null);
        // The selected listener is registered before setSelectedItemId, so the programmatic
        // selection triggers onNavigationItemSelected and installs the first fragment.
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        switch (menuSelection) {
            case EMERGENCY:
                bottomNavigation.setSelectedItemId(R.id.tab_emergency);
                break;
            case HEALTH:
                bottomNavigation.setSelectedItemId(R.id.tab_health);
                break;
            case EVENTS:
                bottomNavigation.setSelectedItemId(R.id.tab_events);
                break;
            case QR:
                bottomNavigation.setSelectedItemId(R.id.tab_qr);
                break;
        }

        // Registered only after the initial selection. The bar routes a tap on the already
        // selected item to this listener instead of the selected one, so registering it earlier
        // could leave the default first tab without a fragment.
        bottomNavigation.setOnNavigationItemReselectedListener(this);

        //On désactive l'affichage par défaut de Google
        ShiftModeUtils.disableShiftMode(bottomNavigation);

    }

    /**
     * Empty on purpose: tapping the current tab keeps its fragment rather than rebuilding it.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // lock the drawer; only the health tab unlocks it
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        switch (item.getItemId()) {
            case R.id.tab_emergency:
                menuSelection = CountryCodes.PatientMenuSection.EMERGENCY;
                currentFragment = EmergencyFragment.newInstance();
                break;
            case R.id.tab_health:
                menuSelection = CountryCodes.PatientMenuSection.HEALTH;
                if (sharedImageUri == null) {
                    currentFragment = PatientHealthFragment.createWithVisibility(false, null);
                } else {
                    currentFragment = PatientHealthFragment.createWithFile(false, null, sharedImageUri);
                } // unlock drawer after screen change
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            case R.id.tab_events:
                menuSelection = CountryCodes.PatientMenuSection.EVENTS;
                currentFragment = PatientEventsFragment.newInstance(false, false);
                break;
            case R.id.tab_qr:
                menuSelection = CountryCodes.PatientMenuSection.QR;
                currentFragment = QrCodeFragment.newInstance();
                break;
        }

        // An item id matched by no case leaves currentFragment as it was, and that fragment is put
        // into the container again.
        if (currentFragment != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            // The fragment's simple class name is used as its tag, so each tab's fragment type
            // gets a fixed tag.
            transaction.replace(R.id.frameFragmentContainer, currentFragment,
                    currentFragment.getClass().getSimpleName()).commit();
        }

        // Returning true tells the bar to show the tapped item as selected.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The profile icon is shown again on every resume, including when returning from another
        // screen.
        super.showProfileIcon();
    }
}
