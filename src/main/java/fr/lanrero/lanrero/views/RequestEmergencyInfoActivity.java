package fr.lanrero.lanrero.views;

/**
 * Emergency access request. Bare declaration: the screen is filled by its own issue.
 */
public class RequestEmergencyInfoActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
