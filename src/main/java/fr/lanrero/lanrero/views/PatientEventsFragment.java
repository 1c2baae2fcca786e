/*
 * Lists the patient's events and lets the user open, add, link or delete them. newInstance stores
 * the link and consultation flags as arguments. onCreateView reads them, picks the hosting
 * activity to title, and calls loadItems, which builds rows from EmergencyManager in consultation
 * mode or from EventSyncManager otherwise. Tapping a row either hands the event to the host's
 * OnEventClickListener in link mode or opens the editor with request code 112, whose result
 * updates or inserts a row. Deletion goes through a swipe on the row, a confirmation dialog and an
 * EventSyncManager callback, with selectedPosition carrying the row index between those steps.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import fr.lanrero.lanrero.adapters.EventAdapter;
import fr.lanrero.lanrero.adapters.EventItem;
import fr.lanrero.lanrero.dialogs.DeleteEventDialogFragment;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.EventSyncManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The patient's events managing fragment.
 */
public class PatientEventsFragment extends BasePermissionFragment implements View.OnClickListener,
    EventItem.EventListener, DeleteEventDialogFragment.DeleteEventDialogListener, EventSyncManager.EventDeleteCallback {
  /**
   * The interface to listen.
   */
  public interface OnEventClickListener {
    /**
     * isNewEvent is false when an existing row is tapped in link mode, and true when an event was
     * just created from this screen in link mode.
     */
    void onEventClick (final Event event, final boolean isNewEvent);
  }

  /**
   * Set in onAttach from the host context, which must implement OnEventClickListener.
   */
  private OnEventClickListener listener;

  private HomePatientActivity homeActivity;
  private PatientEventLinkActivity linkActivity;
  private ConsultationActivity consultationActivity;

  private FloatingActionButton addButton;
  private RecyclerView recyclerView;
  private EventAdapter adapter;
  /**
   * Toggled by the delete menu action to turn left swipe on or off for every row; reset to false
   * when a swipe opens.
   */
  private boolean deleteMode = false;
  /**
   * Index of the row awaiting deletion, or -1 when none. It is set in onEventDeleted, read in
   * onConfirm and onSuccess, and cleared on cancel or success.
   */
  private int selectedPosition = -1;
  private boolean linkMode = false;
  /**
   * Defaults to true, so a fragment without arguments reads events from EmergencyManager.
   */
  private boolean consultationMode = true;

  /**
   * Default empty constructor.
   */
  public PatientEventsFragment() {
  }

  /**
   * Create a new instance of the fragment with parameters.
   *
   * @param link is the link mode or not.
   * @param consultationMode is the consultation mode or not.
   *
   * @return a new instance of {@link PatientEventsFragment}.
   */
  public static PatientEventsFragment newInstance (final boolean link, final boolean consultationMode) {
    PatientEventsFragment fragment = new PatientEventsFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("PARAM_LINK", link);
    bundle.putBoolean("PARAM_CONSULTATION_MODE", consultationMode);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onDataReady() {

  }

  @Override
  public void onSwipeOpened() {
    // After a swipe opens, deleteMode is false, so the next press on the delete action enables
    // swipe on all rows again.
    deleteMode = false;
  }

  @Override
  public void onCancel(DeleteEventDialogFragment dialog) {
    // Drops the pending row so a later success cannot remove it.
    selectedPosition = -1;
  }

  @Override
  public void onConfirm(DeleteEventDialogFragment dialog, boolean deleteHealthRecords) {
    ((AbsActivity)getActivity()).showLoading();
    // Deletes the event at the pending row, with or without its health records as chosen in the
    // dialog; onSuccess or onError follows through this callback.
    EventSyncManager.getInstance().deleteEvent(deleteHealthRecords, adapter.getItem(selectedPosition).getEvent(), this);
  }

  @Override
  public void onError(ErrorCode error) {
    ((AbsActivity)getActivity()).hideLoading();
    ((AbsActivity)getActivity()).showError(error);
  }

  @Override
  public void onEventClicked(final Event event) {
    // In link mode the tapped event goes to the host; otherwise it opens in the editor and the
    // result returns with code 112.
    if (linkMode) {
      listener.onEventClick(event, false);
    }
    else {
      Intent intent = new Intent(getContext(), PatientEventAddOrEditActivity.class);
      intent.putExtra("EXTRA_EVENT", event);
      startActivityForResult(intent, 112);
    }
  }

  @Override
  public void onEventDeleted(Event event, int position) {
    selectedPosition = position;

    // The dialog is told whether the event has any health records, and this fragment, which
    // implements its listener, is set as the target fragment.
    DeleteEventDialogFragment dialog = DeleteEventDialogFragment.newInstance(event.getCountHealth() > 0);
    dialog.setTargetFragment(this, 0);
    dialog.show(getFragmentManager(), "TAG_DIALOG_DELETE_EVENT");
  }

  @Override
  public void onSuccess() {
    ((AbsActivity)getActivity()).hideLoading();

    // Removes only the remembered row. When the list becomes empty the menu is rebuilt, so
    // onCreateOptionsMenu hides the delete action.
    adapter.removeItem(selectedPosition);
    adapter.notifyDataSetChanged();

    selectedPosition = -1;

    if (adapter.getItemCount() == 0){
      getActivity().invalidateOptionsMenu();
    }
  }

  @Override
  protected void loadItems() {
    // With no logged-in user nothing is loaded and adapter stays null, which onCreateOptionsMenu
    // allows for.
    if (UserSessionManager.getInstance().getCurrentUser() == null) {
      return;
    }

    List<Event> events;
    if (this.consultationMode) {
      events = EmergencyManager.getInstance().getEvents();
    }
    else {
      events = EventSyncManager.getInstance().getEvents();
    }

    List<EventItem> eventItems = new ArrayList<>();
    for (Event event : events) {
      eventItems.add(new EventItem(event, linkMode, this));
    }

    // A fresh adapter replaces any previous one on every load.
    adapter = new EventAdapter(eventItems, null);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // data is read without a null check, so the editor is expected to return an Intent with
    // EXTRA_EVENT whenever it reports RESULT_OK.
    if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
      Event event = data.getParcelableExtra("EXTRA_EVENT");

      // An edited event refreshes every row with the same id, passing the event as the change
      // payload.
      if (data.getBooleanExtra("EXTRA_EVENT_EDIT", false)) {
        for (int i=0; i<adapter.getCurrentItems().size(); i++) {
          if (adapter.getCurrentItems().get(i).getEvent().getId() == event.getId()) {
            adapter.notifyItemChanged(i, event);
          }
        }
      }
      else {
        // Sort for find the new position.
        List<Event> events = new ArrayList<>();
        // The new event is placed in a copy of the current list sorted newest first, and its index
        // there becomes the insert position. For example, existing timestamps 300 and 100 plus a
        // new 200 sort to 300, 200, 100, giving position 1.
        events.add(event);
        for (EventItem eventItem : adapter.getCurrentItems()) {
          events.add(eventItem.getEvent());
        }
        Collections.sort(events, new Comparator<Event>() {
          /**
           * Compare two events by timestamp (DESC).
           *
           * @param event1 is the first {@link Event}.
           * @param event2 is the second {@link Event}.
           *
           * @return the comparison result.
           */
          @Override
          public int compare(Event event1, Event event2) {
            return Long.compare(event2.getTimestamp(), event1.getTimestamp());
          }
        });

        // Find the new Place really
        int position = 0;
        // Rows are matched by toString; the last match wins, and position stays 0 if nothing
        // matches.
        for (int i=0; i<events.size(); i++) {
          if (events.get(i).toString().equals(event.toString())) {
            position = i;
          }
        }

        adapter.addItem(position, new EventItem(event, linkMode, this));
        adapter.notifyDataSetChanged();
        // The first row added to an empty list rebuilds the menu so the delete action appears.
        if (adapter.getItemCount() == 1){
          getActivity().invalidateOptionsMenu();
        }

        // In link mode a newly created event is handed straight to the host as new.
        if (linkMode) {
          listener.onEventClick(event, true);
        }
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails early with a clear message if the host does not implement OnEventClickListener.
    try {
      listener = (OnEventClickListener)context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnEventClickListener");
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fab:
        Intent intent = new Intent(getContext(), PatientEventAddOrEditActivity.class);
        startActivityForResult(intent, 112);
        break;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_patient_event, menu);
    // The delete action is hidden in link mode and when there are no rows or no adapter yet.
    if (linkMode || adapter == null || adapter.getItemCount() == 0){
      menu.findItem(R.id.menu_action_delete).setVisible(false);
    }
    else {
      menu.findItem(R.id.menu_action_delete).setVisible(true);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_patient_events, container, false);

    setHasOptionsMenu(true);

    // Flags are read before loadItems, which depends on both.
    if(getArguments() != null) {
      linkMode = getArguments().getBoolean("PARAM_LINK", false);
      consultationMode = getArguments().getBoolean("PARAM_CONSULTATION_MODE", true);
    }

    // Consultation mode takes precedence over link mode; each branch casts the activity to the
    // type its mode expects.
    if (consultationMode) {
      consultationActivity = (ConsultationActivity)getActivity();
      consultationActivity.showToolbarTitle(R.string.home_patient_bottom_nav_events);
    }
    else if (linkMode) {
      linkActivity = (PatientEventLinkActivity)getActivity();
      linkActivity.showToolbarTitle(R.string.event_link);
    }
    else {
      homeActivity = (HomePatientActivity)getActivity();
      homeActivity.showToolbarTitle(R.string.home_patient_bottom_nav_events);
    }

    recyclerView = view.findViewById(R.id.recycler);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(false);
    recyclerView.setItemAnimator(new DefaultItemAnimator());

    addButton = view.findViewById(R.id.fab);
    addButton.setOnClickListener(this);
    // A one-time listener: after the button's first layout, the list gets bottom padding equal to
    // the button's height so the last row stays reachable, then the listener removes itself.
    addButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        recyclerView.setPadding(0, 0, 0, bottom - top);
        addButton.removeOnLayoutChangeListener(this);
      }
    });

    loadItems();

    return view;
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_action_delete:
        deleteMode = !deleteMode;
        // Every row gets the same swipe state, and the whole list is redrawn.
        for (EventItem eventItem : adapter.getCurrentItems()) {
          eventItem.setLeftSwipe(deleteMode);
        }
        adapter.notifyDataSetChanged();
        break;

      default:
        super.onOptionsItemSelected(item);
        break;
    }

    // Returns false for every item, including the handled delete action.
    return false;
  }
}
