package fr.lanrero.lanrero.views;

/**
 * Account creation screen. Bare declaration: the screen is filled by its own issue.
 */
public class CreateAccountPatientActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
