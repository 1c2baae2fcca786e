/*
 * Runs the professional home screen: a bottom bar with a patients tab and a QR tab, each putting a
 * newly built fragment into one container. onCreate picks the first tab from an int extra read as
 * a ProMenuSection ordinal, and selecting it triggers onNavigationItemSelected. That method
 * updates menuSelection and currentFragment, and loadItems forwards to that fragment.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ShiftModeUtils;

public class HomeProActivity extends AbsActivity implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener{

    private static final String TAG = HomeProActivity.class.getSimpleName();

    private BottomNavigationView bottomNavigation;
    private BasePermissionFragment currentFragment = null;
    private CountryCodes.ProMenuSection menuSelection = CountryCodes.ProMenuSection.PATIENT;

    @Override
    public void loadItems() {

        // Forwards to the fragment set by the most recent tab selection.
        currentFragment.loadItems();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_pro);

        super.setTitle("");

        // no up arrow on the home screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if(getIntent() != null) {
            // The extra is a ProMenuSection ordinal: 0 selects PATIENT, the field's default, and
            // an index past the enum's last constant throws ArrayIndexOutOfBoundsException.
            menuSelection = CountryCodes.ProMenuSection.values()[getIntent().getIntExtra("EXTRA_PRO_MENU_DEFAULT_SELECTION", 0)];

        }


        bottomNavigation = findViewById(R.id.bottomNav);
        bottomNavigation.setItemIconTintList(null);
        // Registered before setSelectedItemId so the initial selection installs a fragment through
        // onNavigationItemSelected.
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        switch(menuSelection) {
            case PATIENT:
                bottomNavigation.setSelectedItemId(R.id.tab_patient);
                break;
            case QR:
                bottomNavigation.setSelectedItemId(R.id.tab_qr);
                break;
        }

        // Set after the initial selection, because the bar sends a tap on an already selected item
        // here instead of to the selected listener.
        bottomNavigation.setOnNavigationItemReselectedListener(this);

        //On désactive l'affichage par défaut de Google
        ShiftModeUtils.disableShiftMode(bottomNavigation);

    }

    /**
     * Tapping the current tab does nothing and keeps the existing fragment.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {}

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        switch(item.getItemId()) {
            case R.id.tab_patient:
                menuSelection = CountryCodes.ProMenuSection.PATIENT;
                currentFragment = ProPatientsFragment.newInstance();
                break;
            case R.id.tab_qr:
                menuSelection = CountryCodes.ProMenuSection.QR;
                currentFragment = QrCodeFragment.newInstance();
                break;
        }

        // An item id matched by neither case leaves the previous fragment, which is then put into
        // the container again.
        if (currentFragment != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.frameFragmentContainer, currentFragment, currentFragment.getClass().getSimpleName());
            transaction.commit();
        }
        // Returning true lets the bar mark the tapped item as selected.
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        super.showProfileIcon();
    }
}
