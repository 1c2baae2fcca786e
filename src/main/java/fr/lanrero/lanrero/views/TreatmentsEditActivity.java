package fr.lanrero.lanrero.views;

/**
 * Treatments editor, or viewer in consultation mode. Bare declaration: the screen is filled by its own issue.
 */
public class TreatmentsEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
