package fr.lanrero.lanrero.views;

/**
 * Requests a consultation code for the consulted patient. Bare declaration: the screen is filled by its own issue.
 */
public class RequestAccessCodeActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
