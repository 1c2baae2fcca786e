/*
 * Handles phone verification by SMS code; in emergency mode it uses the entered code to fetch
 * patient records instead. Outside emergency mode the user enters a number in an international
 * phone input, which the send button passes to UserSessionManager.updatePhone. The user then types
 * the received code, and the FAB calls verifyPhone with it. onPhoneVerified either returns to the
 * profile or logs in again and syncs, using awaitingLogin so only a login started here moves on to
 * the patient or pro home on a cleared task. In emergency mode a successful fetch opens
 * ConsultationActivity with the visibility level.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;
import fr.lanrero.lanrero.utils.ValidationUtils;

import net.rimoto.intlphoneinput.IntlPhoneInput;

public class PhoneValidationActivity extends AbsActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, UserSessionManager.LoginCallback, UserSessionManager.PhoneCallback, UserSessionManager.PhoneVerifyCallback, EmergencyManager.LoadCallback
{
    private Button sendButton;
    private EditText fakeEditText;
    private FloatingActionButton fabButton;
    private TextInputLayout telLayout;
    private TextInputLayout smsCodeLayout;
    /**
     * Set from EXTRA_COMES_FROM_PROFILE; when true, a verified phone just returns RESULT_OK
     * instead of logging in again.
     */
    private boolean fromProfile;
    /**
     * Set just before loginAndSync in onPhoneVerified and cleared when a login callback acts on
     * it, so login callbacks this screen did not request only hide the loading indicator.
     */
    private boolean awaitingLogin = false;
    /**
     * Set from EXTRA_COMES_FROM_EMERGENCY; hides the phone entry and makes the FAB fetch patient
     * records instead of verifying the phone.
     */
    private boolean fromEmergency;
    private ProfileFormValidator formValidator;
    /**
     * Last valid number read from the international input in onClick; it stays null until one is
     * valid.
     */
    private String phoneNumber;

    /**
     * Scales the FAB to full size or to zero over 250 ms instead of changing its visibility, so it
     * keeps its place in the layout.
     */
    private void animateFab(boolean visible)
    {
        ViewPropertyAnimator animator;
        float scale;
        if (visible) {
            animator = this.fabButton.animate();
            scale = 1.0F;
        }
        else {
            animator = this.fabButton.animate();
            scale = 0.0F;
        }
        animator.scaleX(scale).scaleY(scale).setDuration(250L);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Any edit to the SMS code re-enables the send button.
        this.sendButton.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void loadItems()
    {
    }

    @Override
    public void onBackPressed()
    {
        // An unverified user who came from the profile, outside emergency mode, goes to
        // ConnectionActivity on a fresh task instead of the previous screen.
        if ((UserSessionManager.getInstance().getCurrentUser() != null) && (!UserSessionManager.getInstance().getCurrentUser().isVerified()) && (this.fromProfile) && (!this.fromEmergency))
        {
            Intent intent = new Intent(this, ConnectionActivity.class);
            // The back stack is cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {

        // The phone input is read on every click, whichever view was clicked, so a valid number is
        // captured and the FAB revealed before the switch runs.
        IntlPhoneInput phoneInputView = findViewById(R.id.my_phone_input);
        if (phoneInputView.isValid()) {
            phoneNumber = phoneInputView.getNumber();
            animateFab(true);
        }

        Log.e("PhoneActivity", "number=     " + phoneNumber + " valid : " + phoneInputView.isValid());


        switch(v.getId())
        {
            case R.id.fab:
                this.fakeEditText.requestFocus();
                AppUtils.hideKeyboard(getApplicationContext(), this.fakeEditText);
                boolean errorCheck = false;
                // Clears the previous error first, so a corrected code does not keep showing the
                // old message.
                this.smsCodeLayout.setError(null);
                this.smsCodeLayout.setErrorEnabled(false);
                String smsCode = this.smsCodeLayout.getEditText().getText().toString().trim();
                // A blank or whitespace-only code sets an error and stops here without sending
                // anything.
                if (!ValidationUtils.isNotBlank(smsCode))
                {
                    this.smsCodeLayout.setErrorEnabled(true);
                    this.smsCodeLayout.setError(getString(R.string.error_400_19));
                    errorCheck = true;
                }
                if (!errorCheck)
                {
                    super.showLoading();
                    // In emergency mode the code goes to EmergencyManager, answered by onLoaded or
                    // onError; otherwise it goes to verifyPhone, answered by onPhoneVerified or
                    // onPhoneVerifyError.
                    if (this.fromEmergency) {
                        EmergencyManager.getInstance().fetchPatientRecords(smsCode, this);
                    }
                    else {
                        UserSessionManager.getInstance().verifyPhone(smsCode, this);
                    }
                    return;
                }
                break;
            case R.id.btnSendTel:
                // If form validation fails, the click stops here, before the phone input is
                // checked.
                if(!this.formValidator.validate()) {
                    return;
                } else if (!phoneInputView.isValid()) {
                    // The international input holds no valid number now: nothing is sent.
                    this.telLayout.setErrorEnabled(true);
                    this.telLayout.setError(getString(R.string.error_400_12));
                    return;
                } else {
                    this.fakeEditText.requestFocus();
                    AppUtils.hideKeyboard(getApplicationContext(), this.fakeEditText);
                    super.showLoading();
                    // Sends the number captured from the valid input at the top of onClick.
                    UserSessionManager.getInstance().updatePhone(phoneNumber, this);
                    this.sendButton.setEnabled(true);
                    return;
                }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_validation);
        super.showToolbarTitle(R.string.title_validate_sms);
        // Boolean extras default to false when absent, so a plain launch is neither profile nor
        // emergency mode.
        this.fromProfile = getIntent().getBooleanExtra("EXTRA_COMES_FROM_PROFILE", false);
        this.fromEmergency = getIntent().getBooleanExtra("EXTRA_COMES_FROM_EMERGENCY", false);
        if (this.fromEmergency)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // In emergency mode the home button clears the pending emergency flag and restarts on
            // a fresh task. It opens the patient pre-home for a Patient, the pro home for a Pro,
            // and otherwise ConnectionActivity.
            super.showHomeButton(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    AppPreferences.setEmergencyProcessPending(false);
                    PhoneValidationActivity.this.finish();
                    Intent intent = new Intent(PhoneValidationActivity.this, ConnectionActivity.class);
                    if (UserSessionManager.getInstance().getCurrentUser() != null) {
                        if ((UserSessionManager.getInstance().getCurrentUser() instanceof Patient))
                            intent = new Intent(PhoneValidationActivity.this, PreHomePatientActivity.class);
                        if ((UserSessionManager.getInstance().getCurrentUser() instanceof Pro))
                            intent = new Intent(PhoneValidationActivity.this, HomeProActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PhoneValidationActivity.this.startActivity(intent);
                }
            });
        }
        else if (this.fromProfile) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        this.fakeEditText = findViewById(R.id.editFake);
        this.telLayout = findViewById(R.id.tilTel);
        this.sendButton = findViewById(R.id.btnSendTel);
        this.sendButton.setOnClickListener(this);
        this.sendButton.setEnabled(true);
        this.smsCodeLayout = findViewById(R.id.tilSmsCode);
        ((EditText) findViewById(R.id.editSmsCode)).addTextChangedListener(this);
        this.fabButton = findViewById(R.id.fab);
        this.fabButton.setOnClickListener(this);
        // The FAB starts scaled to zero and only grows once a valid number is read, or straight
        // away in emergency mode.
        this.fabButton.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L);
        if (this.fromEmergency)
        {
            // Emergency mode asks only for the code, so the phone entry is hidden and the FAB shown.
            this.telLayout.setVisibility(View.GONE);
            this.sendButton.setVisibility(View.GONE);
            animateFab(true);
        }
        else
        {
            if (UserSessionManager.getInstance().getCurrentUser() != null) {
                ValidationUtils.isNullOrEmpty(UserSessionManager.getInstance().getCurrentUser().getPhone());
            }
        }

        ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields();
        // The validator covers only the telephone layout.
        formFields.setOptionalPhone(this.telLayout, false);
        this.formValidator = new ProfileFormValidator(this, formFields);
    }

    @Override
    public void onError(ErrorCode error)
    {
        super.hideLoading();
        super.showError(error);
    }

    @Override
    public void onLoginError(ErrorCode error)
    {
        super.hideLoading();
        super.showError(error);
    }

    @Override
    public void onPhoneVerifyError(ErrorCode error)
    {
        super.hideLoading();
        super.showError(error);
    }

    /**
     * Re-enables the send button so the number can be submitted again after a failure.
     */
    @Override
    public void onPhoneError(ErrorCode error)
    {
        super.hideLoading();
        super.showError(error);
        this.sendButton.setEnabled(true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
    }

    @Override
    public void onLoaded(CountryCodes.eVisibility visibility)
    {
        // Clears the pending emergency flag and passes the visibility as its enum ordinal, so the
        // receiver has to map it back by position.
        super.hideLoading();
        AppPreferences.setEmergencyProcessPending(false);
        Intent intent = new Intent(this, ConsultationActivity.class);
        intent.putExtra("EXTRA_EVISIBILITY", visibility.ordinal());
        startActivity(intent);
        finish();
    }

    @Override
    public void onNoUser()
    {
        // Only hides the loading indicator; the screen stays as it is.
        super.hideLoading();
    }

    @Override
    public void onPatientLogin(String minAppVersion, Patient patient)
    {
        super.hideLoading();
        // Acts only when onPhoneVerified requested this login; this screen finishes and the home
        // screen opens on a cleared task.
        if (this.awaitingLogin)
        {
            this.awaitingLogin = false;
            finish();
            Intent intent = new Intent(this, PreHomePatientActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onProLogin(String minAppVersion, Pro pro)
    {
        super.hideLoading();
        if (this.awaitingLogin)
        {
            this.awaitingLogin = false;
            finish();
            Intent intent = new Intent(this, HomeProActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess()
    {
        // Only hides the loading indicator; no navigation follows.
        super.hideLoading();
    }

    @Override
    public void onPhoneVerified()
    {
        super.hideLoading();

        // Patient and Pro are checked separately, so a user of neither type only gets the loading
        // indicator hidden.
        if ((UserSessionManager.getInstance().getCurrentUser() instanceof Patient))
        {
            if (this.fromProfile)
            {
                setResult(RESULT_OK, new Intent());
                finish();
            }
            else {
                super.showLoading();
                this.awaitingLogin = true;
                // Logs in again with the session's stored email and getP value; awaitingLogin is
                // set first so onPatientLogin acts on the answer.
                UserSessionManager.getInstance().loginAndSync(UserSessionManager.getInstance().getCurrentUser().getEmail(), UserSessionManager.getInstance().getCurrentUser().getP(), this);
            }
        }
        if ((UserSessionManager.getInstance().getCurrentUser() instanceof Pro))
        {
            if (this.fromProfile)
            {
                setResult(RESULT_OK, new Intent());
                finish();
                return;
            }
            super.showLoading();
            this.awaitingLogin = true;
            // Same re-login as the patient branch, answered by onProLogin.
            UserSessionManager.getInstance().loginAndSync(UserSessionManager.getInstance().getCurrentUser().getEmail(), UserSessionManager.getInstance().getCurrentUser().getP(), this);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
