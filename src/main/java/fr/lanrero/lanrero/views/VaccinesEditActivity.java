package fr.lanrero.lanrero.views;

/**
 * Vaccines editor, or viewer in consultation mode. Bare declaration: the screen is filled by its own issue.
 */
public class VaccinesEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
