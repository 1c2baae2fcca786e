package fr.lanrero.lanrero.views;

/**
 * Diseases editor, or viewer in consultation mode. Bare declaration: the screen is filled by its own issue.
 */
public class DiseasesEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
