/*
 * Builds the add-doctor form. The contact spinner is filled from ReferenceDataManager's medical
 * contacts behind a prompt entry, and the fields are linked to a ProfileFormValidator. A valid OK
 * press builds a Doctor for the current user and passes it to the target fragment, which must
 * implement AddDoctorDialogListener. Every dismissal, whether by cancel, OK or back, also reports
 * to a target fragment that implements it.
 */
package fr.lanrero.lanrero.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Doctor;
import fr.lanrero.lanrero.models.MedicalContact;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Form that builds a Doctor (name, phone, medical contact type) and hands it to the target
 * fragment once the form is valid; the doctor gets its id when the server has stored it.
 */
public class AddDoctorDialog extends DialogFragment {

    /**
     * On a valid OK press, addDoctor runs first and onAddDoctorDialogDismissed follows from the
     * dismissal.
     */
    public interface AddDoctorDialogListener {
        void addDoctor(Doctor doctor, AddDoctorDialog dialog);

        void onAddDoctorDialogDismissed(AddDoctorDialog dialog);
    }

    public static AddDoctorDialog newInstance() {
        return new AddDoctorDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is enough because the view is placed in the AlertDialog through setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_doctor, null);
        final TextInputLayout lastNameLayout = view.findViewById(R.id.tilLastName);
        final TextInputLayout firstNameLayout = view.findViewById(R.id.tilFirstName);
        final TextInputLayout phoneLayout = view.findViewById(R.id.tilTel);
        final Spinner contactSpinner = view.findViewById(R.id.spinnerMedicalContact);

        // The first entry is the prompt, hidden by the adapter.
        final List<MedicalContact> contacts = ReferenceDataManager.getInstance().getMedicalContacts();
        // names has one more entry than contacts, so spinner position p stands for contacts index
        // p - 1.
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.medical_contact));
        for (MedicalContact contact : contacts) {
            names.add(contact.getName());
        }
        HiddenFirstItemArrayAdapter<String> contactAdapter =
                new HiddenFirstItemArrayAdapter<>(getContext(), R.layout.spinner_item, names);
        contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contactSpinner.setAdapter(contactAdapter);

        ProfileFormValidator.FormFields fields =
                new ProfileFormValidator.FormFields((EditText) view.findViewById(R.id.editFake));
        fields.setLastNameLayout(lastNameLayout);
        fields.setFirstNameLayout(firstNameLayout);
        fields.setOptionalPhone(phoneLayout, true);
        fields.setCategorySpinner((TextInputLayout) view.findViewById(R.id.tilMedicalContact), contactSpinner, contactAdapter);
        final ProfileFormValidator validator = new ProfileFormValidator(getContext(), fields);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.btn_add_doctor)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                // The real listener is set in onShow, so an invalid form keeps the dialog open.
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // getButton only returns the buttons once the dialog is shown, so the click handler is
        // attached here. With its own listener, the OK button no longer closes the dialog by
        // itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!validator.validate()) {
                            return;
                        }
                        // Choosing the second contact gives position 2 and contacts.get(1).
                        // Position 0, the prompt, would give index -1, so this line needs
                        // validate() to have rejected an empty choice.
                        MedicalContact contact = contacts.get(contactSpinner.getSelectedItemPosition() - 1);
                        // The arguments are first name, last name, phone, contact id, then the
                        // owner's user id; all three text values are trimmed.
                        Doctor doctor = new Doctor(0, firstNameLayout.getEditText().getText().toString().trim(),
                                lastNameLayout.getEditText().getText().toString().trim(),
                                phoneLayout.getEditText().getText().toString().trim(), contact.getId(),
                                UserSessionManager.getInstance().getCurrentUser().getId());
                        // The chosen contact's name is kept on the doctor next to its id.
                        doctor.setMedicalContactName(contact.getName());
                        ((AddDoctorDialogListener) getTargetFragment()).addDoctor(doctor, AddDoctorDialog.this);
                        // The dialog is dismissed only after addDoctor returns; onDismiss then
                        // sends the dismissal callback.
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The instanceof check means a missing or unrelated target only skips this callback,
        // whereas the cast in onClick would throw.
        if (getTargetFragment() instanceof AddDoctorDialogListener) {
            ((AddDoctorDialogListener) getTargetFragment()).onAddDoctorDialogDismissed(this);
        }
    }
}
