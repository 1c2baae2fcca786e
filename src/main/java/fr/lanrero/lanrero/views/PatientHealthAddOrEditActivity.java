package fr.lanrero.lanrero.views;

/**
 * Creates, edits or deletes a health record. Bare declaration: the screen is filled by its own issue.
 */
public class PatientHealthAddOrEditActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
