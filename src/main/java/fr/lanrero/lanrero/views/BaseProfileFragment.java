/*
 * Fields are found in onViewCreated and filled by loadItems from the subclass's edited copy. Each
 * edit (typing, the gender dialog, the date picker, photo visibility) writes into that copy and
 * calls refreshFormState, which compares the copy with the session user to show or hide the save
 * fab. E-mail and password changes skip the fab and save at once through saveAccount. The photo
 * takes its own path: camera permission, FilePicker chooser, onActivityResult, upload, then
 * showPhoto. The subclass must create its copy before loadItems and implement the matching update
 * callback.
 */
package fr.lanrero.lanrero.views;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import java.io.IOException;
import java.util.Calendar;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.dialogs.ChangeMailDialogFragment;
import fr.lanrero.lanrero.dialogs.ChangePassDialogFragment;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.ProfilePhoto;
import fr.lanrero.lanrero.models.User;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.FilePicker;
import fr.lanrero.lanrero.utils.ProfileFormValidator;
import fr.lanrero.lanrero.utils.ValidationUtils;

/**
 * Base of the two contact-info profile pages (patient and pro): the shared form of
 * include_profile_identity (photo and its visibility, names, birth date, gender, e-mail, password,
 * phone). Edits go into the subclass's copy (editedPatient or proCopy); the host's fab shows while
 * the copy differs from the session user and saves it through the subclass's onClick(R.id.fab).
 */
public abstract class BaseProfileFragment extends BasePermissionFragment implements TextWatcher, View.OnClickListener,
        AlertDialogFragment.ConfirmDialogListener, DatePickerDialog.OnDateSetListener,
        ChangeMailDialogFragment.ChangeMailDialogListener, ChangePassDialogFragment.ChangePassDialogListener {

    /**
     * Edited copy of the current patient, or of the current pro.
     */
    protected Patient editedPatient;
    protected Pro proCopy;

    /**
     * The photo last loaded or uploaded. It is null until one arrives, which keeps the photo
     * visibility out of the change check.
     */
    protected ProfilePhoto profilePhoto;
    /**
     * Visibility of the profile photo.
     */
    protected CountryCodes.eVisibility visibility;

    protected ProfileFormValidator.FormFields formFields;
    /**
     * Takes the focus before the keyboard is hidden.
     */
    protected EditText inputField;
    protected TextInputLayout birthDateLayout;
    protected TextInputLayout mobileLayout;
    protected TextInputLayout emailLayout;
    protected TextInputLayout genderLayout;

    /**
     * Request code of the photo picker, and of the camera permission asked before it.
     */
    private static final int REQUEST_PHOTO = 120;

    /**
     * Kept from launch to result, because getPickedFile relies on the camera file created by
     * getPickerIntent on this same instance.
     */
    private FilePicker filePicker;
    private TextInputLayout lastNameLayout;
    private TextInputLayout firstNameLayout;
    private ImageView photoView;
    /**
     * Made visible only in showPhoto, once a photo exists.
     */
    private View visibilityGroup;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputField = view.findViewById(R.id.editFake);
        photoView = view.findViewById(R.id.imgProfil);
        photoView.setOnClickListener(this);
        visibilityGroup = view.findViewById(R.id.radioGroupVisibility);
        view.findViewById(R.id.radioVisibilityPublic).setOnClickListener(this);
        view.findViewById(R.id.radioVisibilityEmergency).setOnClickListener(this);
        view.findViewById(R.id.radioVisibilityPrivate).setOnClickListener(this);
        lastNameLayout = view.findViewById(R.id.tilLastName);
        // Both name fields share this fragment as their watcher, and afterTextChanged tells them
        // apart by their Editable.
        lastNameLayout.getEditText().addTextChangedListener(this);
        firstNameLayout = view.findViewById(R.id.tilFirstName);
        firstNameLayout.getEditText().addTextChangedListener(this);
        birthDateLayout = view.findViewById(R.id.tilBirthDate);
        genderLayout = view.findViewById(R.id.tilGender);
        // A click on the gender field is handled in the default branch of onClick.
        genderLayout.getEditText().setOnClickListener(this);
        emailLayout = view.findViewById(R.id.tilMail);
        mobileLayout = view.findViewById(R.id.tilTel);

        // The subclass adds its own fields before it builds the validator.
        formFields = new ProfileFormValidator.FormFields(inputField, getActivity(), getFragmentManager(), this);
        formFields.setLastNameLayout(lastNameLayout);
        formFields.setFirstNameLayout(firstNameLayout);
        formFields.setEmailField(emailLayout, true);
        formFields.setChangePasswordLayout((TextInputLayout) view.findViewById(R.id.tilPass));
        formFields.setPhoneLayout(mobileLayout);
    }

    /**
     * Fills the shared fields from the copy the subclass has just made.
     */
    @Override
    protected void loadItems() {
        // The subclass must have set editedPatient or proCopy before this runs, or the first
        // getter throws NullPointerException. Each setText on a name field below also passes
        // through afterTextChanged.
        User user = editedUser();
        lastNameLayout.getEditText().setText(user.getLastName());
        firstNameLayout.getEditText().setText(user.getFirstName());
        // The stored birth date is parsed and reformatted for display; a null date shows an empty
        // field.
        birthDateLayout.getEditText().setText(user.getBirthDate() == null ? ""
                : DateFormatter.formatDate(DateFormatter.parseDate(user.getBirthDate())));
        genderLayout.getEditText().setText(genderLabel(user.getGender()));
        emailLayout.getEditText().setText(user.getEmail());
        mobileLayout.getEditText().setText(user.getPhone());
        // The photo arrives later through this callback. Only a loaded photo changes the view;
        // success and error are ignored.
        UserSessionManager.getInstance().getProfilePhoto(new UserSessionManager.PhotoCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onPhotoLoaded(ProfilePhoto photo) {
                showPhoto(photo);
            }

            @Override
            public void onPhotoError(ErrorCode error) {
            }
        });
    }

    /**
     * Shows the photo and its visibility, which can only be chosen once there is a photo.
     */
    private void showPhoto(ProfilePhoto photo) {
        // The callback may arrive after the view is gone; returning here avoids touching a null
        // view.
        if (getView() == null) {
            return;
        }
        profilePhoto = photo;
        visibility = ReferenceDataManager.getInstance().getVisibilityById(photo.getVisibilityId());
        AppUtils.setImageBytesWithRotation(photoView, photo.getFile(), photo.getRotation());
        visibilityGroup.setVisibility(View.VISIBLE);
        if (visibility != null) {
            int[] radios = {R.id.radioVisibilityPublic, R.id.radioVisibilityEmergency, R.id.radioVisibilityPrivate};
            ((RadioButton) getView().findViewById(radios[visibility.ordinal()])).setChecked(true);
        }
    }

    /**
     * The page that becomes current shows the fab again if its form holds changes.
     */
    @Override
    public void bindListeners() {
        refreshFormState();
    }

    /**
     * Shows the host's save fab while the edited copy differs from the session user (or the photo
     * visibility from the stored one), hides it otherwise.
     */
    protected void refreshFormState() {
        User user = UserSessionManager.getInstance().getCurrentUser();
        User edited = editedUser();
        // Does nothing while either user is missing, while getUserVisibleHint is false or while
        // the fragment is detached, so a page that is not current never drives the shared fab.
        if (user == null || edited == null || !getUserVisibleHint() || getActivity() == null) {
            return;
        }
        Gson gson = new Gson();
        // Comparing the Gson JSON of both objects counts a difference in any serialized field. For
        // example, typing "Anne " over a stored "Anne" trims back to equal and hides the fab. The
        // visibility counts as changed when its id no longer matches the stored photo's.
        boolean changed = !gson.toJson(edited).equals(gson.toJson(user)) || (profilePhoto != null && visibility != null
                && ReferenceDataManager.getInstance().getVisibilityId(visibility) != profilePhoto.getVisibilityId());
        AppUtils.animateFabIcon((FloatingActionButton) getActivity().findViewById(R.id.fab), changed,
                changed ? R.drawable.ic_check : 0, null);
    }

    private User editedUser() {
        // The patient copy wins when both are set.
        return editedPatient != null ? editedPatient : proCopy;
    }

    private String genderLabel(String gender) {
        if (gender == null) {
            return "";
        }
        int[] labels = {R.string.sex_m, R.string.sex_f, R.string.sex_neutral};
        // The labels follow the ordinal order of Sex: male, female, neutral. The dialog in onClick
        // uses the same order.
        return getString(labels[ValidationUtils.labelToSex(gender).ordinal()]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radioVisibilityPublic:
            case R.id.radioVisibilityEmergency:
            case R.id.radioVisibilityPrivate:
                // Only the local choice changes here. refreshFormState then shows the fab because
                // the choice differs from the stored photo's visibility id.
                visibility = v.getId() == R.id.radioVisibilityPublic ? CountryCodes.eVisibility.PUBLIC
                        : v.getId() == R.id.radioVisibilityEmergency ? CountryCodes.eVisibility.EMERGENCY
                        : CountryCodes.eVisibility.PRIVATE;
                refreshFormState();
                break;
            case R.id.imgProfil:
                // The picker offers the camera too, which needs its permission first.
                if (!requestPermissionIfNeeded(Manifest.permission.CAMERA, REQUEST_PHOTO)) {
                    // When the permission dialog shows instead, the picker opens from
                    // onRequestPermissionsResult once permission is granted; a refusal opens
                    // nothing.
                    launchPhotoPicker();
                }
                break;
            default:
                // The gender EditText has no case of its own, so its click lands here and is
                // matched by reference.
                if (v == genderLayout.getEditText()) {
                    String[] labels = {getString(R.string.sex_m), getString(R.string.sex_f), getString(R.string.sex_neutral)};
                    new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                            .setTitle(R.string.hint_gender)
                            .setItems(labels, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes Sex.values(), so the item order above must
                                    // match the enum. The copy stores the label form, and the
                                    // field shows it back through genderLabel.
                                    editedUser().setGender(ValidationUtils.sexToLabel(ValidationUtils.Sex.values()[which]));
                                    genderLayout.getEditText().setText(genderLabel(editedUser().getGender()));
                                    refreshFormState();
                                }
                            }).show();
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so the first result decides. An empty result opens
        // nothing.
        if (requestCode == REQUEST_PHOTO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchPhotoPicker();
        }
    }

    private void launchPhotoPicker() {
        // Forces the name "profile" plus the source extension. A shorter side under 70 px is
        // refused, and a longer side over 1500 px is scaled down, e.g. 3000x2000 becomes
        // 1500x1000.
        FilePicker.FilePickerConfig config = new FilePicker.FilePickerConfig(getContext(), "profile");
        config.setSizeLimits(70, 1500);
        // Each launch creates a new picker that replaces the earlier one and its camera file.
        filePicker = new FilePicker(config);
        startActivityForResult(filePicker.getPickerIntent(), REQUEST_PHOTO);
        ((AbsActivity) getActivity()).beginBlockingOperation();
    }

    /**
     * The picked photo is uploaded with the visibility chosen so far (private for a first photo),
     * then shown here and in the toolbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored.
        if (requestCode != REQUEST_PHOTO || resultCode != Activity.RESULT_OK) {
            return;
        }
        final AbsActivity activity = (AbsActivity) getActivity();
        try {
            // Throws when nothing was picked, the provider refuses access, the image is too small
            // or the copy fails.
            FilePicker.PickedFile picked = filePicker.getPickedFile(data);
            long visibilityId = ReferenceDataManager.getInstance().getVisibilityId(
                    visibility != null ? visibility : CountryCodes.eVisibility.PRIVATE);
            // readBytes returns the bytes as fitImage left them, so a scaled image is what gets
            // uploaded.
            ProfilePhoto photo = new ProfilePhoto(0, filePicker.readBytes(), 0, picked.name, visibilityId,
                    UserSessionManager.getInstance().getCurrentUser().getId(), false);
            // Loading shows only once the upload starts, and each callback below hides it again.
            activity.showLoading();
            UserSessionManager.getInstance().savePhoto(photo, picked.file, new UserSessionManager.PhotoUploadCallback() {
                @Override
                public void onPhotoUploaded(ProfilePhoto photo) {
                    activity.hideLoading();
                    showPhoto(photo);
                    activity.showProfileIcon();
                }

                @Override
                public void onError(ErrorCode error) {
                    activity.hideLoading();
                    activity.showError(error);
                }
            });
        } catch (IOException | FilePicker.FilePickerPermissionException | FilePicker.FilePickerCancelException e) {
            // All pick failures share one error code. No loading indicator has been shown yet, so
            // none needs hiding.
            activity.showError(ErrorCode.error_1010);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits made before the subclass's copy exists are dropped.
        if (editedUser() == null) {
            return;
        }
        // The Editable passed in is the field's own text buffer, so identity tells the two name
        // fields apart. Both values are stored trimmed.
        if (s == lastNameLayout.getEditText().getText()) {
            editedUser().setLastName(s.toString().trim());
        } else if (s == firstNameLayout.getEditText().getText()) {
            editedUser().setFirstName(s.toString().trim());
        }
        refreshFormState();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        // clear drops the current time, so the date falls at midnight in the default time zone.
        // monthOfYear is 0-based as Calendar expects, e.g. 15 March 1990 is set(1990, 2, 15).
        // DateFormatter takes seconds, hence the division by 1000.
        date.clear();
        date.set(year, monthOfYear, dayOfMonth);
        birthDateLayout.getEditText().setText(DateFormatter.formatDate(date.getTimeInMillis() / 1000));
        editedUser().setBirthDate(DateFormatter.formatIsoDate(date.getTimeInMillis() / 1000));
        inputField.requestFocus();
        refreshFormState();
    }

    /**
     * The dialog has checked the current password; the new e-mail is saved at once.
     */
    @Override
    public void onMailChanged(String newMail, ChangeMailDialogFragment dialog) {
        editedUser().setEmail(newMail.trim().toLowerCase());
        emailLayout.getEditText().setText(editedUser().getEmail());
        saveAccount();
    }

    /**
     * The new password is kept hashed, as the session user holds it, and saved at once.
     */
    @Override
    public void onPasswordChanged(String newPassword, ChangePassDialogFragment dialog) {
        editedUser().setP(AppUtils.sha512Hex(newPassword));
        saveAccount();
    }

    /**
     * Sends the edited copy; the subclass, which is the update callback, reports the result.
     */
    private void saveAccount() {
        ((AbsActivity) getActivity()).showLoading();
        // The subclass must implement PatientUpdateCallback or ProUpdateCallback to match its
        // copy, or the cast throws ClassCastException. Only the patient update carries the photo.
        if (editedPatient != null) {
            UserSessionManager.getInstance().updatePatient(editedPatient, profilePhoto, null,
                    (UserSessionManager.PatientUpdateCallback) this);
        } else {
            UserSessionManager.getInstance().updatePro(proCopy, null, (UserSessionManager.ProUpdateCallback) this);
        }
    }

    /**
     * Cancelling a dialog leaves the copy untouched, so there is nothing to undo.
     */
    @Override
    public void onCancel(ChangeMailDialogFragment dialog) {
    }

    @Override
    public void onCancel(ChangePassDialogFragment dialog) {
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
