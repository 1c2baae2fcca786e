/*
 * Lists the patient's emergency contacts and adds or deletes them through EmergencyContactManager,
 * with this fragment as the callback for both. loadItems rebuilds the adapter from the manager's
 * contacts and refreshes the options menu. After a successful call the adapter is patched in place
 * rather than reloaded. A delete runs in three steps that share selectedPosition: onDeleteClicked
 * records the row, the dialog's positive click sends the request, and onSuccess removes that row.
 * The activity's shared fab is taken over only when this page is the current one.
 */
package fr.lanrero.lanrero.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.EmergencyContactCardItem;
import fr.lanrero.lanrero.adapters.EmergencyContactAdapter;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.EmergencyContactManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.EmergencyContact;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile page listing the patient's emergency contacts: the fab opens the contact form (name and
 * phone required), the menu's delete toggle and the swipe reveal delete, confirmed by a dialog.
 */
public class ProfilePatientEmergencyContactFragment extends BasePermissionFragment implements View.OnClickListener,
        EmergencyContactCardItem.EmergencyContactListener, AlertDialogFragment.ConfirmDialogListener,
        EmergencyContactManager.SaveCallback, EmergencyContactManager.DeleteCallback {

    /**
     * Null until onCreateView runs. loadItems checks it because the activity can ask the page to
     * reload before the page has a view.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced with a new adapter on each loadItems. The menu reads its item count to decide
     * whether delete is shown.
     */
    private EmergencyContactAdapter adapter;
    /**
     * -1 means no delete is pending. It is set by onDeleteClicked, read when the delete is
     * confirmed and in onSuccess, and reset after a success or a "no".
     */
    private int selectedPosition = -1;
    /**
     * The menu toggle flips this flag, and the swipe callbacks also set it. The next toggle
     * therefore starts from whatever state the last swipe left.
     */
    private boolean deleteMode = false;
    /**
     * Kept so onSaved can close the form only once the server has confirmed the save.
     */
    private AlertDialog formDialog;

    public static ProfilePatientEmergencyContactFragment newInstance() {
        return new ProfilePatientEmergencyContactFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile_patient_emergency_contact, menu);
        // Hides delete for an empty list. The invalidateOptionsMenu calls made after list changes
        // re-run this check.
        menu.findItem(R.id.menu_action_delete).setVisible(adapter.getItemCount() > 0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_action_delete) {
            return super.onOptionsItemSelected(item);
        }
        // Every card's swipe state is set to the new mode, then all rows are rebound at once.
        deleteMode = !deleteMode;
        for (EmergencyContactCardItem card : adapter.getCurrentItems()) {
            card.setSwipeLeft(deleteMode);
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_patient_emergency_contact, container, false);
        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The pager can create this page while another page is current. In that case binding here
        // would take the fab from that page, and onPageSelected binds it later instead.
        if (((ProfilePatientActivity) getActivity()).getSelectedMenuItem() == CountryCodes.ProfileMenuItem.EMERGENCY_CONTACT) {
            bindListeners();
        }

        // Runs after recyclerView is set, so the guard in loadItems lets the list load.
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
        // Before the view exists there is no list to fill; onCreateView loads it once the view is
        // built.
        if (recyclerView == null) return;
        List<EmergencyContactCardItem> items = new ArrayList<>();
        for (EmergencyContact contact : EmergencyContactManager.getInstance().getContacts()) {
            items.add(new EmergencyContactCardItem(contact, this));
        }
        // Each card holds this fragment as its listener, so delete clicks and swipe events come
        // back here.
        adapter = new EmergencyContactAdapter(items, null);
        recyclerView.setAdapter(adapter);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The fab: the contact form. Its save button keeps the form open until the fields are valid.
     */
    @Override
    public void onClick(View view) {
        // Each fab click builds a fresh form and validator, so nothing typed earlier carries over.
        final View form = LayoutInflater.from(getContext()).inflate(R.layout.dialog_emergency_contact, null);
        final ProfileFormValidator.FormFields fields = new ProfileFormValidator.FormFields();
        fields.setLastNameLayout((TextInputLayout) form.findViewById(R.id.tilLastName));
        fields.setFirstNameLayout((TextInputLayout) form.findViewById(R.id.tilFirstName));
        fields.setPhoneLayout((TextInputLayout) form.findViewById(R.id.tilTel));
        final ProfileFormValidator validator = new ProfileFormValidator(getContext(), fields);

        formDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.emergency_contact_add_title)
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.btn_save, null)
                .create();
        // The positive button only exists once the dialog is shown, so its listener is replaced
        // here. Replacing it skips AlertDialog's automatic dismiss on click.
        formDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                formDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When validation fails the dialog stays open and nothing is sent.
                        if (!validator.validate()) return;
                        // Pending until the contact confirms it to the server
                        EmergencyContact contact = new EmergencyContact(0, text(form, R.id.tilFirstName),
                                text(form, R.id.tilLastName), text(form, R.id.tilTel), text(form, R.id.tilMail),
                                text(form, R.id.tilCity), text(form, R.id.tilCountry), true,
                                UserSessionManager.getInstance().getCurrentUser().getId());
                        ((AbsActivity) getActivity()).showLoading();
                        EmergencyContactManager.getInstance().saveContact(contact, ProfilePatientEmergencyContactFragment.this);
                    }
                });
            }
        });
        formDialog.show();
    }

    /**
     * Reads the trimmed text of the EditText inside the given TextInputLayout of the form.
     */
    private static String text(View form, int layoutId) {
        return ((TextInputLayout) form.findViewById(layoutId)).getEditText().getText().toString().trim();
    }

    @Override
    public void onSaved(EmergencyContact newContact) {
        ((AbsActivity) getActivity()).hideLoading();
        // A failed save never reaches this line, so the form stays open with its input.
        formDialog.dismiss();
        // Appends the contact at the end, since the index equals the current item count.
        adapter.addItem(adapter.getItemCount(), new EmergencyContactCardItem(newContact, this));
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
        ((AbsActivity) getActivity()).showSnackbar(R.string.emergency_contact_added);
    }

    @Override
    public void onSuccess() {
        ((AbsActivity) getActivity()).hideLoading();
        // Removes the row recorded when delete was clicked, not the row currently swiped.
        adapter.removeItem(selectedPosition);
        adapter.notifyDataSetChanged();
        selectedPosition = -1;
        getActivity().invalidateOptionsMenu();
        ((AbsActivity) getActivity()).showSnackbar(R.string.emergency_contact_deleted);
    }

    /**
     * Handles failures of both save and delete. After a failed delete selectedPosition keeps its
     * value, and the row stays in the list.
     */
    @Override
    public void onError(ErrorCode errorCode) {
        ((AbsActivity) getActivity()).hideLoading();
        ((AbsActivity) getActivity()).showError(errorCode);
    }

    @Override
    public void onDeleteClicked(EmergencyContact contact, int position) {
        selectedPosition = position;
        // Only the two button labels and the texts are set here; the yes and no answers come back
        // through onDialogPositiveClick and onDialogNegativeClick.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme, true,
                getString(R.string.alert_title_delete_contact), getString(R.string.alert_msg_delete_contact),
                null, getString(R.string.no), getString(R.string.yes));
        // Setting the target fragment sends the dialog's button callbacks to this fragment.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "TAG_DIALOG_DELETE_CONTACT");
    }

    @Override
    public void onItemClicked(EmergencyContact contact, int position) {
    }

    @Override
    public void onOpened() {
        deleteMode = true;
    }

    @Override
    public void onClosed() {
        deleteMode = false;
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        ((AbsActivity) getActivity()).showLoading();
        // Looks up the contact at confirmation time, using the position stored by onDeleteClicked.
        EmergencyContactManager.getInstance().deleteContact(adapter.getItem(selectedPosition).getContact(), this);
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        // Clears the pending delete, so a later onSuccess cannot act on a stale row.
        selectedPosition = -1;
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
    }
}
