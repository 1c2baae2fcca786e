package fr.lanrero.lanrero.views;

/**
 * Account creation from a scanned QR code that is not attached yet (extra "url"). Bare declaration: the screen is filled by its own issue.
 */
public class CreateAccountFromQRCodeActivity extends AbsActivity {

    @Override
    public void loadItems() {
    }
}
