/*
 * Collects a patient's sign-up form, checks it with ProfileFormValidator and sends it through
 * UserSessionManager.registerPatient. In onCreate every field is registered on a FormFields object
 * before the validator is built from it. The birth date picker answers in onDateSet, which fills
 * birthDate and the visible date text. The create button validates, moves focus off the fields,
 * hides the keyboard and posts the request. onSuccess then opens the phone validation and closes
 * the form, while onError shows the error code and keeps the form.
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

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.HowMMB;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.ProfileFormValidator;
import fr.lanrero.lanrero.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Patient sign-up. Once the server has created the account it is the current user, still
 * unverified, and the phone validation follows.
 */
public class CreateAccountPatientActivity extends AbsActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, UserSessionManager.PatientRegisterCallback {

    private ScrollView scrollView;
    /**
     * Takes the focus after a date pick and before sending, which moves it off the real fields;
     * the validator also receives it.
     */
    private EditText fakeEditText;
    private RadioButton maleRadio, femaleRadio, otherRadio;
    private TextInputLayout lastNameLayout, firstNameLayout, birthDateLayout, mailLayout, passLayout;
    private Spinner howMmbSpinner;
    /**
     * Null until onDateSet runs; the send step reads it once validation has passed.
     */
    private Calendar birthDate;
    /**
     * Built once in onCreate and holding every registered field; validate() and getErrorLayout()
     * are read on each create click.
     */
    private ProfileFormValidator formValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_patient);
        super.showToolbarTitle(R.string.login_btn_create_patient);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scrollView = findViewById(R.id.scrollView);
        fakeEditText = findViewById(R.id.editFake);
        TextInputLayout genderLayout = findViewById(R.id.tilGender);
        maleRadio = findViewById(R.id.radioMale);
        femaleRadio = findViewById(R.id.radioFemale);
        otherRadio = findViewById(R.id.radioOther);
        lastNameLayout = findViewById(R.id.tilLastName);
        firstNameLayout = findViewById(R.id.tilFirstName);
        birthDateLayout = findViewById(R.id.tilBirthDate);
        mailLayout = findViewById(R.id.tilMail);
        passLayout = findViewById(R.id.tilPass);
        TextInputLayout passConfirmLayout = findViewById(R.id.tilPassConfirm);
        TextInputLayout consentLayout = findViewById(R.id.tilConsent);
        findViewById(R.id.txtCgu).setOnClickListener(this);
        findViewById(R.id.btnCreateAccount).setOnClickListener(this);

        // How did you hear of the app: the first item is the prompt, hidden by the adapter.
        List<HowMMB> howMmbList = new ArrayList<>();
        howMmbList.add(new HowMMB(0L, getString(R.string.how_mmb)));
        // Catalogue entries follow the prompt, so their spinner positions start at 1.
        howMmbList.addAll(ReferenceDataManager.getInstance().getHowMmbList());
        howMmbSpinner = findViewById(R.id.spinnerHowMmb);
        HiddenFirstItemArrayAdapter<HowMMB> howMmbAdapter = new HiddenFirstItemArrayAdapter<>(this, R.layout.spinner_item, howMmbList);
        howMmbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        howMmbSpinner.setAdapter(howMmbAdapter);

        // Birth date within the last 120 years, as on the profile page.
        Calendar minDate = Calendar.getInstance();
        // Today minus 120 years, keeping the current day and month, gives the earliest birth date
        // allowed.
        minDate.add(Calendar.YEAR, -120);

        ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields(fakeEditText, getSupportFragmentManager());
        formFields.setGenderRadios(genderLayout, maleRadio, femaleRadio, otherRadio);
        formFields.setLastNameLayout(lastNameLayout);
        formFields.setFirstNameLayout(firstNameLayout);
        // The latest date comes from CountryCodes and the earliest from minDate; this activity is
        // the date listener, so picks reach onDateSet.
        formFields.setBirthDate(birthDateLayout, false, CountryCodes.getMaxDate(), minDate, null, this);
        formFields.setEmailLayout(mailLayout);
        formFields.setPasswordLayouts(passLayout, passConfirmLayout);
        formFields.setHowMmbSpinner((TextInputLayout) findViewById(R.id.tilHowMmb), howMmbSpinner, howMmbAdapter);
        formFields.setConsent(consentLayout, (CheckBox) findViewById(R.id.checkConsent));
        // Built only after every field has been registered on formFields.
        formValidator = new ProfileFormValidator(this, formFields);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCgu:
                // Opens the agreements URL from preferences in a custom tab; the form keeps its
                // contents.
                AppUtils.openCustomTab(CreateAccountPatientActivity.this, AppPreferences.getAgreementsUrl());
                break;
            case R.id.btnCreateAccount:
                if (!formValidator.validate()) {
                    // On failure nothing is sent: the scroll view moves to the layout the
                    // validator reports as in error.
                    AppUtils.scrollToView(scrollView, formValidator.getErrorLayout());
                    break;
                }
                // Focus goes to the hidden field before the keyboard is hidden, so no real field
                // keeps it.
                fakeEditText.requestFocus();
                AppUtils.hideKeyboard(getApplicationContext(), fakeEditText);

                // Any state other than male or female checked maps to neutral, so the other radio
                // and an empty choice give the same label.
                ValidationUtils.Sex sex = maleRadio.isChecked() ? ValidationUtils.Sex.SEX_M
                        : femaleRadio.isChecked() ? ValidationUtils.Sex.SEX_F : ValidationUtils.Sex.SEX_NEUTRAL;
                // The cast holds because the adapter holds only HowMMB items; the id of this item
                // is sent as a string.
                HowMMB how = (HowMMB) howMmbSpinner.getSelectedItem();

                // The loading indicator stays up until onSuccess or onError hides it.
                super.showLoading();
                // registerPatient sends its "address" argument as "how" and "phone" as "partner_code".
                UserSessionManager.getInstance().registerPatient(
                        mailLayout.getEditText().getText().toString().trim().toLowerCase(),
                        passLayout.getEditText().getText().toString(),
                        lastNameLayout.getEditText().getText().toString().trim(),
                        firstNameLayout.getEditText().getText().toString().trim(),
                        DateFormatter.formatIsoDate(birthDate.getTimeInMillis() / 1000),
                        ValidationUtils.sexToLabel(sex),
                        String.valueOf(how.getId()),
                        getIntent().getStringExtra("url"),   // the QR card to bind, from CreateAccountFromQRCodeActivity
                        this);
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Each pick builds a new calendar, and clear() drops the current time and fields, so
        // birthDate is midnight of the picked day in the default zone; for example, 1990, month 0
        // and day 15 give 15 January 1990 at 00:00.
        birthDate = Calendar.getInstance();
        birthDate.clear();
        birthDate.set(year, monthOfYear, dayOfMonth);
        // Milliseconds are divided by 1000 because DateFormatter takes seconds, as for the ISO
        // date sent on create.
        birthDateLayout.getEditText().setText(DateFormatter.formatDate(birthDate.getTimeInMillis() / 1000));
        fakeEditText.requestFocus();
    }

    @Override
    public void onSuccess() {
        super.hideLoading();
        // The new account is the current user, unverified: its phone is validated next.
        startActivity(new Intent(CreateAccountPatientActivity.this, PhoneValidationActivity.class));
        // finish() removes the form, so back from the phone validation screen does not return to
        // it.
        finish();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        super.hideLoading();
        // The form keeps its values, so the user can correct them and send again.
        super.showError(errorCode);
    }

    @Override
    public void loadItems() {
        // Nothing to do
    }
}
