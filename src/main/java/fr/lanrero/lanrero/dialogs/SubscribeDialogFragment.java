/*
 * Asks the user to confirm a subscription by showing legal text built from the subscription label,
 * the next payment date and the agreements URL, then reports the answer to a listener. newInstance
 * stores the Subscription and the Calendar as fragment arguments, which onCreateDialog reads back.
 * onAttach takes the listener from the target fragment if one is set, otherwise from the host
 * activity. The button click handlers are replaced once the dialog is shown, and each one notifies
 * the listener before dismissing.
 */
package fr.lanrero.lanrero.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.Calendar;

public class SubscribeDialogFragment extends DialogFragment {

    public static SubscribeDialogFragment newInstance(Subscription subscription, Calendar nextPaymentCal) {
        // Create new instance of SubscribeDialogFragment
        SubscribeDialogFragment subscribeDialogFragment = new SubscribeDialogFragment();

        // Supply arguments as a bundle
        Bundle args = new Bundle();
        // The arguments bundle keeps both values through fragment recreation, so onCreateDialog
        // reads them from there and never from fields.
        args.putParcelable("PARAM_NEW_SUBSCRIPTION", subscription);
        args.putSerializable("PARAM_NEXT_PAYMENT_CALENDAR", nextPaymentCal);
        subscribeDialogFragment.setArguments(args);

        return subscribeDialogFragment;
    }

    // Listener to communicate with activities/fragments
    private SubscribeDialogListener listener = null;
    public interface SubscribeDialogListener {
        void onCancel(SubscribeDialogFragment dialog);
        void onSubscribe(SubscribeDialogFragment dialog, Subscription subscription);
    }

    /**
     * If a target fragment is set, it takes precedence over the activity. Whichever host is chosen
     * must implement SubscribeDialogListener, otherwise attaching throws with a message naming
     * that host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If there's no target fragment, check if the parent activity implements the communication interface
        if (getTargetFragment() == null) {
            try {
                listener = (SubscribeDialogListener) context;
            } catch(ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement SubscribeDialogListener");
            }
        }
        // Check if the parent fragment implements the comm.  Interface : if not, fail loudly
        else {
            try {
                listener = (SubscribeDialogListener) getTargetFragment();
            } catch(ClassCastException e) {
                throw new ClassCastException(getTargetFragment().toString() + " must implement SubscribeDialogListener");
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get subscription from arguments
        final Subscription subscription = getArguments().getParcelable("PARAM_NEW_SUBSCRIPTION");
        // The cast matches the putSerializable call in newInstance.
        final Calendar nextPaymentCal = (Calendar) getArguments().getSerializable("PARAM_NEXT_PAYMENT_CALENDAR");

        // Inflate the layout for use in dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_subscribe, null);
        builder.setView(dialogLayout);

        // Set text message
        TextView txtSubscription = dialogLayout.findViewById(R.id.txtSubscription);
        // The label fills two placeholders. The date is passed in seconds, so 1500000000000 ms
        // becomes 1500000000. The empty-string concatenation turns the formatter's result into a
        // String, and Html.fromHtml turns the markup in the resource into styled text.
        txtSubscription.setText(Html.fromHtml(
            getString(R.string.alert_msg_legal,
                subscription.getLabel(),
                subscription.getLabel(),
                "" + DateFormatter.formatDate(nextPaymentCal.getTimeInMillis() / 1000),
                AppPreferences.getAgreementsUrl()
            )
        ));
        // Without this movement method, links in the rendered HTML would show but not respond to
        // taps.
        txtSubscription.setMovementMethod(LinkMovementMethod.getInstance());

        // Set title and behaviour
        builder.setTitle(subscription.getLabel());
        setCancelable(true);

        // Set buttons behaviour
        builder.setNegativeButton(android.R.string.cancel, null);
        // The buttons get null handlers here because the dialog's own handling would dismiss it
        // automatically. Real handlers are attached in onShow, once getButton can return the
        // buttons.
        builder.setPositiveButton(R.string.alert_btn_subscribe_legal, null);

        // Create alert Dialog
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dispatch to listener and close dialog
                        SubscribeDialogFragment.this.listener.onSubscribe(SubscribeDialogFragment.this, subscription);
                        // The replaced handler bypasses automatic dismissal, so the dialog is
                        // closed explicitly after the listener is notified.
                        alertDialog.dismiss();
                    }
                });

                Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dispatch to listener and close dialog
                        SubscribeDialogFragment.this.listener.onCancel(SubscribeDialogFragment.this);
                        // Cancel follows the same order: the listener is notified first, then the
                        // dialog is dismissed.
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // Return alert
        return alertDialog;
    }

}
