/*
 * Shows the user's accesses as cards in a RecyclerView and lets them be added, edited and deleted.
 * loadItems builds the adapter from AccessManager's list. The floating button and card taps both
 * launch ProfilePatientAccessAddOrEditActivity with request code 104, and onActivityResult either
 * refreshes the edited card or inserts the new one at its sorted place. Deletion runs from a
 * card's delete callback to onDeleteClicked, which stores selectedPosition, then through a
 * confirmation dialog, AccessManager.deleteAccess, and finally onDeleted or onError. The menu's
 * delete toggle flips deleteMode on every card, and the menu is rebuilt whenever the list goes
 * between empty and non-empty.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.AccessListAdapter;
import fr.lanrero.lanrero.adapters.AccessCardItem;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.AccessManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessListFragment extends BasePermissionFragment implements View.OnClickListener, AccessCardItem.AccessListener,
        AlertDialogFragment.ConfirmDialogListener, AccessManager.DeleteAccessCallback{

    private RecyclerView recyclerView;
    private AccessListAdapter adapter;
    /**
     * Adapter index of the access awaiting delete confirmation, or -1 when none. It is set by
     * onDeleteClicked and reset when the dialog is refused or the delete succeeds.
     */
    private int selectedPosition = -1;
    /**
     * Adapter index of the card opened for editing, read when the result comes back with the
     * EXTRA_ACCESS_EDIT flag.
     */
    private int editPosition = -1;
    /**
     * True while the cards show their delete state. The menu toggle flips it, and the cards'
     * onOpened and onClosed callbacks set it directly.
     */
    private boolean deleteMode = false;

    public AccessListFragment(){}

    public static AccessListFragment newInstance() {
        return new AccessListFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile_patient_emergency_contact, menu);
        // The delete toggle is shown only when there is at least one access. Because this reads
        // the adapter, loadItems must already have run, which onCreateView does.
        if (adapter.getItemCount() == 0) {
            menu.findItem(R.id.menu_action_delete).setVisible(false);
        } else {
            menu.findItem(R.id.menu_action_delete).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_delete) {
            deleteMode = !deleteMode;
            // Applies the new mode to every card, then redraws the whole list so each card
            // reflects it.
            for (AccessCardItem item1 : adapter.getCurrentItems()) {
                item1.setSwipeLeft(deleteMode);
            }
            adapter.notifyDataSetChanged();
        } else {
            super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_patient_access, container, false);

        // Enable menu
        setHasOptionsMenu(true);

        // Display top message
        TextView txtMsg = view.findViewById(R.id.txtInfo);
        txtMsg.setText(getString(R.string.access_top_msg, AppPreferences.getAccessTempDuration()));

        recyclerView = view.findViewById(R.id.recycler);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The floating button is taken over only while the emergency contact item is selected.
        // Otherwise bindListeners wires it later.
        if (((ProfilePatientActivity) getActivity()).getSelectedMenuItem() == CountryCodes.ProfileMenuItem.EMERGENCY_CONTACT) {
            ((ProfilePatientActivity) getActivity()).fab.setOnClickListener(this);
        }

        ((ProfilePatientActivity) getActivity()).fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // One-shot listener: after the button's first layout, its height becomes the list's
            // bottom padding, and the listener then removes itself so later layouts leave the
            // padding alone.
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the list's last items above the floating button
                recyclerView.setPadding(0, 0, 0, bottom - top);
                ((ProfilePatientActivity) getActivity()).fab.removeOnLayoutChangeListener(this);
            }
        });

        // Runs after the RecyclerView is configured, because loadItems attaches the adapter to it.
        loadItems();

        return view;
    }

    @Override
    public void bindListeners() {
        ((ProfilePatientActivity) getActivity()).fab.setOnClickListener(this);
        AppUtils.animateFabIcon(((ProfilePatientActivity) getActivity()).fab, true, R.drawable.ic_add, null);
    }

    @Override
    protected void loadItems() {
        List<AccessCardItem> items = new ArrayList<>();

        // Each card gets this fragment as its listener, so taps, delete requests and open or close
        // events come back here.
        for (Access access : AccessManager.getInstance().getAccesses()) {
            items.add(new AccessCardItem(access, this));
        }

        // Each call builds a fresh adapter that replaces any previous one.
        adapter = new AccessListAdapter(items, null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both add and edit launches use request code 104, and the EXTRA_ACCESS_EDIT flag tells
        // them apart.
        if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            ((AbsActivity) getActivity()).showSnackbar(R.string.access_ok);
            Access access = data.getParcelableExtra("EXTRA_ACCESS");
            boolean isEdit = data.getBooleanExtra("EXTRA_ACCESS_EDIT", false);
            if (isEdit) {
                adapter.notifyItemChanged(editPosition, access);
            } else {
                // Rebuilds the full list with the new access included, so that sorting reveals its
                // insertion index.
                List<Access> accesses = new ArrayList<>();
                accesses.add(access);
                for (AccessCardItem item : adapter.getCurrentItems()) {
                    accesses.add(item.getAccess());
                }
                Collections.sort(accesses, new Comparator<Access>() {

                    @Override
                    public int compare(Access access1, Access access2) {
                        // The sort key is last name, a space, then first name, compared as plain
                        // strings, so "Martin Anne" sorts before "Martin Paul" and uppercase
                        // letters sort before lowercase.
                        String fullName1 = access1.getLastName() + " " + access1.getFirstName();
                        String fullName2 = access2.getLastName() + " " + access2.getFirstName();

                        return fullName1.compareTo(fullName2);
                    }
                });
                // Find where the new access lands in the sorted list
                int position = 0;
                // Matches on toString, and if several entries match, the last index wins; with no
                // match, position stays 0. For example, adding Brooks to Adams, Brown, Clark sorts
                // to Adams, Brooks, Brown, Clark, giving position 1.
                for (int i = 0; i < accesses.size(); i++) {
                    if (accesses.get(i).toString().equals(access.toString()))
                        position = i;
                }
                adapter.addItem(position, new AccessCardItem(access, this));
                adapter.notifyDataSetChanged();
                // The first access makes the list non-empty, so the menu is rebuilt to show the
                // delete toggle.
                if (adapter.getItemCount() == 1) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                Intent intent = new Intent(getActivity(), ProfilePatientAccessAddOrEditActivity.class);
                startActivityForResult(intent, 104);
                break;
        }
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialogFragment) {
    }

    @Override
    public void onError(ErrorCode result) {
        ((AbsActivity) getActivity()).hideLoading();
        ((AbsActivity) getActivity()).showError(result);
    }

    @Override
    public void onDeleteClicked(Access access, int position) {
        // The position is kept until the dialog is confirmed, because onDialogPositiveClick and
        // onDeleted both depend on it.
        selectedPosition = position;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme,
                true,
                getString(R.string.alert_title_delete_access),
                getString(R.string.alert_msg_delete_access),
                null,
                getString(R.string.no),
                getString(R.string.yes));
        dialog.setTargetFragment(this, 0);
        // The tag identifies this dialog in the positive and negative click callbacks below.
        dialog.show(getFragmentManager(), "TAG_DIALOG_DELETE_ACCESS");
    }

    @Override
    public void onClosed() {
        // A card reported it closed its delete state.
        deleteMode = false;
    }

    @Override
    public void onOpened() {
        deleteMode = true;
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialogFragment) {
        // Refusing the delete clears the pending position.
        if (dialogFragment.getTag().equals("TAG_DIALOG_DELETE_ACCESS")) {
            selectedPosition = -1;
        }
    }

    @Override
    public void onItemClicked(Access access, int position) {
        // Remembered so that the edit result can refresh this card.
        editPosition = position;
        Intent intent = new Intent(getActivity(), ProfilePatientAccessAddOrEditActivity.class);
        intent.putExtra("EXTRA_ACCESS", access);
        startActivityForResult(intent, 104);
    }

    @Override
    public void onDeleted() {
        ((AbsActivity) getActivity()).hideLoading();
        // Removes the card at the position captured in onDeleteClicked.
        adapter.removeItem(selectedPosition);
        adapter.notifyDataSetChanged();
        selectedPosition = -1;
        // Removing the last card empties the list, so the menu is rebuilt to hide the delete
        // toggle.
        if (adapter.getItemCount() == 0) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialogFragment) {
        // Only the delete dialog is handled here, and any other dialog is passed on to the
        // activity.
        if (dialogFragment.getTag().equals("TAG_DIALOG_DELETE_ACCESS")) {
            ((AbsActivity) getActivity()).showLoading();
            // The loading indicator stays up until onDeleted or onError hides it.
            AccessManager.getInstance().deleteAccess(adapter.getItem(selectedPosition).getAccess(), this);
        } else {
            ((AbsActivity) getActivity()).onDialogDismissed(dialogFragment);
        }
    }
}
