/*
 * Creates or renews a patient access and sends it to AccessManager, then reports the saved access
 * back to the screen that started it. onCreate reads the optional EXTRA_ACCESS, which fixes isEdit
 * and decides which branch onClick takes. A new access is validated and built from the form; a
 * renewal reuses the passed object. Both get a fresh expiry before the request. Each success
 * callback except onSuccess goes through done(), which sets the result and opens the code dialog;
 * dismissing that dialog finishes the activity.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.AccessManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.util.Calendar;

/**
 * Creates an access (name, e-mail, permanent or provisional), or, given EXTRA_ACCESS, renews the
 * code of an existing one. The code the server made is shown in a dialog; closing it returns
 * RESULT_OK{EXTRA_ACCESS[, EXTRA_ACCESS_EDIT]} to AccessListFragment.
 */
public class ProfilePatientAccessAddOrEditActivity extends AbsActivity implements View.OnClickListener,
        AccessManager.CreateAccessCallback, AccessManager.UpdateAccessCallback {

    /**
     * The access passed in for renewal, or null when creating. In edit mode this same object gets
     * its expiry changed and is sent to updateAccess.
     */
    private Access access;
    /**
     * Set once in onCreate. It picks the onClick branch and is returned as EXTRA_ACCESS_EDIT.
     */
    private boolean isEdit;
    private TextInputLayout lastNameLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout mailLayout;
    private RadioButton permanentRadio;
    private RadioButton provisionalRadio;
    /**
     * Used only on the creation path, because a renewal never validates its disabled fields.
     */
    private ProfileFormValidator validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_patient_access_add_or_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getParcelableExtra returns null when the extra is absent, and that null is what makes
        // the screen a creation form.
        access = getIntent().getParcelableExtra("EXTRA_ACCESS");
        isEdit = access != null;
        super.setTitle(isEdit ? R.string.access_title_edit : R.string.access_title_add);

        lastNameLayout = findViewById(R.id.tilLastName);
        firstNameLayout = findViewById(R.id.tilFirstName);
        mailLayout = findViewById(R.id.tilMail);
        permanentRadio = findViewById(R.id.radioPermanent);
        provisionalRadio = findViewById(R.id.radioProvisional);
        ReferenceDataManager data = ReferenceDataManager.getInstance();
        // Each label goes from mode to type id to the type's name in reference data. The
        // provisional label also gets the configured duration as a format argument.
        permanentRadio.setText(data.getAccessType(data.getAccessTypeId(CountryCodes.AccessMode.PERMANENT)).getName());
        provisionalRadio.setText(getString(R.string.access_provisional,
                data.getAccessType(data.getAccessTypeId(CountryCodes.AccessMode.PROVISIONAL)).getName(),
                AppPreferences.getAccessTempDuration()));

        ProfileFormValidator.FormFields fields = new ProfileFormValidator.FormFields();
        fields.setLastNameLayout(lastNameLayout);
        fields.setFirstNameLayout(firstNameLayout);
        fields.setEmailLayout(mailLayout);
        // The two radio buttons are validated as one group under the tilAccessType layout.
        fields.setRadioLayout((TextInputLayout) findViewById(R.id.tilAccessType), permanentRadio, provisionalRadio);
        validator = new ProfileFormValidator(this, fields);

        // Renewing keeps the person and the type: the form only shows them
        if (isEdit) {
            lastNameLayout.getEditText().setText(access.getLastName());
            firstNameLayout.getEditText().setText(access.getFirstName());
            mailLayout.getEditText().setText(access.getMail());
            // Maps the stored type id back to its mode. Any key other than PERMANENT checks the
            // provisional button.
            boolean permanent = data.getAccessTypeKey(access.getAccessTypeId()) == CountryCodes.AccessMode.PERMANENT;
            permanentRadio.setChecked(permanent);
            provisionalRadio.setChecked(!permanent);
            for (View v : new View[]{lastNameLayout, firstNameLayout, mailLayout, permanentRadio, provisionalRadio}) {
                v.setEnabled(false);
            }
            ((TextView) findViewById(R.id.txtCode)).setText(getString(R.string.code, access.getAccessCode()));
        }
        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    public void loadItems() {
    }

    @Override
    public void onClick(View v) {
        // A renewal skips validation and only recomputes the expiry, so a provisional access gets
        // a new window that starts at this click.
        if (isEdit) {
            showLoading();
            setExpiration(access);
            AccessManager.getInstance().updateAccess(access, this);
            return;
        }
        // On failure nothing is sent and no loading indicator is shown.
        if (!validator.validate()) return;
        CountryCodes.AccessMode mode = permanentRadio.isChecked() ? CountryCodes.AccessMode.PERMANENT : CountryCodes.AccessMode.PROVISIONAL;
        // Every field is trimmed. Zeros, null and empty strings fill the other constructor
        // arguments, and the last argument is the current user's id.
        Access newAccess = new Access(0, firstNameLayout.getEditText().getText().toString().trim(),
                lastNameLayout.getEditText().getText().toString().trim(), mailLayout.getEditText().getText().toString().trim(),
                0, 0, ReferenceDataManager.getInstance().getAccessTypeId(mode), null, true, false, "", "", "",
                UserSessionManager.getInstance().getCurrentUser().getId());
        // Must come before createAccess so the request carries the expiry.
        setExpiration(newAccess);
        showLoading();
        AccessManager.getInstance().createAccess(newAccess, this);
    }

    /**
     * A provisional access lasts the CONFIG duration from now (the server counts it from the same
     * moment); a permanent one has no expiry.
     */
    private static void setExpiration(Access access) {
        // Example: with a duration of 48 and a current time of t seconds, the expiry is t +
        // 172800. The 3600L makes the multiplication use long arithmetic.
        boolean provisional = ReferenceDataManager.getInstance().getAccessTypeKey(access.getAccessTypeId()) == CountryCodes.AccessMode.PROVISIONAL;
        access.setTimestampExpirationDate(provisional ?
                Calendar.getInstance().getTimeInMillis() / 1000 + AppPreferences.getAccessTempDuration() * 3600L : 0);
    }

    @Override
    public void onCreatedPatient(Access access) {
        // Creation ends the same way whichever of the two creation callbacks the manager calls.
        done(access);
    }

    @Override
    public void onCreatedDoctor(Access access) {
        done(access);
    }

    @Override
    public void onUpdated(Access access) {
        done(access);
    }

    /**
     * 400_41: the server took the access but has nothing for the device to keep.
     */
    @Override
    public void onSuccess() {
        // No result is set on this path, so the caller receives no EXTRA_ACCESS.
        hideLoading();
        finish();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        // The activity stays open with the form filled in, so the user can try again.
        hideLoading();
        showError(errorCode);
    }

    private void done(Access saved) {
        hideLoading();
        Intent data = new Intent();
        // The result is set before the dialog is shown, so the finish() triggered by dismissing it
        // returns this data.
        data.putExtra("EXTRA_ACCESS", saved);
        data.putExtra("EXTRA_ACCESS_EDIT", isEdit);
        setResult(Activity.RESULT_OK, data);
        ((TextView) findViewById(R.id.txtCode)).setText(getString(R.string.code, saved.getAccessCode()));
        // The tag given here is what onDialogDismissed matches on to finish the activity.
        AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_access_code),
                getString(R.string.alert_msg_access_code, saved.getFirstName() + " " + saved.getLastName(), saved.getAccessCode()),
                null, null, getString(android.R.string.ok))
                .show(getSupportFragmentManager(), "TAG_DIALOG_ACCESS_CODE");
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        // Any dialog with another tag goes to the parent's handling, and the activity stays open.
        if ("TAG_DIALOG_ACCESS_CODE".equals(dialog.getTag())) {
            finish();
        } else {
            super.onDialogDismissed(dialog);
        }
    }
}
