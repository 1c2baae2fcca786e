/*
 * Lists the patient's plan and every plan on offer, and starts a plan change from a tapped row.
 * loadItems reads the first session subscription pair into patientSubscription and current, and
 * builds one row per catalogue plan; both fields are then read by the row handlers, by nextPayment
 * and by onSubscribe. The dialog reports its choice back through onSubscribe, which either calls
 * UserSessionManager.unsubscribe (answered by onSuccess or onError) or starts a store billing flow
 * (answered by onPurchasesUpdated). Both successful paths end in LanreRo.instance.login() so the
 * page can be rebuilt from the synced account.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.SubscribeDialogFragment;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.PatientSubscription;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Profile page showing the patient's plan and the plans on offer. Choosing another plan opens
 * SubscribeDialogFragment. A paid plan is bought through the app store's billing (the API has no
 * endpoint to buy one); the free plan, chosen while a paid plan runs, cancels the subscription
 * (UNSUBSCRIBE).
 */
public class ProfilePatientSubscriptionFragment extends BasePermissionFragment implements SubscribeDialogFragment.SubscribeDialogListener,
        UserSessionManager.UnsubscribeCallback, PurchasesUpdatedListener {

    private View view;
    /**
     * The running paid plan, or null on the free plan.
     */
    private PatientSubscription patientSubscription;
    /**
     * The plan shown as current: the paid plan of the first pair, or the reference data's current
     * subscription when the patient has none.
     */
    private Subscription current;

    public static ProfilePatientSubscriptionFragment newInstance() {
        return new ProfilePatientSubscriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_patient_subscription, container, false);
        loadItems();
        return view;
    }

    @Override
    protected void loadItems() {
        // Returns early if called before onCreateView has inflated the view, or with nobody logged
        // in.
        if (view == null || UserSessionManager.getInstance().getCurrentUser() == null) return;
        ArrayList<Pair<PatientSubscription, Subscription>> subscriptions = UserSessionManager.getInstance().getSubscriptions();
        // Only the first session pair is read; an empty list means the free plan, so
        // patientSubscription is null.
        patientSubscription = subscriptions.size() == 0 ? null : subscriptions.get(0).first;
        current = subscriptions.size() == 0 ? ReferenceDataManager.getInstance().getCurrentSubscription() : subscriptions.get(0).second;

        ((TextView) view.findViewById(R.id.txtSubscription)).setText(getString(R.string.subscription_current, current.getLabel()));
        String info = "";
        if (patientSubscription != null) {
            // A churn timestamp above zero means the plan is cancelled and shows its end date;
            // otherwise the next renewal is shown, converted from milliseconds to seconds, the
            // same unit passed for the churn timestamp.
            info = patientSubscription.getChurnTimestamp() > 0
                    ? getString(R.string.subscription_churned, DateFormatter.formatDate(patientSubscription.getChurnTimestamp()))
                    : getString(R.string.subscription_renewal, DateFormatter.formatDate(nextPayment().getTimeInMillis() / 1000));
        }
        ((TextView) view.findViewById(R.id.txtInfo)).setText(info);

        LinearLayout plans = view.findViewById(R.id.linearSubscription);
        // Clears rows from an earlier load so that a reload does not duplicate the plans.
        plans.removeAllViews();
        for (final Subscription plan : ReferenceDataManager.getInstance().getSubscriptions()) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, plans, false);
            // A file count of 0 is shown as unlimited.
            String files = plan.getFiles() == 0 ? getString(R.string.subscription_unlimited)
                    : getString(R.string.subscription_files, plan.getFiles());
            // The row matching current's id gets the "current plan" wording.
            row.setText(getString(plan.getId() == current.getId() ? R.string.subscription_plan_current : R.string.subscription_plan,
                    plan.getLabel(), plan.getPrice(), files));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current plan opens no dialog.
                    if (plan.getId() == current.getId()) return;
                    SubscribeDialogFragment dialog = SubscribeDialogFragment.newInstance(plan, nextPayment());
                    // The target fragment is this one, so the dialog can reach the
                    // SubscribeDialogListener methods below.
                    dialog.setTargetFragment(ProfilePatientSubscriptionFragment.this, 0);
                    dialog.show(getFragmentManager(), "TAG_DIALOG_SUBSCRIBE");
                }
            });
            plans.addView(row);
        }
    }

    /**
     * The next renewal day of the running plan, or today when none runs.
     */
    private Calendar nextPayment() {
        Calendar next = Calendar.getInstance();
        // Without a running plan, or with a renewal day of 0, the result stays at today. Example:
        // on the 20th with renewal day 15, 20 >= 15 moves to next month, then the day is set to
        // the 15th; on the 10th it stays in this month.
        if (patientSubscription != null && patientSubscription.getRenewalDay() > 0) {
            if (next.get(Calendar.DAY_OF_MONTH) >= patientSubscription.getRenewalDay()) {
                next.add(Calendar.MONTH, 1);
            }
            // The day is capped at the month's length: renewal day 31 in a 30-day month gives the
            // 30th.
            next.set(Calendar.DAY_OF_MONTH, Math.min(patientSubscription.getRenewalDay(), next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return next;
    }

    @Override
    public void onSubscribe(SubscribeDialogFragment dialog, Subscription subscription) {
        // A free plan cancels only while a paid plan runs and is not already churned; a paid plan
        // goes to the store, with the plan id as the subscription SKU. A free plan in any other
        // case does nothing.
        if (subscription.getPrice() == 0 && patientSubscription != null && patientSubscription.getChurnTimestamp() == 0) {
            ((AbsActivity) getActivity()).showLoading();
            UserSessionManager.getInstance().unsubscribe(this);
        } else if (subscription.getPrice() > 0) {
            // A new BillingClient is built for each purchase, with this fragment as the listener
            // that receives the purchase result.
            BillingClient.newBuilder(getContext()).setListener(this).build().launchBillingFlow(getActivity(),
                    BillingFlowParams.newBuilder().setSku(String.valueOf(subscription.getId()))
                            .setType(BillingClient.SkuType.SUBS).build());
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any response other than OK, a user cancellation included, shows the unpaid message.
        if (responseCode == BillingClient.BillingResponse.OK) {
            // The page shows the plan the API holds once the account is synced again
            LanreRo.instance.login();
        } else {
            ((AbsActivity) getActivity()).showSnackbar(R.string.subscription_unpaid);
        }
    }

    @Override
    public void onCancel(SubscribeDialogFragment dialog) {
    }

    @Override
    public void onSuccess() {
        ((AbsActivity) getActivity()).hideLoading();
        ((AbsActivity) getActivity()).showSnackbar(R.string.subscription_cancelled);
        // The page shows the plan's end once the account is synced again
        LanreRo.instance.login();
    }

    @Override
    public void onError(ErrorCode error) {
        ((AbsActivity) getActivity()).hideLoading();
        ((AbsActivity) getActivity()).showError(error);
    }
}
