/*
 * An alert whose whole setup is stored in a Bundle under PARAM_ keys, so the dialog can be rebuilt
 * from its arguments. onAttach chooses the listener, onCreateDialog reads the bundle into an
 * AlertDialog, and onDismiss reports every dismissal. A positive or negative click is reported
 * first and then followed by onDialogDismissed.
 */
package fr.lanrero.lanrero.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Generic alert: a title, a message and up to three buttons. Clicks and the dismissal are reported
 * to the target fragment when one is set, otherwise to the host activity; the fragment tag tells
 * the listener which alert it was.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * A null button text hides that button.
     */
    public static AlertDialogFragment newInstance(int themeRes, boolean cancelable, String title, String message,
                                                  String neutral, String negative, String positive) {
        // The arguments go through setArguments because a DialogFragment is recreated with its
        // no-argument constructor and gets this Bundle back.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("PARAM_THEME", themeRes);
        args.putBoolean("PARAM_CANCELABLE", cancelable);
        args.putString("PARAM_TITLE", title);
        args.putString("PARAM_MESSAGE", message);
        args.putString("PARAM_NEUTRAL", neutral);
        args.putString("PARAM_NEGATIVE", negative);
        args.putString("PARAM_POSITIVE", positive);
        alertDialogFragment.setArguments(args);

        return alertDialogFragment;
    }

    // Listener to communicate with activities/fragments
    private ConfirmDialogListener listener = null;

    /**
     * None of these is called for the neutral button; pressing it only closes the dialog, which
     * still reports onDialogDismissed.
     */
    public interface ConfirmDialogListener {
        void onDialogPositiveClick(AlertDialogFragment dialog);
        void onDialogNegativeClick(AlertDialogFragment dialog);
        void onDialogDismissed(AlertDialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // setTargetFragment has to be called before the fragment is attached, or the activity is
        // used as the listener.
        if (getTargetFragment() == null) {
            try {
                // A host that lacks the interface fails here, at attach time, rather than at the
                // first click.
                listener = (ConfirmDialogListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement ConfirmDialogListener");
            }
        } else {
            try {
                listener = (ConfirmDialogListener) getTargetFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException(getTargetFragment().toString() + " must implement ConfirmDialogListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), args.getInt("PARAM_THEME"));
        builder.setTitle(args.getString("PARAM_TITLE"));
        builder.setMessage(args.getString("PARAM_MESSAGE"));
        // The flag is set on the fragment and not on the builder, because DialogFragment applies
        // its own cancelable setting to the dialog it shows.
        setCancelable(args.getBoolean("PARAM_CANCELABLE"));

        // A null label leaves the button out; the neutral button gets a null listener, so it only
        // dismisses.
        if (args.getString("PARAM_NEUTRAL") != null) {
            builder.setNeutralButton(args.getString("PARAM_NEUTRAL"), null);
        }
        if (args.getString("PARAM_NEGATIVE") != null) {
            builder.setNegativeButton(args.getString("PARAM_NEGATIVE"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // listener is set in onAttach, which runs before onCreateDialog, so it is not
                    // null when a button is clicked.
                    listener.onDialogNegativeClick(AlertDialogFragment.this);
                }
            });
        }
        if (args.getString("PARAM_POSITIVE") != null) {
            builder.setPositiveButton(args.getString("PARAM_POSITIVE"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogPositiveClick(AlertDialogFragment.this);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This guards against a dismissal arriving when onAttach has not set a listener.
        if (listener != null) {
            listener.onDialogDismissed(this);
        }
    }
}
