package fr.lanrero.lanrero.views;

/**
 * Anonymous QR code scan screen. Bare declaration: the screen is filled by its own issue.
 */
public class QRActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
