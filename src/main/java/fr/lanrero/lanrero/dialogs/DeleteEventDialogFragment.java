package fr.lanrero.lanrero.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import fr.lanrero.lanrero.R;

/**
 * Yes/no confirmation for deleting an event, optionally with a checkbox whose state is reported on
 * confirm.
 */
public class DeleteEventDialogFragment extends DialogFragment {

    /**
     * displayCheck controls whether the checkbox layout is shown at all.
     */
    public static DeleteEventDialogFragment newInstance(boolean displayCheck) {
        // Create new instance of DeleteEventDialogFragment
        DeleteEventDialogFragment deleteEventDialogFragment = new DeleteEventDialogFragment();

        // Supply arguments as a bundle
        Bundle args = new Bundle();
        args.putBoolean("PARAM_DISPLAY_CHECK", displayCheck);
        deleteEventDialogFragment.setArguments(args);

        return deleteEventDialogFragment;
    }

    // Listener to communicate with activities/fragments
    private DeleteEventDialogListener listener = null;
    public interface DeleteEventDialogListener {
        void onCancel(DeleteEventDialogFragment dialog);
        void onConfirm(DeleteEventDialogFragment dialog, boolean checked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If there's no target fragment, check if the parent activity implements the communication interface
        if (getTargetFragment() == null) {
            try {
                listener = (DeleteEventDialogListener) context;
            } catch(ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement DeleteEventDialogListener");
            }
        }
        // Check if the parent fragment implements the comm.  Interface : if not, fail loudly
        else {
            try {
                listener = (DeleteEventDialogListener) getTargetFragment();
            } catch(ClassCastException e) {
                throw new ClassCastException(getTargetFragment().toString() + " must implement DeleteEventDialogListener");
            }
        }
    }


    /**
     * Uses the builder's own button listeners, so either button always dismisses the dialog after
     * notifying the listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get argument
        final boolean displayCheck = getArguments().getBoolean("PARAM_DISPLAY_CHECK", true);

        // Inflate the layout for use in dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        // Set the layout view
        CheckBox tempCheck = null;
        // Without the checkbox no custom view is set and only the title and message are shown.
        if(displayCheck) {
            final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_delete_event, null);
            builder.setView(dialogLayout);

            // Get the DeleteEvent checkbox
            tempCheck = dialogLayout.findViewById(R.id.check);
            // Always starts unchecked, including after recreation.
            tempCheck.setChecked(false);
        }
        // Final copy so the click listener can capture it; it stays null when no checkbox is
        // shown.
        final CheckBox checkBox = tempCheck;

        // Set title and behaviour
        builder.setTitle(R.string.alert_title_delete_event);
        builder.setMessage(R.string.alert_msg_delete_event);
        setCancelable(true);

        // Set buttons behaviour
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel click event : communicate with the listener
                listener.onCancel(DeleteEventDialogFragment.this);
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm click event : communicate with listener
                listener.onConfirm(DeleteEventDialogFragment.this, (checkBox == null ? false : checkBox.isChecked()));
            }
        });

        // Create alert Dialog
        return builder.create();
    }
}
