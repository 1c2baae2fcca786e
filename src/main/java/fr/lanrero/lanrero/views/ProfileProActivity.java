package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.ProfilePagerAdapter;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

/**
 * Pro profile: one page per ProProfileTab, with a fab shared by the pages. The page that becomes
 * current takes the fab over through its bindListeners().
 */
public class ProfileProActivity extends AbsActivity {

    public FloatingActionButton fab;

    private CountryCodes.ProProfileTab currentTab = CountryCodes.ProProfileTab.CONTACT_INFO;
    private ProfilePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_pro);
        showToolbarTitle(R.string.content_desc_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fab must be set before the pages are created: they claim it in their view setup.
        fab = findViewById(R.id.fab);

        ViewPager pager = findViewById(R.id.pager);
        pagerAdapter = new ProfilePagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Custom tab views are set after setupWithViewPager, which builds the tabs from the
            // adapter.
            tabs.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
        }

        // No listener call happens for the first page, which is CONTACT_INFO when currentTab
        // starts there. That page binds the fab during its own setup.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pager positions follow ProProfileTab order.
                currentTab = CountryCodes.ProProfileTab.values()[position];
                // The specialities page always offers its editor; the contact page shows the fab
                // only while its form holds changes (its bindListeners decides).
                if (currentTab == CountryCodes.ProProfileTab.SPECIALITY) {
                    AppUtils.animateFabIcon(fab, true, R.drawable.ic_add, null);
                }
                BasePermissionFragment page = pagerAdapter.getFragmentAt(position);
                if (page != null) {
                    page.bindListeners();
                }
            }
        });
    }

    /**
     * After a background re-login: the pages shown reload the stored profile.
     */
    @Override
    public void loadItems() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            BasePermissionFragment page = pagerAdapter.getFragmentAt(i);
            // Pages whose view does not exist yet are skipped. They read the stored profile when
            // they are created.
            if (page != null && page.getView() != null) {
                page.loadItems();
            }
        }
    }

    public CountryCodes.ProProfileTab getCurrentTab() {
        return currentTab;
    }
}
