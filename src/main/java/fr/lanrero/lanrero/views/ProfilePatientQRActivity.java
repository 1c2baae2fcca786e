package fr.lanrero.lanrero.views;

/**
 * Full-screen QR card of the patient. Bare declaration: the screen is filled by its own issue.
 */
public class ProfilePatientQRActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
