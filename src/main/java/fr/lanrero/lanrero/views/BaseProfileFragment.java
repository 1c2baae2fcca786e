package fr.lanrero.lanrero.views;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

/**
 * Base of the two contact-info profile pages (patient and pro): the fields and hooks they share.
 * Bare declaration: the shared form (views, photo, e-mail and password dialogs) is filled by the
 * profile issue.
 */
public abstract class BaseProfileFragment extends BasePermissionFragment implements TextWatcher, View.OnClickListener,
        AlertDialogFragment.ConfirmDialogListener, DatePickerDialog.OnDateSetListener {

    /**
     * Edited copy of the current patient, or of the current pro.
     */
    protected Patient editedPatient;
    protected Pro proCopy;

    protected ProfilePhoto profilePhoto;
    /**
     * Visibility of the profile photo.
     */
    protected CountryCodes.Visibility2 visibility;

    protected ProfileFormValidator.FormFields formFields;
    /**
     * Takes the focus before the keyboard is hidden.
     */
    protected EditText inputField;
    protected TextInputLayout birthDateLayout;
    protected TextInputLayout mobileLayout;
    protected TextInputLayout emailLayout;
    protected TextInputLayout genderLayout;

    @Override
    protected void loadItems() {
    }

    @Override
    public void bindListeners() {
    }

    protected void refreshFormState() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
    }
}
