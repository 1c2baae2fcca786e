package fr.lanrero.lanrero.dialogs;

import android.support.v4.app.DialogFragment;

import fr.lanrero.lanrero.models.Doctor;

/**
 * Form that builds a Doctor (name, phone, medical contact type) and hands it to the target
 * fragment. Bare declaration: the form is filled by its own issue.
 */
public class AddDoctorDialog extends DialogFragment {

    public interface AddDoctorDialogListener {
        void addDoctor(Doctor doctor, AddDoctorDialog dialog);

        void onAddDoctorDialogDismissed(AddDoctorDialog dialog);
    }

    public static AddDoctorDialog newInstance() {
        return new AddDoctorDialog();
    }
}
