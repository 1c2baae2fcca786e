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

/**
 * Confirms a phone number by SMS code; in emergency mode the code unlocks patient records instead.
 */
public class PhoneValidationActivity extends AbsActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, UserSessionManager.LoginCallback, UserSessionManager.PhoneCallback, UserSessionManager.PhoneVerifyCallback, EmergencyManager.LoadCallback
{
  private Button sendButton;
  private EditText fakeEditText;
  private FloatingActionButton fabButton;
  private TextInputLayout telLayout;
  private TextInputLayout smsCodeLayout;
  private boolean fromProfile;
  /**
   * Set while a login after verification is pending, so login callbacks from other sources are
   * ignored.
   */
  private boolean awaitingLogin = false;
  private boolean fromEmergency;
  private ProfileFormValidator formValidator;
    /**
     * Kept from the last valid phone input; stays null until the number passes validation.
     */
    private String phoneNumber;

    private void animateFab(boolean paramBoolean)
  {
    ViewPropertyAnimator localViewPropertyAnimator1;
    float f;
    if (paramBoolean) {
      localViewPropertyAnimator1 = this.fabButton.animate();
      f = 1.0F;
    }
    else {
      localViewPropertyAnimator1 = this.fabButton.animate();
      f = 0.0F;
    }
    ViewPropertyAnimator localViewPropertyAnimator2 = localViewPropertyAnimator1.scaleX(f);
    localViewPropertyAnimator2.scaleY(f).setDuration(250L);
  }

  public void afterTextChanged(Editable paramEditable)
  {
    this.sendButton.setEnabled(true);
  }

  public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  public void loadItems()
  {
  }

  public void onBackPressed()
  {
      // An unverified user who arrived from the profile is sent back to the connection screen
      // instead of the previous screen.
      if ((UserSessionManager.getInstance().getCurrentUser() != null) && (!UserSessionManager.getInstance().getCurrentUser().isVerified()) && (this.fromProfile) && (!this.fromEmergency))
      {
          Intent localIntent = new Intent(this, ConnectionActivity.class);
          // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, so the back stack is
          // cleared.
          localIntent.setFlags(268468224);
          startActivity(localIntent);
      } else {
          super.onBackPressed();
      }

  }

  public void onClick(View paramView) {

      IntlPhoneInput phoneInputView = (IntlPhoneInput) findViewById(R.id.my_phone_input);
      // Any click captures the number first and reveals the FAB once the input is valid.
      if (phoneInputView.isValid()) {
          phoneNumber = phoneInputView.getNumber();
          animateFab(true);
      }

      Log.e("PhoneActivity", "number=     " + phoneNumber + " valid : " + phoneInputView.isValid());


        switch(paramView.getId())
        {
            case R.id.fab:
                this.fakeEditText.requestFocus();
                AppUtils.hideKeyboard(getApplicationContext(), this.fakeEditText);
                boolean errorCheck = false;
                this.smsCodeLayout.setError(null);
                this.smsCodeLayout.setErrorEnabled(false);
                String smsCode = this.smsCodeLayout.getEditText().getText().toString().trim();
                // A blank code shows the error and sends no request.
                if (!ValidationUtils.isNotBlank(smsCode))
                {
                    this.smsCodeLayout.setErrorEnabled(true);
                    this.smsCodeLayout.setError(getString(R.string.error_400_19));
                    errorCheck = true;
                }
                if (!errorCheck)
                {
                    super.showLoading();
                    // Emergency mode sends the code to fetch records; otherwise it verifies the
                    // user's own phone.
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
                    // Sends the number captured from the valid input at the top of onClick.
                    String number = phoneNumber;
                    super.showLoading();
                    UserSessionManager.getInstance().updatePhone(number, this);
                    this.sendButton.setEnabled(true);
                    return;
                }
        }

  }

  protected void onCreate(Bundle paramBundle)
  {
      super.onCreate(paramBundle);
      setContentView(R.layout.activity_phone_validation);
      super.showToolbarTitle(R.string.title_validate_sms);
      this.fromProfile = getIntent().getBooleanExtra("EXTRA_COMES_FROM_PROFILE", false);
      this.fromEmergency = getIntent().getBooleanExtra("EXTRA_COMES_FROM_EMERGENCY", false);
        if (this.fromEmergency)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            super.showHomeButton(new View.OnClickListener()
            {
                public void onClick(View paramAnonymousView) {
                    // Leaving clears the pending emergency flag so the flow does not resume.
                    AppPreferences.setEmergencyProcessPending(false);
                    PhoneValidationActivity.this.finish();
                    Intent localIntent1 = new Intent(PhoneValidationActivity.this, ConnectionActivity.class);
                    Intent localIntent2 = localIntent1;
                    // The destination depends on the user type; with no user, it falls back to the
                    // connection screen.
                    if (UserSessionManager.getInstance().getCurrentUser() != null) {
                        localIntent2 = localIntent1;
                        if ((UserSessionManager.getInstance().getCurrentUser() instanceof Patient))
                            localIntent2 = new Intent(PhoneValidationActivity.this, PreHomePatientActivity.class);
                        if ((UserSessionManager.getInstance().getCurrentUser() instanceof Pro))
                            localIntent2 = new Intent(PhoneValidationActivity.this, HomeProActivity.class);
                    }
                    localIntent2.setFlags(268468224);
                    PhoneValidationActivity.this.startActivity(localIntent2);
                }
            });
        }
        else if (this.fromProfile) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

      this.fakeEditText = ((EditText)findViewById(R.id.editFake));
      this.telLayout = ((TextInputLayout)findViewById(R.id.tilTel));
      findViewById(R.id.editTel);
      this.sendButton = ((Button)findViewById(R.id.btnSendTel));
      this.sendButton.setOnClickListener(this);
      this.sendButton.setEnabled(true);
      this.smsCodeLayout = ((TextInputLayout)findViewById(R.id.tilSmsCode));
      ((EditText)findViewById(R.id.editSmsCode)).addTextChangedListener(this);
      this.fabButton = ((FloatingActionButton)findViewById(R.id.fab));
      this.fabButton.setOnClickListener(this);
      // The FAB starts hidden and is scaled in once a valid number is entered.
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

      ProfileFormValidator.FormFields localFormFields = new ProfileFormValidator.FormFields();
      localFormFields.setOptionalPhone(this.telLayout, false);
      this.formValidator = new ProfileFormValidator(this, localFormFields);
  }

  public void onError(ErrorCode paramErrorCode)
  {
      super.hideLoading();
      super.showError(paramErrorCode);
  }

  public void onLoginError(ErrorCode paramErrorCode)
  {
      super.hideLoading();
      super.showError(paramErrorCode);
  }

  public void onPhoneVerifyError(ErrorCode paramErrorCode)
  {
      super.hideLoading();
      super.showError(paramErrorCode);
  }

  public void onPhoneError(ErrorCode paramErrorCode)
  {
      super.hideLoading();
      super.showError(paramErrorCode);
      this.sendButton.setEnabled(true);
  }

  public void onFocusChange(View paramView, boolean paramBoolean)
  {
    paramView.getId();
  }

  public void onLoaded(CountryCodes.Visibility2 paramVisibility2)
  {
      super.hideLoading();
      AppPreferences.setEmergencyProcessPending(false);
      Intent localIntent = new Intent(this, ConsultationActivity.class);
      // The visibility is passed by ordinal, so the receiving screen must read it with the same
      // enum order.
      localIntent.putExtra("EXTRA_EVISIBILITY", paramVisibility2.ordinal());
      startActivity(localIntent);
      finish();
  }

  public void onNoUser()
  {
      super.hideLoading();
  }

  public void onPatientLogin(String paramString, Patient paramPatient)
  {
      super.hideLoading();
      if (this.awaitingLogin)
      {
          this.awaitingLogin = false;
          finish();
          Intent localIntent = new Intent(this, PreHomePatientActivity.class);
          localIntent.setFlags(268468224);
          startActivity(localIntent);
      }
  }

  public void onProLogin(String paramString, Pro paramPro)
  {
      super.hideLoading();
      if (this.awaitingLogin)
      {
          this.awaitingLogin = false;
          finish();
          Intent localIntent = new Intent(this, HomeProActivity.class);
          localIntent.setFlags(268468224);
          startActivity(localIntent);
      }
  }

  public void onSuccess()
  {
      super.hideLoading();
  }

  public void onPhoneVerified()
  {
      super.hideLoading();

      // A verified user coming from the profile simply returns; otherwise a fresh login with the
      // stored credentials follows.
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
          UserSessionManager.getInstance().loginAndSync(UserSessionManager.getInstance().getCurrentUser().getEmail(), UserSessionManager.getInstance().getCurrentUser().getP(), this);
      }
  }

  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }
}
