/*
 * Hosts the anonymous QR scan fragment in the container and forwards loadItems to it.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;

/**
 * Anonymous QR code scan screen (from the login screen): hosts QrCodeFragment.
 */
public class QRActivity extends AbsActivity {

    private QrCodeFragment qrFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        qrFragment = QrCodeFragment.newInstance();
        // replace puts a single scanner in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameFragmentContainer, qrFragment).commit();
    }

    @Override
    public void loadItems() {
        qrFragment.loadItems();
    }
}
