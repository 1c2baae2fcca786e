package fr.lanrero.lanrero.views;

/**
 * Edits the pro's specialities. Bare declaration: the screen is filled by its own issue.
 */
public class ProfileProSpecialityEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
