/*
 * Collects a professional's sign-up form and registers it in up to two rounds. register(false)
 * sends the form, and the answer comes back as onSuccess, onRegisterError, or onValidated when the
 * professional numbers need a confirmation. A confirmation dialog's tag decides in
 * onDialogPositiveClick whether the form is sent again with force at once, or only after
 * reportProfilePro reaches onSent. Every answer except onSent hides the loading indicator; onSent
 * leaves it up, because register shows it again.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.HowMMB;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.ProfileFormValidator;
import fr.lanrero.lanrero.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pro sign-up. The server checks the ADELI / RPPS / FINESS numbers: when it cannot validate them
 * (onValidated(false)) or finds them on another account (onValidated(true)), the user is asked
 * whether to create the account anyway, which resubmits it with force. Numbers that could not be
 * validated are first sent for a manual check. A created account is the current user, still
 * unverified, and the phone validation follows.
 */
public class CreateAccountProActivity extends AbsActivity implements View.OnClickListener, UserSessionManager.ProRegisterCallback, UserSessionManager.SendCallback {

    private ScrollView scrollView;
    /**
     * Hidden field that takes the focus before a send, so the keyboard can be closed from it.
     */
    private EditText fakeEditText;
    private RadioButton maleRadio, femaleRadio, otherRadio;
    private TextInputLayout lastNameLayout, firstNameLayout, mailLayout, passLayout;
    /**
     * Phone and address are sent trimmed; the ADELI, RPPS and FINESS layouts are read again by
     * reportProfilePro.
     */
    private TextInputLayout phoneLayout, addressLayout, adeliLayout, rppsLayout, finessLayout;
    private Spinner howMmbSpinner;
    private ProfileFormValidator formValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_pro);
        super.showToolbarTitle(R.string.login_btn_create_pro);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scrollView = findViewById(R.id.scrollView);
        fakeEditText = findViewById(R.id.editFake);
        TextInputLayout genderLayout = findViewById(R.id.tilGender);
        maleRadio = findViewById(R.id.radioMale);
        femaleRadio = findViewById(R.id.radioFemale);
        otherRadio = findViewById(R.id.radioOther);
        lastNameLayout = findViewById(R.id.tilLastName);
        firstNameLayout = findViewById(R.id.tilFirstName);
        mailLayout = findViewById(R.id.tilMail);
        passLayout = findViewById(R.id.tilPass);
        TextInputLayout passConfirmLayout = findViewById(R.id.tilPassConfirm);
        phoneLayout = findViewById(R.id.tilTelPro);
        addressLayout = findViewById(R.id.tilAddress);
        adeliLayout = findViewById(R.id.tilCodeAdeli);
        rppsLayout = findViewById(R.id.tilCodeRPPS);
        finessLayout = findViewById(R.id.tilCodeFiness);
        TextInputLayout consentLayout = findViewById(R.id.tilConsent);
        findViewById(R.id.txtCgu).setOnClickListener(this);
        findViewById(R.id.btnCreateAccount).setOnClickListener(this);

        // How did you hear of the app: the first item is the prompt, hidden by the adapter.
        List<HowMMB> howMmbList = new ArrayList<>();
        howMmbList.add(new HowMMB(0L, getString(R.string.how_mmb)));
        howMmbList.addAll(ReferenceDataManager.getInstance().getHowMmbList());
        howMmbSpinner = findViewById(R.id.spinnerHowMmb);
        HiddenFirstItemArrayAdapter<HowMMB> howMmbAdapter = new HiddenFirstItemArrayAdapter<>(this, R.layout.spinner_item, howMmbList);
        howMmbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        howMmbSpinner.setAdapter(howMmbAdapter);

        // No activity is given, so the phone field stays a typed field (no phone validation screen).
        ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields(fakeEditText, getSupportFragmentManager());
        formFields.setGenderRadios(genderLayout, maleRadio, femaleRadio, otherRadio);
        formFields.setLastNameLayout(lastNameLayout);
        formFields.setFirstNameLayout(firstNameLayout);
        formFields.setEmailLayout(mailLayout);
        formFields.setPasswordLayouts(passLayout, passConfirmLayout);
        // Registered with the validator, unlike the address, ADELI and RPPS fields, which are only
        // read when sending.
        formFields.setPhoneLayout(phoneLayout);
        // FINESS is optional, as on the profile page; ADELI and RPPS are judged by the server.
        formFields.setPattern3Layout(finessLayout, "[0-9]{14}");
        formFields.setHowMmbSpinner((TextInputLayout) findViewById(R.id.tilHowMmb), howMmbSpinner, howMmbAdapter);
        formFields.setConsent(consentLayout, (CheckBox) findViewById(R.id.checkConsent));
        formValidator = new ProfileFormValidator(this, formFields);
    }

    /**
     * Trimmed text of a layout's field; the layout must wrap an EditText. The password is read
     * without this helper, so leading and trailing spaces are kept.
     */
    private String text(TextInputLayout layout) {
        return layout.getEditText().getText().toString().trim();
    }

    /**
     * force is false on the first send and true after the user confirms a number dialog; the form
     * is read again on each call.
     */
    private void register(boolean force) {
        fakeEditText.requestFocus();
        AppUtils.hideKeyboard(getApplicationContext(), fakeEditText);

        ValidationUtils.Sex sex = maleRadio.isChecked() ? ValidationUtils.Sex.SEX_M
                : femaleRadio.isChecked() ? ValidationUtils.Sex.SEX_F : ValidationUtils.Sex.SEX_NEUTRAL;
        // The cast holds because the adapter holds only HowMMB items; the id of this item is sent
        // as a string.
        HowMMB how = (HowMMB) howMmbSpinner.getSelectedItem();

        // Shown here, so each path into register (button, dialog or onSent) puts up the loading
        // indicator; every callback except onSent hides it.
        super.showLoading();
        // registerPro sends its "language" argument as "how".
        UserSessionManager.getInstance().registerPro(force,
                text(mailLayout).toLowerCase(),
                passLayout.getEditText().getText().toString(),
                text(lastNameLayout),
                text(firstNameLayout),
                text(phoneLayout),
                text(addressLayout),
                text(adeliLayout),
                text(rppsLayout),
                text(finessLayout),
                ValidationUtils.sexToLabel(sex),
                String.valueOf(how.getId()),
                this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCgu:
                AppUtils.openCustomTab(CreateAccountProActivity.this, AppPreferences.getAgreementsUrl());
                break;
            case R.id.btnCreateAccount:
                if (!formValidator.validate()) {
                    AppUtils.scrollToView(scrollView, formValidator.getErrorLayout());
                    break;
                }
                // Only a form that passes validation is sent, and the first send is never forced.
                register(false);
                break;
        }
    }

    @Override
    public void onValidated(boolean validated) {
        // The flag picks both the message and the dialog tag; onDialogPositiveClick compares these
        // same tag strings, so both places must change together.
        super.hideLoading();
        AlertDialogFragment.newInstance(R.style.DialogTheme, true, getString(R.string.alert_title_pro_codes),
                getString(validated ? R.string.alert_msg_pro_codes_in_use : R.string.alert_msg_pro_codes_unchecked),
                null, getString(android.R.string.cancel), getString(R.string.alert_yes_pro_codes))
                .show(getSupportFragmentManager(), validated ? "TAG_DIALOG_PRO_CODES_IN_USE" : "TAG_DIALOG_PRO_CODES_UNCHECKED");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // Dialogs with other tags do nothing here; cancelling either dialog leaves the form filled
        // with loading already hidden.
        if (dialog.getTag().equals("TAG_DIALOG_PRO_CODES_UNCHECKED")) {
            // The numbers go to a manual check first (REPORT_PROFILE_PRO); onSent then forces.
            super.showLoading();
            // The numbers are read again from their fields, so edits made since the first send are
            // the ones reported.
            UserSessionManager.getInstance().reportProfilePro(text(adeliLayout), text(rppsLayout), text(finessLayout), this);
        } else if (dialog.getTag().equals("TAG_DIALOG_PRO_CODES_IN_USE")) {
            register(true);
        }
    }

    @Override
    public void onSent() {
        // Reached once the manual-check report has been sent; the form then goes out again with
        // force.
        register(true);
    }

    @Override
    public void onSuccess() {
        super.hideLoading();
        // The new account is the current user, unverified: its phone is validated next.
        startActivity(new Intent(CreateAccountProActivity.this, PhoneValidationActivity.class));
        // finish() removes the form, so back from the phone validation screen does not return to
        // it.
        finish();
    }

    @Override
    public void onRegisterError(ErrorCode errorCode) {
        super.hideLoading();
        super.showError(errorCode);
    }

    @Override
    public void onError(ErrorCode errorCode) {
        super.hideLoading();
        super.showError(errorCode);
    }

    @Override
    public void loadItems() {
        // Nothing to do
    }
}
