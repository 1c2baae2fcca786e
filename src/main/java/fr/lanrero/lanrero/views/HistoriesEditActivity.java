package fr.lanrero.lanrero.views;

/**
 * Medical history editor, or viewer in consultation mode. Bare declaration: the screen is filled by its own issue.
 */
public class HistoriesEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
