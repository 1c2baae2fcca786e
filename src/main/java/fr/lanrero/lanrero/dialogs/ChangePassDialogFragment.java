package fr.lanrero.lanrero.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

/**
 * Dialog asking for the current password and a new password with confirmation; only the new
 * password is passed to the listener.
 */
public class ChangePassDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
    /**
     * Hidden field that takes focus while validating so no input keeps focus or the keyboard.
     */
    private EditText fakeEditText;

    private TextInputLayout currentPassLayout;
    private TextInputLayout newPassLayout;
    private TextInputLayout newPassConfirmLayout;
    private TextInputEditText newPassConfirmEdit;

    private ProfileFormValidator validator;

    public static ChangePassDialogFragment newInstance() {
        // Create new instance of ChangePassDialogFragment
        return new ChangePassDialogFragment();
    }

    // Listener to communicate with activities/fragments
    private ChangePassDialogListener listener = null;
    public interface ChangePassDialogListener {
        void onCancel(ChangePassDialogFragment dialog);
        void onPasswordChanged(String newPassword, ChangePassDialogFragment dialog);
    }

    /**
     * Resolves the listener from the target fragment if one is set, otherwise from the host
     * activity; fails at attach if it does not implement the interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If there's no target fragment, check if the parent activity implements the communication interface
        if (getTargetFragment() == null) {
            try {
                listener = (ChangePassDialogListener) context;
            } catch(ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement ChangePassDialogListener");
            }
        }
        // Check if the parent fragment implements the comm.  Interface : if not, fail loudly
        else {
            try {
                listener = (ChangePassDialogListener) getTargetFragment();
            } catch(ClassCastException e) {
                throw new ClassCastException(getTargetFragment().toString() + " must implement ChangePassDialogListener");
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for use in dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_change_pass, null);
        builder.setView(dialogLayout);

        // Find views and set listeners
        fakeEditText = dialogLayout.findViewById(R.id.editFake);
        currentPassLayout = dialogLayout.findViewById(R.id.tilCurrentPass);
        newPassLayout = dialogLayout.findViewById(R.id.tilNewPass);
        newPassConfirmLayout = dialogLayout.findViewById(R.id.tilNewPassValidation);
        newPassConfirmEdit = dialogLayout.findViewById(R.id.editNewPassValidation);
        // Only the confirmation field submits on done, since it is the last field of the form.
        newPassConfirmEdit.setOnEditorActionListener(this);

        // Set title and behaviour
        builder.setTitle(R.string.btn_change_pass);
        setCancelable(true);

        // Set dialog buttons
        builder.setNegativeButton(android.R.string.cancel, null);
        // Null here, real handler in onShow, so a failed validation leaves the dialog open.
        builder.setPositiveButton(android.R.string.ok, null);

        // Create alert Dialog
        final AlertDialog alertDialog = builder.create();
        // Button listeners are attached once the dialog is shown because the buttons do not exist
        // before then.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Validate input
                        if(validateInputs()) {
                            // Inputs are validated : notify listener and close dialog
                            listener.onPasswordChanged(newPassLayout.getEditText().getText().toString(), ChangePassDialogFragment.this);
                            alertDialog.dismiss();
                        }
                    }
                });

                Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hide soft keyboard, notify listener and close dialog
                        AppUtils.hideKeyboard(getActivity(), fakeEditText);
                        listener.onCancel(ChangePassDialogFragment.this);
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // Setup form validation
        ProfileFormValidator.FormFields fields = new ProfileFormValidator.FormFields(fakeEditText);
        fields.setChangePasswordLayout(currentPassLayout);
        // New password and confirmation are registered as a pair, which the validator uses to
        // check they match.
        fields.setPasswordLayouts(newPassLayout, newPassConfirmLayout);
        validator = new ProfileFormValidator(getContext(), fields);

        // Return alert
        return alertDialog;
    }


    /**
     * Done on the confirmation field behaves like OK; returning true consumes the action whether
     * or not the form is valid.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // IME Action chosen : check that it is the IME_DONE action, and validate the inputs
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            if(validateInputs()) {
                // Inputs are validated : notify listener and close dialog
                listener.onPasswordChanged(newPassLayout.getEditText().getText().toString(), ChangePassDialogFragment.this);
                this.dismiss();
            }
            return true;
        }
        return false;
    }


    /**
     * Validates the inputs and set adequate errors if necessary.
     * @return Whether the inputs are correct (true) or there was at least one error (false)
     */
    private boolean validateInputs() {
        boolean valid = true;
        // Don't focus fields while validating
        fakeEditText.requestFocus();
        AppUtils.hideKeyboard(getContext(), newPassLayout.getEditText());

        // Validate current password
        String currentPass = currentPassLayout.getEditText().getText().toString();
        // The current password is checked by hashing it and comparing with the session user's
        // stored hash.
        String hashPass = AppUtils.sha512Hex(currentPass);

        // Unlike the mail dialog, no branch clears this error, so it stays displayed after a later
        // correct entry until the validator or layout resets it.
        if(!hashPass.equals(UserSessionManager.getInstance().getCurrentUser().getP())) {
            // Passwords are not the same
            currentPassLayout.setErrorEnabled(true);
            currentPassLayout.setError(getString(R.string.error_1009));
            valid = false;
        }

        // Validate form and update validity if necessary
        if(valid) {
            if (!validator.validate())
                valid = false;
        }

        return valid;
    }

}
