package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.MainPagerAdapter;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

/**
 * Patient profile: one page per ProfileMenuItem, with a fab shared by the pages. The page that
 * becomes current takes the fab over in its bindListeners(); the fab is hidden on each page change
 * and a page shows it with AppUtils.animateFabIcon.
 */
public class ProfilePatientActivity extends AbsActivity implements ViewPager.OnPageChangeListener {

    public FloatingActionButton fab;

    private CountryCodes.ProfileMenuItem selectedMenuItem = CountryCodes.ProfileMenuItem.CONTACT_INFO;

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_patient);
        showToolbarTitle(R.string.prehome_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The page to open travels as a ProfileMenuItem ordinal (the plan from the health page,
        // the activity log from a notification, which AbsActivity reads EXTRA_COMES_FROM_NOTIF for).
        if (getIntent() != null) {
            // The extra holds a ProfileMenuItem ordinal and must be in range, since values()
            // indexing throws otherwise. Without the extra, ordinal 0 opens the first page.
            selectedMenuItem = CountryCodes.ProfileMenuItem.values()[
                    getIntent().getIntExtra("EXTRA_E_PROFILE_PATIENT_MENU", 0)];
        }

        fab = findViewById(R.id.fab);
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Custom tab views go on after setupWithViewPager, which builds the tabs from the
            // adapter.
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
        }
        // This runs before the listener is added, so onPageSelected does not fire for the first
        // page. That page binds the fab itself by checking getSelectedMenuItem().
        viewPager.setCurrentItem(selectedMenuItem.ordinal(), false);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProfileIcon();
    }

    /**
     * After a background re-sync: the current page reloads its data.
     */
    @Override
    public void loadItems() {
        // getFragmentAt returns null for a page the pager has not created yet.
        BasePermissionFragment fragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.loadItems();
        }
    }

    public CountryCodes.ProfileMenuItem getSelectedMenuItem() {
        return selectedMenuItem;
    }

    @Override
    public void onPageSelected(int position) {
        // Pager positions follow ProfileMenuItem order.
        selectedMenuItem = CountryCodes.ProfileMenuItem.values()[position];
        // The previous page's click handler is dropped before the fab hides, so a tap during the
        // change never reaches it.
        fab.setOnClickListener(null);
        AppUtils.animateFabIcon(fab, false, 0, null);
        BasePermissionFragment fragment = pagerAdapter.getFragmentAt(position);
        if (fragment != null) {
            fragment.bindListeners();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
