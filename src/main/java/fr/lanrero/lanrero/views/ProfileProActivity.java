package fr.lanrero.lanrero.views;

import android.support.design.widget.FloatingActionButton;

import fr.lanrero.lanrero.utils.CountryCodes;

/**
 * Pro profile: one page per ProProfileTab, with a fab shared by the pages. Bare declaration: the
 * screen is filled by its own issue.
 */
public class ProfileProActivity extends AbsActivity {

    public FloatingActionButton fab;

    private CountryCodes.ProProfileTab currentTab;

    @Override
    public void loadItems() {
    }

    public CountryCodes.ProProfileTab getCurrentTab() {
        return currentTab;
    }
}
