package fr.lanrero.lanrero.views;

/**
 * Transplants editor, or viewer in consultation mode. Bare declaration: the screen is filled by its own issue.
 */
public class TransplantsEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
