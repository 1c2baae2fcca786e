package fr.lanrero.lanrero.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
 * Dialog asking for the current password and a new e-mail address; the new address is reported to
 * the listener only after every check passes, and this class never stores it itself.
 */
public class ChangeMailDialogFragment extends DialogFragment implements EditText.OnEditorActionListener {
    /**
     * Hidden field that takes focus during validation, so no visible field keeps focus or the
     * keyboard while errors are shown.
     */
    private EditText fakeEditText;

    private TextInputLayout currentPassLayout;
    private TextInputLayout newMailLayout;

    private ProfileFormValidator validator;

    public static ChangeMailDialogFragment newInstance() {
        // Create new instance of ChangeMailDialogFragment
        return new ChangeMailDialogFragment();
    }

    // Listener to communicate with activities/fragments
    private ChangeMailDialogListener listener = null;
    public interface ChangeMailDialogListener {
        void onCancel(ChangeMailDialogFragment dialog);
        void onMailChanged(String newMail, ChangeMailDialogFragment dialog);
    }

    /**
     * The listener is resolved here, so it is set before any button or editor action can call it;
     * a host that does not implement the interface fails at attach time rather than on the first
     * click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If there's no target fragment, check if the parent activity implements the communication interface
        if (getTargetFragment() == null) {
            try {
                listener = (ChangeMailDialogListener) context;
            } catch(ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement ChangeMailDialogListener");
            }
        }
        // Check if the parent fragment implements the comm.  Interface : if not, fail loudly
        else {
            try {
                listener = (ChangeMailDialogListener) getTargetFragment();
            } catch(ClassCastException e) {
                throw new ClassCastException(getTargetFragment().toString() + " must implement ChangeMailDialogListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for use in dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        // Inflated with a null parent because the AlertDialog owns the view; layout params come
        // from the dialog, not from a container.
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_change_mail, null);
        builder.setView(dialogLayout);

        // Find views and set listeners
        fakeEditText = dialogLayout.findViewById(R.id.editFake);
        currentPassLayout = dialogLayout.findViewById(R.id.tilCurrentPass);
        newMailLayout = dialogLayout.findViewById(R.id.tilNewMail);
        // Only the new mail field handles the keyboard action, so pressing done there submits the
        // whole form.
        newMailLayout.getEditText().setOnEditorActionListener(this);

        // Set title and behaviour
        builder.setTitle(R.string.alert_title_change_mail);
        setCancelable(true);

        // Set dialog buttons
        builder.setNegativeButton(android.R.string.cancel, null);
        // Passing null here and installing the real click listener in onShow keeps the dialog open
        // when validation fails; a builder listener would always dismiss on click.
        builder.setPositiveButton(android.R.string.ok, null);

        // Create alert Dialog
        final AlertDialog alertDialog = builder.create();
        // Buttons exist only once the dialog is shown, so their listeners must be attached in
        // onShow.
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
                            listener.onMailChanged(newMailLayout.getEditText().getText().toString(), ChangeMailDialogFragment.this);
                            alertDialog.dismiss();
                        }
                    }
                });

                // Cancel is wired the same way so the keyboard is hidden and the listener notified
                // before dismissal.
                Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hide soft keyboard, notify listener and close dialog
                        AppUtils.hideKeyboard(getActivity(), fakeEditText);
                        listener.onCancel(ChangeMailDialogFragment.this);
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // Setup form validation
        ProfileFormValidator.FormFields fields = new ProfileFormValidator.FormFields(fakeEditText);
        fields.setEmailField(newMailLayout, true);
        // Built last, after the fields are registered, so validateInputs can use it on the first
        // click.
        validator = new ProfileFormValidator(getContext(), fields);

        // Return alert
        return alertDialog;
    }


    /**
     * Done from the new mail field mirrors the OK button. Returning true consumes the action even
     * when validation fails, so the keyboard's default handling does not run.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // IME Action chosen : check that it is the IME_DONE action, and validate the inputs
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            if(validateInputs()) {
                // Inputs are validated : notify listener and close dialog
                listener.onMailChanged(newMailLayout.getEditText().getText().toString(), ChangeMailDialogFragment.this);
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
        // Every check runs even after one fails, so all field errors are shown at once instead of
        // one per submit.
        boolean valid = true;
        // Don't focus fields while validating
        fakeEditText.requestFocus();
        AppUtils.hideKeyboard(getContext(), newMailLayout.getEditText());

        // Validate current password
        String currentPass = currentPassLayout.getEditText().getText().toString();
        // The typed password is hashed and compared with the hash held by the current session
        // user; an empty entry is hashed like any other string.
        String hashPass = AppUtils.sha512Hex(currentPass);

        // Comparison is exact and case-sensitive on the hex strings.
        if(!hashPass.equals(UserSessionManager.getInstance().getCurrentUser().getP())) {
            // Passwords are not the same
            currentPassLayout.setErrorEnabled(true);
            currentPassLayout.setError(getString(R.string.error_1009));
            valid = false;
        }
        else {
            // Passwords are the same
            currentPassLayout.setErrorEnabled(false);
            currentPassLayout.setError(null);
        }

        // Validate form and update validity if necessary; this sets or clears the new mail's error
        if(!validator.validate())
            valid = false;

        // Validate new email
        String currentMail = UserSessionManager.getInstance().getCurrentUser().getEmail();
        String newMail = newMailLayout.getEditText().getText().toString();

        // Exact, case-sensitive comparison: the same address in a different case counts as a
        // change.
        if(newMail.equals(currentMail)) {
            // New mail and old one are the same
            newMailLayout.setErrorEnabled(true);
            newMailLayout.setError(getString(R.string.error_1013));
            valid = false;
        }

        return valid;
    }
}
