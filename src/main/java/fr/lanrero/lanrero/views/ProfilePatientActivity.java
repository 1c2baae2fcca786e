package fr.lanrero.lanrero.views;

import android.support.design.widget.FloatingActionButton;

import fr.lanrero.lanrero.utils.CountryCodes;

/**
 * Patient profile: one page per ProfileMenuItem, with a fab shared by the pages. Bare
 * declaration: the screen is filled by its own issue.
 */
public class ProfilePatientActivity extends AbsActivity {

    public FloatingActionButton fab;

    private CountryCodes.ProfileMenuItem selectedMenuItem;

    @Override
    public void loadItems() {
    }

    public CountryCodes.ProfileMenuItem getSelectedMenuItem() {
        return selectedMenuItem;
    }
}
