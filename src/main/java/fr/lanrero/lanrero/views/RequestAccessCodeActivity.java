/*
 * Gives a public-view patient two ways forward: request a consultation code for that patient, or
 * enter a code the patient gave. The request button calls AccessManager with the public patient's
 * id and only reports success or error. The fab validates the typed code, then
 * EmergencyManager.fetchPatientWithCode; onLoaded opens ConsultationActivity for the visibility
 * returned and closes this screen.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.AccessManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;
import fr.lanrero.lanrero.utils.ValidationUtils;

/**
 * Consultation code for the patient of the public view: asks the patient for one, or takes the
 * code the patient gave, which opens the private view.
 */
public class RequestAccessCodeActivity extends AbsActivity implements View.OnClickListener, EmergencyManager.LoadCallback {

    private TextInputLayout codeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_access_code);
        showToolbarTitle(R.string.emergency_btn_consultation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        codeLayout = findViewById(R.id.tilCode);
        findViewById(R.id.btnRequestCode).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler; other views are ignored.
        switch (v.getId()) {
            case R.id.btnRequestCode:
                showLoading();
                // The request is made for the patient held under PUBLIC visibility in
                // EmergencyManager.
                AccessManager.getInstance().requestPatientAccess(EmergencyManager.getInstance().getPatient(eVisibility.PUBLIC).getId(),
                        new AccessManager.PatientAccessCallback() {
                            @Override
                            public void onSuccess() {
                                hideLoading();
                                showSnackbar(R.string.request_access_code_sent);
                            }

                            @Override
                            public void onError(ErrorCode errorCode) {
                                hideLoading();
                                showError(errorCode);
                            }
                        });
                break;
            case R.id.fab:
                String code = codeLayout.getEditText().getText().toString().trim();
                // Clears an earlier error before checking again.
                codeLayout.setError(null);
                // A blank or all-space code shows the error on the field and sends nothing.
                if (!ValidationUtils.isNotBlank(code)) {
                    codeLayout.setError(getString(R.string.error_400_19));
                    break;
                }
                showLoading();
                // The answer comes back through onLoaded or onError below.
                EmergencyManager.getInstance().fetchPatientWithCode(code, this);
                break;
        }
    }

    @Override
    public void onLoaded(eVisibility visibility) {
        hideLoading();
        Intent intent = new Intent(this, ConsultationActivity.class);
        // The visibility is passed as its ordinal.
        intent.putExtra("EXTRA_EVISIBILITY", visibility.ordinal());
        startActivity(intent);
        // Finishing removes this screen, so back from the consultation does not return here.
        finish();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        hideLoading();
        showError(errorCode);
    }

    @Override
    public void loadItems() {
        // Nothing to do
    }
}
