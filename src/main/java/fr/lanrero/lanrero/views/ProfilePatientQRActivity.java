/*
 * Shows the logged-in patient's QR card image, read from a local file path, with the patient
 * number under it, and lets the patient share the card's link. onCreate wires the share button
 * before it calls loadItems, which fills both views from the session's current user; onClick later
 * relies on the patient that loadItems stored.
 */
package fr.lanrero.lanrero.views;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.utils.ShareIntentBuilder;

/**
 * Full-screen QR card of the patient (the image generated at login) with the patient number; the
 * share button sends the card's link through ShareIntentBuilder's chooser.
 */
public class ProfilePatientQRActivity extends AbsActivity implements View.OnClickListener {

    /**
     * Set by loadItems and read again by onClick for the link to share.
     */
    private Patient patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_patient_qr);
        showToolbarTitle(R.string.prehome_qr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.btnShare).setOnClickListener(this);
        loadItems();
    }

    @Override
    public void loadItems() {
        // The session user is cast to Patient; with no user logged in the method returns early and
        // the image and number stay empty.
        patient = (Patient) UserSessionManager.getInstance().getCurrentUser();
        if (patient == null) {
            return;
        }
        ((ImageView) findViewById(R.id.imgQRCode)).setImageURI(Uri.fromFile(new File(patient.getQRFullFileUri())));
        ((TextView) findViewById(R.id.txtCodePatient)).setText(getString(R.string.code_patient_number, patient.getCodePatient()));
    }

    @Override
    public void onClick(View v) {
        // The chooser is titled with the share label, carries the QR title and the patient's URL
        // as text, and passes null for the other two arguments.
        startActivity(new ShareIntentBuilder().buildShareIntent(this, getString(R.string.btn_share), null,
                getString(R.string.prehome_qr), patient.getUrl(), null));
    }
}
