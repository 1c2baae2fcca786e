/*
 * Form for adding or editing an Imc object: visibility, size, weight, blood group, organ donor and
 * transfusion switches, and optional pregnancy details. onCreate fills the spinners, registers
 * each field's rules in ProfileFormValidator.FormFields and pre-fills the form when an EXTRA_IMC
 * parcel is passed. It then calls setPregnancyFieldsVisible, which rebuilds the validator. The
 * floating button validates the form, copies the fields into the Imc and sends it through
 * EmergencyHealthManager.updateImc with this activity as the callback. onSuccess, onError and
 * onUnchanged hide the loading view and decide the activity result; the isTutorialSeen flag
 * changes both the title and the path taken on success.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Imc;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.ProfileFormValidator;
import fr.lanrero.lanrero.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImcAddOrEditActivity extends AbsActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, EmergencyHealthManager.ImcCallback
{
    private ScrollView scrollView;
    private EditText fakeEditText;
    private ImageView infoButton;

    private RelativeLayout visibilityPublicButton;
    private RelativeLayout visibilityEmergencyButton;
    private RelativeLayout visibilityPrivateButton;
    /**
     * Filled from the selected button on save, or from the stored visibility id when editing.
     */
    private CountryCodes.eVisibility visibility;

    private TextInputLayout sizeLayout;
    private TextInputLayout weightLayout;
    private Spinner bloodGroupSpinner;
    private HiddenFirstItemArrayAdapter<String> bloodGroupAdapter;
    private SwitchCompat organDonorSwitch;
    private SwitchCompat bloodTransfusionSwitch;
    private SwitchCompat pregnancySwitch;
    private TextInputLayout fetusesLayout;
    private Spinner fetusesSpinner;
    private HiddenFirstItemArrayAdapter<String> fetusesAdapter;
    private TextInputLayout pregnancyDateLayout;

    private ProfileFormValidator.FormFields formFields;
    private ProfileFormValidator formValidator;
    /**
     * Holds the chosen pregnancy date in milliseconds; the Imc stores the same instant in seconds.
     */
    private Calendar pregnancyCalendar = Calendar.getInstance();

    /**
     * Null means a new record; it stays null unless EXTRA_IMC supplies one, and onClick creates an
     * Imc only at save time.
     */
    private Imc imc = null;

    /**
     * Shows or hides the fetuses and date fields and registers their rules with !visible as a
     * flag, so the rules change whenever the switch flips.
     */
    private void setPregnancyFieldsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        fetusesLayout.setVisibility(visibility);
        pregnancyDateLayout.setVisibility(visibility);

        // validation des champs
        formFields.setTypeSpinner(fetusesLayout, fetusesSpinner, fetusesAdapter, !visible);

        // The earliest pregnancy date is today minus 41 weeks; for example, 41 × 7 gives a window
        // of 287 days ending today.
        Calendar pregnancyMin = Calendar.getInstance();
        pregnancyMin.add(Calendar.WEEK_OF_YEAR, -41);
        formFields.setSecondaryDate(pregnancyDateLayout, !visible, CountryCodes.getMaxDate(), pregnancyMin, Calendar.getInstance(), this);
        // A new validator is built from the updated FormFields, so the next onClick checks the
        // rules for the current pregnancy state.
        formValidator = new ProfileFormValidator(this, formFields);
    }


    @Override
    public void onSuccess() {

        super.hideLoading();

        // The same flag that gives onCreate its tutorial title; here it moves the user on to
        // PreHomePatientActivity and turns the tutorial off.
        if(UserSessionManager.getInstance().isTutorialSeen()){
            Log.e("TutoActivity", "onPutImcSuccessStart =     " );
            UserSessionManager.getInstance().disableTutorial();
            finish(); // finish actual activity
            Intent intent = new Intent(ImcAddOrEditActivity.this,  PreHomePatientActivity.class);

            startActivity(intent); // go to next step

            setResult(Activity.RESULT_CANCELED, intent);
            Log.e("TutoActivity", "onPutImcSuccess =     "+ intent );

        } else {
            // Normal editing returns RESULT_OK so the calling screen knows the record changed.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {

        if(pregnancyCalendar == null) {
            pregnancyCalendar = Calendar.getInstance();
        }
        // Only the date is changed; the time of day stays from when the calendar was created.
        pregnancyCalendar.set(year, monthOfYear, dayOfMonth);

        // DateFormatter takes seconds, so the millisecond value is divided by 1000; for example,
        // 1,700,000,000,000 ms becomes 1,700,000,000 s.
        pregnancyDateLayout.getEditText().setText(DateFormatter.formatDate(pregnancyCalendar.getTimeInMillis() / 1000));
        // Focus moves to fakeEditText so the date field no longer holds it.
        fakeEditText.requestFocus();
    }

    @Override
    public void onError(ErrorCode error) {
        super.hideLoading();

        super.showError(error);
    }

    @Override
    public void onUnchanged() {
        super.hideLoading();

        // The manager reported nothing changed, so the caller gets RESULT_CANCELED rather than
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void loadItems() {
    }



    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            case R.id.switchPregnancy:
                setPregnancyFieldsVisible(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.btnInfo:
                AppUtils.showTooltip(this, infoButton, R.string.tooltip_visibility_info);
                break;
            case R.id.fab:
                // Nothing is built or sent unless every registered rule passes; on failure the
                // else branch scrolls to the layout in error.
                if(formValidator.validate()) {
                    fakeEditText.requestFocus();

                    AppUtils.hideKeyboard(this, fakeEditText);

                    if(imc == null){
                        imc = new Imc();
                    }

                    imc.setPatientId(UserSessionManager.getInstance().getCurrentUser().getId());

                    // The buttons are checked in a fixed order: public, then emergency, and
                    // private when neither is selected.
                    if(visibilityPublicButton.isSelected()){
                        visibility = CountryCodes.eVisibility.PUBLIC;
                    } else if(visibilityEmergencyButton.isSelected()){
                        visibility = CountryCodes.eVisibility.EMERGENCY;
                    } else {
                        visibility = CountryCodes.eVisibility.PRIVATE;
                    }
                    imc.setVisibilityId(ReferenceDataManager.getInstance().getVisibilityId(visibility));

                    String height = sizeLayout.getEditText().getText().toString();

                    // Empty text becomes 0; the range 40 to 250 registered for this field in
                    // onCreate is what validate checked.
                    int size = height.isEmpty() ? 0 : Integer.parseInt(height);
                    imc.setSizeCm(size);

                    String weight = weightLayout.getEditText().getText().toString();

                    int weightInt = weight.isEmpty() ? 0 : Integer.parseInt(weight);
                    imc.setWeightKg(weightInt);

                    // Reads the adapter entry at the spinner position, so position 0 returns the
                    // hint string added first in onCreate.
                    String bloodGroup = bloodGroupAdapter.getItem(bloodGroupSpinner.getSelectedItemPosition());

                    // Only the UNKNOWN label is turned into its code; every other blood group is
                    // stored under its display label.
                    if(bloodGroup.equals(CountryCodes.BloodGroup.UNKNOWN.label)) {
                        bloodGroup = CountryCodes.BloodGroup.UNKNOWN.code;
                    }
                    imc.setBloodGroup(bloodGroup);

                    imc.setOrganDonor(organDonorSwitch.isChecked());
                    imc.setBloodTransfusion(bloodTransfusionSwitch.isChecked());
                    imc.setPregnancy(pregnancySwitch.isChecked());

                    if(pregnancySwitch.isChecked()) {
                        // Fetuses entries are the text of their own position, so position 3 holds
                        // "3" and stores 3.
                        imc.setFetusesCount(Integer.parseInt(fetusesAdapter.getItem(fetusesSpinner.getSelectedItemPosition())));
                        // Stored in seconds, the same unit onCreate multiplies by 1000L when
                        // reading it back.
                        imc.setPregnancyTimestamp(pregnancyCalendar.getTimeInMillis() / 1000);
                    } else {
                        // Switching pregnancy off clears the count, the timestamp and the
                        // amenorrhea week together.
                        imc.setFetusesCount(0);
                        imc.setPregnancyTimestamp(0L);
                        imc.setAmenorrheaWeek(0);
                    }

                    super.showLoading();
                    // The result comes back through onSuccess, onError or onUnchanged, each of
                    // which hides the loading view shown here.
                    EmergencyHealthManager.getInstance().updateImc(imc, this);

                } else {
                    AppUtils.scrollToView(scrollView, formValidator.getErrorLayout());
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imc_add_or_edit);

        // In the tutorial flow the toolbar shows a step title with no up arrow; otherwise it shows
        // the edit title with one.
        if(UserSessionManager.getInstance().isTutorialSeen()){
            super.showToolbarTitle(getString(R.string.tuto_imc, 8, 8));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            super.setTitle(R.string.modify_info);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scrollView = findViewById(R.id.scrollView);
        fakeEditText = findViewById(R.id.editFake);

        if(getIntent() != null){
            // Absent extra leaves imc null, and the form opens empty as an add screen.
            imc = getIntent().getParcelableExtra("EXTRA_IMC");

        }

        TextInputLayout visibilityLayout = findViewById(R.id.tilVisibility);
        visibilityPublicButton = findViewById(R.id.btnVisibilityPublic);
        visibilityEmergencyButton = findViewById(R.id.btnVisibilityEmergency);
        visibilityPrivateButton = findViewById(R.id.btnVisibilityPrivate);

        // the info button
        infoButton = findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);

        sizeLayout = findViewById(R.id.tilSize);
        weightLayout = findViewById(R.id.tilWeight);

        TextInputLayout bloodGroupLayout = findViewById(R.id.tilBloodGroup);
        List<String> bloodGroupList = new ArrayList<>();
        // The hint occupies position 0, so list positions are offset by one from the entries that
        // follow.
        bloodGroupList.add(getString(R.string.blood_group));

        // Spinner position i+1 corresponds to BloodGroup ordinal i; the selection of a stored
        // record below relies on this offset.
        for(CountryCodes.BloodGroup bloodGroup : CountryCodes.BloodGroup.values()) {
            bloodGroupList.add(bloodGroup.label);

        }
        bloodGroupSpinner = findViewById(R.id.spinnerBloodGroup);
        bloodGroupAdapter = new HiddenFirstItemArrayAdapter<>(this, R.layout.spinner_item, bloodGroupList);
        bloodGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bloodGroupSpinner.setAdapter(bloodGroupAdapter);
        organDonorSwitch = findViewById(R.id.switchOrganDonor);
        bloodTransfusionSwitch = findViewById(R.id.switchBloodTransfusion);

        View viewPregnancy = findViewById(R.id.viewPregnancy);

        pregnancySwitch = findViewById(R.id.switchPregnancy);
        pregnancySwitch.setOnCheckedChangeListener(this);



        fetusesLayout = findViewById(R.id.tilFetusesNumber);
        List<String> numberOfFetusesList = new ArrayList<>();
        numberOfFetusesList.add(getString(R.string.fetuses_number));

        for(int i = 0; i < 15; i++)
        {
            numberOfFetusesList.add((i+1)+"");
        }
        fetusesSpinner = findViewById(R.id.spinnerFetusesNumber);
        fetusesAdapter = new HiddenFirstItemArrayAdapter<>(this, R.layout.spinner_item, numberOfFetusesList);
        fetusesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fetusesSpinner.setAdapter(fetusesAdapter);

        pregnancyDateLayout = findViewById(R.id.tilPregnancyDate);


        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // On the button's first layout the form gets a bottom padding equal to the button's height
        // (bottom - top); the listener then removes itself, so this runs only once.
        fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                View viewForm = ImcAddOrEditActivity.this.findViewById(R.id.viewForm);
                viewForm.setPadding(viewForm.getPaddingLeft(), viewForm.getPaddingTop(), viewForm.getPaddingRight(), bottom - top);
                fab.removeOnLayoutChangeListener(this);
            }
        });

        // Every rule must be registered before a ProfileFormValidator is built from these fields;
        // setPregnancyFieldsVisible builds it.
        formFields = new ProfileFormValidator.FormFields(fakeEditText, getSupportFragmentManager());
        // Size is limited to 40 to 250 and weight to 1 to 500; onClick parses both as whole
        // numbers.
        formFields.setAgeRange(sizeLayout, 40, 250);
        formFields.setNumberRange(weightLayout, 1, 500);
        formFields.setCategorySpinner(bloodGroupLayout, bloodGroupSpinner, bloodGroupAdapter);



        // The three visibility buttons are registered as one choice group for validation.
        formFields.setGenderLayout(visibilityLayout, visibilityPublicButton, visibilityEmergencyButton, visibilityPrivateButton);

        if(imc != null){
            // The stored id is turned back into an eVisibility, and the matching button is
            // pre-selected.
            visibility = ReferenceDataManager.getInstance().getVisibilityById(imc.getVisibilityId());
            switch (visibility) {

                case PUBLIC:
                    visibilityPublicButton.setSelected(true);
                    break;
                case EMERGENCY:
                    visibilityEmergencyButton.setSelected(true);
                    break;
                case PRIVATE:
                    visibilityPrivateButton.setSelected(true);
                    break;
            }

            // Ints are shown as text, so a stored 0 shows as "0" rather than an empty field.
            sizeLayout.getEditText().setText(imc.getSizeCm()+"");
            weightLayout.getEditText().setText(imc.getWeightKg()+"");
            // Null shows the hint; otherwise ordinal + 1 skips the hint, so a group with ordinal 2
            // selects position 3.
            bloodGroupSpinner.setSelection(imc.getBloodGroup() == null ? 0 : CountryCodes.BloodGroup.fromValue(imc.getBloodGroup()).ordinal() + 1);
            organDonorSwitch.setChecked(imc.isOrganDonor());
            bloodTransfusionSwitch.setChecked(imc.isBloodTransfusion());

            if(ValidationUtils.labelToSex(UserSessionManager.getInstance().getCurrentUser().getGender()) == ValidationUtils.Sex.SEX_M) {
                viewPregnancy.setVisibility(View.GONE);
            } else {
                viewPregnancy.setVisibility(View.VISIBLE);
                if(imc.isPregnancy()) {
                    // This setChecked fires onCheckedChanged, which calls
                    // setPregnancyFieldsVisible; that works because formFields already exists at
                    // this point.
                    pregnancySwitch.setChecked(true);
                    fetusesSpinner.setSelection(imc.getFetusesCount());
                    // Seconds are converted back to the milliseconds that Calendar expects.
                    pregnancyCalendar.setTimeInMillis(imc.getPregnancyTimestamp() * 1000L);
                    pregnancyDateLayout.getEditText().setText(DateFormatter.formatDate(imc.getPregnancyTimestamp()));
                } else {
                    pregnancySwitch.setChecked(false);
                }
            }
        }

        // Runs whether or not imc is set, so a new record also hides the pregnancy section for a
        // male user.
        if(ValidationUtils.labelToSex(UserSessionManager.getInstance().getCurrentUser().getGender()) == ValidationUtils.Sex.SEX_M) {
            viewPregnancy.setVisibility(View.GONE);
        } else {
            viewPregnancy.setVisibility(View.VISIBLE);
        }
        // Must run after formFields is created, because it configures validation for the
        // pregnancy fields.
        setPregnancyFieldsVisible(pregnancySwitch.isChecked());

    }
}
