/*
 * Shows and edits the contact-info tab of a patient profile: QR code, patient code, distinguish
 * and body spinners, social and optional protection numbers, and the list of doctors. It keeps a
 * separate copy of the session patient in editedPatient. Text and spinner listeners write into
 * that copy, and a save, a doctor add and a doctor delete all send it through
 * UserSessionManager.updatePatient with this fragment as callback. pendingDoctor and
 * pendingDeleteIndex record which of these requests is in flight, so onPatientUpdated can pick the
 * snackbar and rebuild the doctor list. onViewCreated finds every view before it calls loadItems,
 * which fills them.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.DoctorAdapter;
import fr.lanrero.lanrero.adapters.DoctorCardItem;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.dialogs.AddDoctorDialog;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Body;
import fr.lanrero.lanrero.models.Distinguish;
import fr.lanrero.lanrero.models.Doctor;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;
import fr.lanrero.lanrero.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PatientContactInfoFragment extends BaseProfileFragment
        implements AdapterView.OnItemSelectedListener, DoctorCardItem.DoctorListener, AddDoctorDialog.AddDoctorDialogListener,
        AlertDialogFragment.ConfirmDialogListener, UserSessionManager.PatientUpdateCallback {

    /**
     * Tag for the logs
     */
    private static final String TAG = "PatientContactInfoFragment";

    /**
     * Index of the doctor-card to delete in list if a delete process is ongoing
     */
    private int pendingDeleteIndex = -1;

    /**
     * Selected doctor to make a call
     */
    private Doctor selectedDoctor;

    /**
     * Doctor to add to local patient if an add process is pending
     */
    private Doctor pendingDoctor;

    // Views

    private ScrollView scrollView;
    private ImageView qrImage;
    private TextView patientCodeView;
    private Spinner distinguishSpinner;
    private HiddenFirstItemArrayAdapter<Distinguish> distinguishAdapter;
    private Spinner bodySpinner;
    private HiddenFirstItemArrayAdapter<Body> bodyAdapter;
    private TextInputLayout socialNumberLayout;
    private TextInputLayout optionalNumberLayout;
    private RecyclerView doctorList;
    private DoctorAdapter doctorAdapter;

    // Containers

    /**
     * Currently connected patient
     */
    private Patient patient = null;

    /**
     * Form validator for the contact info tab
     */
    private ProfileFormValidator validator;


    public PatientContactInfoFragment() {
    }

    /**
     * Takes no arguments; all displayed data is read from UserSessionManager in loadItems.
     */
    public static PatientContactInfoFragment newInstance() {
        return new PatientContactInfoFragment();
    }

    @Override
    public void onAddDoctorDialogDismissed(AddDoctorDialog fragment) {

    }

    /**
     * Only records the position and asks for confirmation. Nothing is removed until
     * onDialogPositiveClick sends a list without that index. The dialog tag is how the positive
     * and negative handlers recognise this dialog.
     */
    @Override
    public void onDeleteClicked(Doctor doctor, int position) {
        pendingDeleteIndex = position;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme,
                true, getString(R.string.alert_title_delete_doctor),
                getString(R.string.alert_msg_delete_doctor), null,
                getString(R.string.no), getString(R.string.yes));
        // Set the target fragment to receive the results of the dialog
        dialog.setTargetFragment(this, 0);
        // Show the dialog
        dialog.show(getFragmentManager(), "TAG_DIALOG_DELETE_DOCTOR");
    }

    /**
     * Sends the complete doctor list with the new doctor first, e.g. current cards [A, B] plus C
     * give [C, A, B]. The cards on screen stay unchanged until onPatientUpdated rebuilds them from
     * UserSessionManager.getDoctors(). pendingDoctor being non-null is what makes that callback
     * treat the result as an add.
     */
    @Override
    public void addDoctor(Doctor doctor, AddDoctorDialog fragment) {
        pendingDoctor = doctor;
        ((ProfilePatientActivity) getActivity()).showLoading();
        List<Doctor> doctors = new ArrayList<>();
        doctors.add(pendingDoctor);
        for (DoctorCardItem item : doctorAdapter.getCurrentItems()) {
            doctors.add(item.getDoctor());
        }
        UserSessionManager.getInstance().updatePatient(editedPatient, profilePhoto, doctors, this);
    }

    @Override
    public void onPatientUpdateError(ErrorCode e) {
        // A failed add or delete leaves no marker for the next save.
        pendingDoctor = null;
        // Both markers are reset before the activity check, so a failed request is never reported
        // as an add or a delete later, even if the screen is gone.
        pendingDeleteIndex = -1;
        if (getActivity() == null) {
            return;
        }
        ((ProfilePatientActivity) getActivity()).hideLoading();
        ((ProfilePatientActivity) getActivity()).showError(e);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One listener serves both fields and those of the parent class, so the changed field is
        // found by comparing the Editable by identity with each EditText's current text. Any other
        // Editable is left to super only.
        if (s == socialNumberLayout.getEditText().getText()) {
            editedPatient.setNumberSocialProtection(s.toString());
        } else if (s == optionalNumberLayout.getEditText().getText()) {
            editedPatient.setNumberOptionalProtection(s.toString());
        }

        super.afterTextChanged(s);
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment fragment) {
        // Only the delete dialog leaves state to undo; a cancelled call needs no cleanup.
        if (fragment.getTag().equals("TAG_DIALOG_DELETE_DOCTOR")) {
            pendingDeleteIndex = -1;
        }
    }

    @Override
    public void onItemClicked(Doctor doctor, int position) {
        // Kept so the positive click of the call dialog knows which number to dial. The name in
        // the message is shown last name first.
        selectedDoctor = doctor;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme,
                true, getString(R.string.alert_title_launch_patient_call),
                getString(R.string.alert_msg_launch_patient_call,
                        selectedDoctor.getLastName() + " " + selectedDoctor.getFirstName()), null,
                getString(R.string.no), getString(R.string.yes));
        // Set the target fragment to receive the results of the dialog
        dialog.setTargetFragment(this, 0);
        // Show the dialog
        dialog.show(getFragmentManager(), "TAG_DIALOG_LAUNCH_CALL");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        super.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment fragment) {
        // Rebuilds the list without the confirmed index, e.g. three cards with pendingDeleteIndex
        // 1 send cards 0 and 2. The index stays set until the callback, so onPatientUpdated can
        // report a delete.
        if (fragment.getTag().equals("TAG_DIALOG_DELETE_DOCTOR")) {
            ((ProfilePatientActivity) getActivity()).showLoading();
            List<Doctor> doctors = new ArrayList<>();
            for (int i = 0; i < doctorAdapter.getCurrentItems().size(); i++) {
                if (i != pendingDeleteIndex) {
                    doctors.add(doctorAdapter.getItem(i).getDoctor());
                }
            }
            UserSessionManager.getInstance().updatePatient(editedPatient, profilePhoto, doctors, this);
        } else if (fragment.getTag().equals("TAG_DIALOG_LAUNCH_CALL")) {
            // ACTION_DIAL opens the dialer with the doctor's number filled in; the user still has
            // to start the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedDoctor.getPhone()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Dialogs with other tags are handled by the parent fragment.
            super.onDialogPositiveClick(fragment);
        }
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment fragment) {

    }

    @Override
    public void bindListeners() {
        // Attach listeners to save fab
        ((ProfilePatientActivity) getActivity()).fab.setOnClickListener(this);
        // The activity's fab is redirected to this fragment's onClick, where the fab case saves
        // the profile.
        super.bindListeners();
    }

    /**
     * Populate views with data from current patient
     */
    @Override
    protected void loadItems() {
        // With no session user the method returns before editedPatient is set. onItemSelected then
        // keeps ignoring spinner events.
        patient = (Patient) UserSessionManager.getInstance().getCurrentUser();
        if (patient == null) {
            return;
        }
        Gson gson = new Gson();
        // The Gson round trip makes editedPatient a separate object, so edits do not touch patient
        // until an update succeeds. super.loadItems runs only after the copy exists.
        editedPatient = gson.fromJson(gson.toJson(patient), Patient.class);
        super.loadItems();
        qrImage.setImageURI(Uri.fromFile(new File(patient.getQRProfileFileUri())));
        patientCodeView.setText(getString(R.string.code_patient_number, patient.getCodePatient()));

        // The loop stops at the first id match. A patient with distinguish id 0 therefore lands on
        // the hidden prompt at position 0, not on "none".
        for (int i = 0; i < distinguishAdapter.getCount(); i++) {
            if (distinguishAdapter.getItem(i).getId() == patient.getDistinguishId()) {
                distinguishSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < bodyAdapter.getCount(); i++) {
            if (bodyAdapter.getItem(i).getId() == patient.getBodyId()) {
                bodySpinner.setSelection(i);
                // Position 0 is the body placeholder with id 0. Matching it disables the spinner,
                // the same state onItemSelected sets when no distinguish is chosen.
                if (i == 0) {
                    bodySpinner.setEnabled(false);
                } else {
                    bodySpinner.setEnabled(true);
                }
                break;
            }
        }
        socialNumberLayout.getEditText().setText(patient.getNumberSocialProtection());
        optionalNumberLayout.getEditText().setText(patient.getNumberOptionalProtection());
        // Cards are built from the session manager's doctor list. A new adapter replaces any
        // previous one, so a reload never shows stale cards.
        List<DoctorCardItem> items = new ArrayList<>();
        for (Doctor doctor : UserSessionManager.getInstance().getDoctors()) {
            items.add(new DoctorCardItem(doctor, this));
        }
        doctorAdapter = new DoctorAdapter(items, this);
        doctorList.setAdapter(doctorAdapter);
    }

    @Override
    public void onPatientUpdated() {
        // The screen was left while the request ran: there is nothing left to update.
        if (getActivity() == null) {
            return;
        }
        ((ProfilePatientActivity) getActivity()).hideLoading();

        // An add is checked before a delete. Each sets only its own marker, so at most one of the
        // first two branches applies to a request. A plain save reaches the last branch.
        if (pendingDoctor != null) {
            ((ProfilePatientActivity) getActivity()).showSnackbar(R.string.add_doctor_success);
            // Update doctors list
            List<DoctorCardItem> items = new ArrayList<>();
            for (Doctor doctor : UserSessionManager.getInstance().getDoctors()) {
                items.add(new DoctorCardItem(doctor, this));
            }
            doctorAdapter = new DoctorAdapter(items, this);
            doctorList.setAdapter(doctorAdapter);
            pendingDoctor = null;
        } else if (pendingDeleteIndex != -1){
            ((ProfilePatientActivity) getActivity()).showSnackbar(R.string.delete_doctor_success);
            // Update doctors list
            List<DoctorCardItem> items = new ArrayList<>();
            for (Doctor doctor : UserSessionManager.getInstance().getDoctors()) {
                items.add(new DoctorCardItem(doctor, this));
            }
            doctorAdapter = new DoctorAdapter(items, this);
            doctorList.setAdapter(doctorAdapter);
            pendingDeleteIndex = -1;
        } else {
            ((ProfilePatientActivity) getActivity()).showSnackbar(R.string.profile_update_success);
        }
        // Re-reading the session user and copying it again makes later edits start from the saved
        // state, not from the copy that was just sent.
        patient = (Patient) UserSessionManager.getInstance().getCurrentUser();
        Gson gson = new Gson();
        editedPatient = gson.fromJson(gson.toJson(patient), Patient.class);
        // The fab icon is animated only while the contact-info tab is selected, since the activity
        // shares that fab between tabs.
        if (((ProfilePatientActivity) getActivity()).getSelectedMenuItem() == CountryCodes.ProfileMenuItem.CONTACT_INFO) {
            AppUtils.animateFabIcon(((ProfilePatientActivity) getActivity()).fab, false, 0, null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 100 is handled. It refreshes both patient objects
        // from the session and shows the stored phone in the mobile field.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            patient = (Patient) UserSessionManager.getInstance().getCurrentUser();
            Gson gson = new Gson();
            editedPatient = gson.fromJson(gson.toJson(patient), Patient.class);
            mobileLayout.getEditText().setText(patient.getPhone());
        }
    }

    /**
     * Fragment click listener
     *
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgQRCode:
                // The QR image is passed as a shared element named "image_qr", so
                // ProfilePatientQRActivity can animate from it.
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), qrImage, "image_qr");
                startActivity(new Intent(getContext(), ProfilePatientQRActivity.class),
                        optionsCompat.toBundle());
                break;
            case R.id.btnAddDoctor:
                inputField.requestFocus();
                AddDoctorDialog dialog = AddDoctorDialog.newInstance();
                // Set the target fragment to receive the results of the dialog
                dialog.setTargetFragment(this, 0);
                // Show the dialog
                dialog.show(getFragmentManager(), "TAG_ADD_DOCTOR_DIALOG_FRAGMENT");
                break;
            case R.id.btnDeleteDoctor:
                // Switches the cards into or out of delete mode. Deletion itself goes through
                // onDeleteClicked and its confirmation dialog.
                doctorAdapter.toggleDeleteMode();
                break;
            case R.id.fab: // Save profile
                // Nothing is sent unless the validator accepts every configured field. On failure
                // the scroll view is moved to the layout that reported the error.
                if (validator.validate()) {
                    inputField.requestFocus();
                    AppUtils.hideKeyboard(getActivity(), inputField);
                    // Update profile photo visibility
                    if (visibility != null) {
                        // The chosen visibility is converted to a reference id and written to
                        // profilePhoto only when it differs from the current one.
                        long newVisibility =
                                ReferenceDataManager.getInstance().getVisibilityId(visibility);
                        if (newVisibility != profilePhoto.getVisibilityId()) {
                            profilePhoto.setVisibilityId(newVisibility);
                        }
                    }
                    ((ProfilePatientActivity) getActivity()).showLoading();
                    // A null doctor list sends only profile and photo changes. Neither marker is
                    // set, so onPatientUpdated shows the general success message.
                    UserSessionManager.getInstance().updatePatient(editedPatient, profilePhoto, null, this);
                } else {
                    AppUtils.scrollToView(scrollView, validator.getErrorLayout());
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_patient_contact_info, container, false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner selections fire while the adapters are set in onViewCreated, before
        // loadItems has created editedPatient; those early events are ignored.
        if (editedPatient == null) {
            return;
        }
        switch (parent.getId()) {
            case R.id.spinnerDistinguish:
                // Get reference of selected distinguish
                Distinguish distinguish =
                        distinguishAdapter.getItem(distinguishSpinner.getSelectedItemPosition());
                editedPatient.setDistinguishId(distinguish.getId());
                // Position 0 is the hidden prompt and position 1 is "none". Both reset body to its
                // placeholder and lock it, so a body can be chosen only with a real distinguish.
                if (position == 0 || position == 1) {
                    bodySpinner.setSelection(0);
                    bodySpinner.setEnabled(false);
                } else {
                    bodySpinner.setEnabled(true);
                }
                break;
            case R.id.spinnerBody:
                // Get reference of selected body
                Body body = bodyAdapter.getItem(bodySpinner.getSelectedItemPosition());
                editedPatient.setBodyId(body.getId());
                break;
        }
        // Runs after every accepted selection, so the form state reflects the new ids.
        refreshFormState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Trigger function to validate field when value change
     *
     * @param s      Char sequence
     * @param start  Starting position
     * @param before Length of text before change
     * @param count  Number of new characters
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get all views
        scrollView = view.findViewById(R.id.scrollView);

        // Patient card
        // Number
        qrImage = view.findViewById(R.id.imgQRCode);
        qrImage.setOnClickListener(this);
        patientCodeView = view.findViewById(R.id.txtCodePatient);
        // Distinguish
        TextInputLayout distinguishLayout = view.findViewById(R.id.tilDistinguish);
        List<Distinguish> distinguishList = new ArrayList<>();
        // The first two entries are placeholders with id 0: a prompt, hidden by the adapter, and
        // "none". A patient whose distinguish id is 0 is therefore selected at position 0 in
        // loadItems, since the loop stops at the first match.
        distinguishList.add(new Distinguish(0L, getString(R.string.distinguish)));
        distinguishList.add(new Distinguish(0L, getString(R.string.none)));
        distinguishList.addAll(ReferenceDataManager.getInstance().getDistinguishes());
        distinguishSpinner = view.findViewById(R.id.spinnerDistinguish);
        distinguishAdapter = new HiddenFirstItemArrayAdapter<>(getContext(),
                R.layout.spinner_item, distinguishList);
        distinguishAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distinguishSpinner.setAdapter(distinguishAdapter);
        distinguishSpinner.setOnItemSelectedListener(this);
        // Body
        List<Body> bodyList = new ArrayList<>();
        // Body has a single placeholder with id 0, which the adapter hides. A patient with body id
        // 0 is shown on it with the spinner disabled.
        bodyList.add(new Body(0L, getString(R.string.body)));
        bodyList.addAll(ReferenceDataManager.getInstance().getBodies());
        bodySpinner = view.findViewById(R.id.spinnerBody);
        bodyAdapter = new HiddenFirstItemArrayAdapter<>(getContext(),
                R.layout.spinner_item, bodyList);
        bodyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bodySpinner.setAdapter(bodyAdapter);
        bodySpinner.setOnItemSelectedListener(this);
        // Social number
        socialNumberLayout =
                view.findViewById(R.id.tilNumberSocialProtection);
        // Input is capped at 15 characters. The pattern set later requires exactly 15 digits, so
        // shorter input is rejected on save.
        socialNumberLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        socialNumberLayout.getEditText().addTextChangedListener(this);
        // Optional number
        optionalNumberLayout =
                view.findViewById(R.id.tilNumberOptionalProtection);
        // The optional number has no length filter and no pattern, so any text is accepted.
        optionalNumberLayout.getEditText().addTextChangedListener(this);

        // Doctors list
        view.findViewById(R.id.btnDeleteDoctor).setOnClickListener(this);
        view.findViewById(R.id.btnAddDoctor).setOnClickListener(this);
        doctorList = view.findViewById(R.id.recyclerDoctor);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        doctorList.setLayoutManager(manager);
        doctorList.setHasFixedSize(false);
        doctorList.setItemAnimator(new DefaultItemAnimator());

        // Attach listeners to embedded save fab
        if (((ProfilePatientActivity) getActivity()).getSelectedMenuItem() == CountryCodes.ProfileMenuItem.CONTACT_INFO) {
            ((ProfilePatientActivity) getActivity()).fab.setOnClickListener(this);
        }
        // Add bottom padding to the form matching the fab height
        final View formView = view.findViewById(R.id.viewForm);
        ((ProfilePatientActivity) getActivity()).fab
                .addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // bottom - top is the fab's laid-out height, e.g. top 1000 and bottom 1168
                        // give 168 px of bottom padding, so the form can scroll past the fab. The
                        // listener removes itself after the first layout, so the padding is
                        // applied only once.
                        formView.setPadding(formView.getPaddingLeft(), formView.getPaddingTop(), formView.getPaddingRight(),
                                bottom - top);
                        // Apply the padding only once
                        ((ProfilePatientActivity) getActivity()).fab.removeOnLayoutChangeListener(this);
                    }
                });
        // Runs only after every view and adapter above is assigned, because loadItems fills them
        // and selects spinner items.
        loadItems();
        // Create validator
        // Birth date must be within the last 120 years
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -120);
        // CountryCodes.getMaxDate() is the upper bound of the birth date. The false flag and this
        // fragment are passed to the field setup unchanged.
        formFields.setBirthDate(birthDateLayout, false, CountryCodes.getMaxDate(),
                minDate, null, this);
        formFields.setEmailField(emailLayout, true);

        // Social protection numbers must match exactly 15 digits, in line with the length filter
        // on the field.
        formFields.setPatternLayout(socialNumberLayout, "[0-9]{15}");
        formFields.setDistinguishSpinner(distinguishLayout, distinguishSpinner, distinguishAdapter, this);
        // The validator checks the fields registered on formFields above; onClick calls it on
        // every save.
        validator = new ProfileFormValidator(getContext(), formFields);
    }
}
