package fr.lanrero.lanrero.views;

/**
 * Creates an access, or renews the code of an existing one. Bare declaration: the screen is filled by its own issue.
 */
public class ProfilePatientAccessAddOrEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
