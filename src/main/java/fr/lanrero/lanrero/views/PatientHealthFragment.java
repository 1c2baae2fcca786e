/*
 * Shows a patient's health records in a RecyclerView and lets the user add, edit, delete, attach
 * files to and link events to them. A right-side drawer panel filters the list by date, type,
 * visibility and event. The arguments choose one of three modes. Consultation mode reads data from
 * EmergencyManager inside ConsultationActivity. Own-health mode uses HealthSyncManager inside
 * HomePatientActivity and adds a subscription bar. Event mode has a non-zero event id and lists
 * one event's records in PatientEventSeeDataLinkedActivity. Row actions save the adapter position
 * in healthPosition or deletePosition, and the matching activity result, dialog answer or sync
 * callback later reads it. fileCount, cached by updateSubscriptionInfo, is what the file-limit
 * check compares against.
 */
package fr.lanrero.lanrero.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.HealthAdapter;
import fr.lanrero.lanrero.adapters.HealthItem;
import fr.lanrero.lanrero.customViews.HiddenFirstItemArrayAdapter;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.EventSyncManager;
import fr.lanrero.lanrero.managers.HealthFileSyncManager;
import fr.lanrero.lanrero.managers.HealthSyncManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthFile;
import fr.lanrero.lanrero.models.HealthImg;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.PatientSubscription;
import fr.lanrero.lanrero.models.Subscription;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.CountryCodes.ProfileMenuItem;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.FilePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment is itself the listener for rows, sync results, the date picker, alert dialogs,
 * clicks and the drawer, so each callback below lands on the same instance and its shared position
 * fields.
 */
public class PatientHealthFragment extends BasePermissionFragment implements HealthItem.HealthListener, HealthSyncManager.DeleteCallback, HealthSyncManager.SaveCallback,
    DatePickerDialog.OnDateSetListener, AlertDialogFragment.ConfirmDialogListener, View.OnClickListener, DrawerLayout.DrawerListener {
  private static final String TAG = "PatientHealthFragment";
  /**
   * The three request codes let onActivityResult tell a file pick, an add or edit, and an event
   * link apart.
   */
  private static final int REQUEST_FILE_CLICKED = 101;
  private static final int REQUEST_EDIT_HEALTH = 111;
  private static final int REQUEST_CHOOSE_EVENT_LINK = 113;
  /**
   * onDialogPositiveClick matches on this tag to recognise the delete confirmation.
   */
  private static final String TAG_DIALOG_DELETE_HEALTH = "TAG_DIALOG_DELETE_HEALTH";

  private RecyclerView recyclerView;
  private HealthAdapter healthAdapter;
  private FloatingActionButton addButton;
  private TextView emptyText;

  /**
   * Holds the last file returned by the picker; onDestroy removes it from disk if it still exists.
   */
  private FilePicker.PickedFile pickedFile;
  /**
   * -1 means no deletion is pending; onHealthDeleted sets it, and onDialogPositiveClick and
   * onDeleted read it.
   */
  private int deletePosition = -1;
  /**
   * Row that a pending edit, photo or event-link result refers to; it is set before each of those
   * screens is started and read when the result or onSaved arrives.
   */
  private int healthPosition = -1;
  private static final int PERMISSIONS_REQUEST_CODE_CAMERA = 200;
  /**
   * Turns true after a camera request is denied, which sends later photo taps to the rationale or
   * settings branch of onPhotoClicked.
   */
  private boolean cameraPermissionAsked = false;
  private static final String TAG_DIALOG_CAMERA_PERMISSION = "TAG_DIALOG_CAMERA_PERMISSION";
  /**
   * File passed in through createWithFile; it goes to the next add or edit screen and is then
   * cleared, and while it is set onResume reloads the list.
   */
  private Uri fileUri;

  private FilePicker filePicker;

  /**
   * 0 means no event filter; any other id switches to event mode with no add button, no drawer and
   * no search menu.
   */
  private long eventId = 0;
  /**
   * Stays true when the fragment is created without arguments, matching the default read in
   * onCreate.
   */
  private boolean consultationMode = true;
  private eVisibility visibility = eVisibility.PUBLIC;
  private Subscription subscription;
  /**
   * Number of health files counted by the last updateSubscriptionInfo call; it stays 0 in
   * consultation mode, where that method is not called.
   */
  private int fileCount;
  private HomePatientActivity homeActivity;
  private ConsultationActivity consultationActivity;
  private DrawerLayout drawerLayout;
  private LinearLayout subscriptionLayout;
  private TextView subscriptionText;
  private ProgressBar subscriptionProgress;
  private TextView fileCountText;
  private View searchView;

  private TextInputLayout dateLayout;
  private Spinner typeSpinner;
  private View publicButton;
  private View emergencyButton;
  private View privateButton;
  private Spinner eventSpinner;
  private HiddenFirstItemArrayAdapter<HealthType> typeAdapter;
  private HiddenFirstItemArrayAdapter<Event> eventAdapter;
  /**
   * null means no date filter; only onDateSet sets it and btnErase clears it.
   */
  private Calendar selectedDate;

  /**
   * Event mode is always own-health mode, so consultation mode is forced off here.
   */
  public static PatientHealthFragment createForEvent(long eventId) {
    PatientHealthFragment f = new PatientHealthFragment();
    Bundle args = new Bundle();
    args.putBoolean("PARAM_CONSULTATION_MODE", false);
    args.putLong("PARAM_FILTER_BY_EVENT_ID", eventId);
    f.setArguments(args);
    return f;
  }

  /**
   * A null visibility leaves the argument out, and onCreate then falls back to PUBLIC.
   */
  public static PatientHealthFragment createWithVisibility(boolean consultationMode, eVisibility visibility) {
    PatientHealthFragment f = new PatientHealthFragment();
    Bundle args = new Bundle();
    args.putBoolean("PARAM_CONSULTATION_MODE", consultationMode);
    if (visibility != null) {
      args.putInt("PARAM_CONSULTATION_VISIBILITY", visibility.ordinal());
    }
    f.setArguments(args);
    return f;
  }

  /**
   * Same as createWithVisibility, plus a file to attach to the next record the user opens or
   * creates.
   */
  public static PatientHealthFragment createWithFile(boolean consultationMode, eVisibility visibility, Uri uri) {
    PatientHealthFragment f = new PatientHealthFragment();
    Bundle args = new Bundle();
    args.putParcelable("PARAM_FILE_URI", uri);
    args.putBoolean("PARAM_CONSULTATION_MODE", consultationMode);
    if (visibility != null) {
      args.putInt("PARAM_CONSULTATION_VISIBILITY", visibility.ordinal());
    }
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments the field defaults stay: consultation mode, PUBLIC, no event and no file.
    if (getArguments() != null) {
      fileUri = getArguments().getParcelable("PARAM_FILE_URI");
      consultationMode = getArguments().getBoolean("PARAM_CONSULTATION_MODE", true);
      // The visibility travels as an enum ordinal, so reordering eVisibility changes what stored
      // arguments mean; without the argument PUBLIC is used.
      visibility = eVisibility.values()[getArguments().getInt("PARAM_CONSULTATION_VISIBILITY", eVisibility.PUBLIC.ordinal())];
      eventId = getArguments().getLong("PARAM_FILTER_BY_EVENT_ID", 0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_patient_health, container, false);
    // The host activity is cast according to the mode, so each mode only works inside its matching
    // activity.
    if (consultationMode) {
      consultationActivity = (ConsultationActivity) getActivity();
      consultationActivity.refreshToolbar();
    } else if (eventId == 0) {
      homeActivity = (HomePatientActivity) getActivity();
      homeActivity.showToolbarTitle(R.string.home_patient_bottom_nav_health);
    } else {
      ((PatientEventSeeDataLinkedActivity) getActivity()).showToolbarTitle(EventSyncManager.getInstance().getEvent(eventId).getTitle());
    }

    // Needed so that onCreateOptionsMenu is called for this fragment.
    setHasOptionsMenu(true);

    subscriptionLayout = v.findViewById(R.id.linearSubscription);
    // The subscription bar and the info text appear only in own-health mode without an event
    // filter.
    subscriptionLayout.setVisibility(consultationMode || eventId != 0 ? View.GONE : View.VISIBLE);
    subscriptionText = v.findViewById(R.id.txtSubscription);
    subscriptionProgress = v.findViewById(R.id.progressSubscription);
    fileCountText = v.findViewById(R.id.txtFileCount);
    v.findViewById(R.id.btnSubscription).setOnClickListener(this);
    v.findViewById(R.id.txtInfo).setVisibility(consultationMode || eventId != 0 ? View.GONE : View.VISIBLE);

    recyclerView = v.findViewById(R.id.recycler);
    RecyclerView.LayoutManager lm = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(lm);
    recyclerView.setHasFixedSize(false);
    RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
    recyclerView.setItemAnimator(animator);

    emptyText = v.findViewById(R.id.txtEmpty);
    emptyText.setVisibility(View.GONE);

    addButton = v.findViewById(R.id.fab);
    addButton.setOnClickListener(this);
    // Runs once, after the first layout of the add button. It pads the list bottom by the button's
    // height so the last row can scroll clear of it. For example, top 1800 and bottom 1968 give
    // 168 pixels of padding. The listener then removes itself.
    addButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        recyclerView.setPadding(0, 0, 0, bottom - top);
        addButton.removeOnLayoutChangeListener(this);
      }
    });

    // The picker is built once per view and reused by launchFilePicker and by the file-pick branch
    // of onActivityResult.
    FilePicker.FilePickerConfig config = new FilePicker.FilePickerConfig(getContext(), "");
    config.setSizeLimits(70, 1500);
    config.setCropEnabled(1500, false);
    config.setRequestCode(1500);
    filePicker = new FilePicker(config);

    // Inflated without a parent. It is attached to a drawer panel only when eventId is 0, but
    // loadItems reads its widgets in every mode.
    searchView = LayoutInflater.from(getContext()).inflate(R.layout.custom_health_search, null);

    // init drawer layout
    if (eventId == 0) {
      // drawerLayout is assigned only here, so it stays null in event mode. The search menu that
      // opens it is not inflated there, and onDestroyView checks for null.
      FrameLayout panel;
      if (consultationMode) {
        drawerLayout = consultationActivity.drawerLayout;
        panel = consultationActivity.rightDrawer;
      } else {
        drawerLayout = homeActivity.drawerLayout;
        panel = homeActivity.drawerRightView;
      }

      panel.addView(searchView);
      drawerLayout.addDrawerListener(this);
    }

    // init date filter
    dateLayout = searchView.findViewById(R.id.tilDate);
    // The date field cannot be typed into; focus or a click opens the picker instead, and
    // onDateSet writes the formatted value back.
    EditText editText = dateLayout.getEditText();
    editText.setFocusable(false);
    editText.setCursorVisible(false);
    editText.setKeyListener(null);
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          showDatePicker();
        }
      }
    });
    editText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDatePicker();
      }
    });

    // init type filter
    List<HealthType> healthTypes = new ArrayList<>();
    // The first entry is a placeholder with id 0 that the adapter hides; position 0 therefore
    // means no type filter in loadItems.
    healthTypes.add(new HealthType(0, getString(R.string.medical_data_type), getString(R.string.medical_data_type)));
    // Reference types follow the placeholder, so adapter position n above 0 is reference type n-1.
    healthTypes.addAll(ReferenceDataManager.getInstance().getHealthTypes());

    typeSpinner = searchView.findViewById(R.id.spinnerType);
    typeAdapter = new HiddenFirstItemArrayAdapter<>(getContext(), R.layout.spinner_item, healthTypes);
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(typeAdapter);

    // init visibility filter
    publicButton = searchView.findViewById(R.id.btnVisibilityPublic);
    publicButton.setOnClickListener(this);

    emergencyButton = searchView.findViewById(R.id.btnVisibilityEmergency);
    emergencyButton.setOnClickListener(this);

    privateButton = searchView.findViewById(R.id.btnVisibilityPrivate);
    privateButton.setOnClickListener(this);

    // The visibility buttons shown follow the granted consultation visibility. PUBLIC hides the
    // whole visibility row, EMERGENCY hides only the private button, and PRIVATE keeps all three.
    if (consultationMode) {
      switch (visibility) {
        case PUBLIC:
          searchView.findViewById(R.id.linearVisibility).setVisibility(View.GONE);
          break;
        case EMERGENCY:
          privateButton.setVisibility(View.GONE);
          break;
      }
    }

    // init event link filter
    eventSpinner = searchView.findViewById(R.id.spinnerEvent);
    loadEventSpinner();

    // bottom buttons
    searchView.findViewById(R.id.btnErase).setOnClickListener(this);
    searchView.findViewById(R.id.btnOk).setOnClickListener(this);

    // Records can be created from this list only in own-health mode without an event filter.
    if (!consultationMode && eventId == 0) {
      addButton.setVisibility(View.VISIBLE);
    } else {
      addButton.setVisibility(View.GONE);
      if (consultationMode && consultationActivity != null) {
        consultationActivity.updateCallButton(false);
      }
    }
    AppUtils.applyWatermark((TextView) v.findViewById(R.id.txtWatermarking));
    // The first load runs with every filter widget still unset, so it lists everything the active
    // manager returns.
    loadItems();

    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The search panel and the drawer listener added with the view go with it.
    if (drawerLayout != null) {
      drawerLayout.removeDrawerListener(this);
      // ConsultationActivity empties its panel itself when it changes tab.
      if (searchView.getParent() != null) {
        ((ViewGroup) searchView.getParent()).removeView(searchView);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (pickedFile != null) {
      if (pickedFile.file.exists()) {
        pickedFile.file.delete();
      }
      pickedFile = null;
    }
  }

  @Override
  public void onSwipeOpened() {

  }

  public void onSwipeClosed() {

  }

  @Override
  public void onItemClicked(Health health, int position) {
    healthPosition = position;
    Intent i = new Intent(getContext(), PatientHealthAddOrEditActivity.class);
    i.putExtra("EXTRA_CONSULTATION_MODE", consultationMode);
    i.putExtra("EXTRA_HEALTH", health);
    i.putExtra("EXTRA_EVENT_ID", eventId);
    if (fileUri != null) {
      if (showFileLimitDialogIfReached()) {
        return;
      }
      i.putExtra("EXTRA_HEALTH_FILE_URI", fileUri);
      fileUri = null;
    }
    startActivityForResult(i, REQUEST_EDIT_HEALTH);
  }

  @Override
  public void onPhotoClicked(Health health, int position) {
    healthPosition = position;
    if (showFileLimitDialogIfReached()) {
      return;
    }
    // A record already holding three files gets error_400_65 instead of the picker.
    if (health.getCountHealthFile() == 3) {
      ((AbsActivity) getActivity()).showError(ErrorCode.error_400_65);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On the first attempt a true result from requestPermissionIfNeeded ends this tap; the
        // picker then opens from onRequestPermissionsResult if permission is granted.
        if (!cameraPermissionAsked) {
          if (requestPermissionIfNeeded(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA)) {
            ((AbsActivity) getActivity()).beginBlockingOperation();
            return;
          }
        } else {
          // After an earlier denial the fragment asks again when the system still allows a
          // rationale. Otherwise it shows a dialog whose positive button opens the app's settings
          // page through onDialogPositiveClick.
          if (requestPermissionIfNeeded(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
              ((AbsActivity) getActivity()).beginBlockingOperation();
              requestPermissionIfNeeded(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA);
            } else {
              AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme, true,
                  getString(R.string.alert_title_camera_permission),
                  getString(R.string.alert_msg_camera_permission),
                  null,
                  getString(R.string.alert_no_camera_permission),
                  getString(R.string.alert_yes_camera_permission));
              dialog.setTargetFragment(this, 0);
              dialog.show(getFragmentManager(), TAG_DIALOG_CAMERA_PERMISSION);
            }
            return;
          }
        }
      }
      launchFilePicker();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (eventId == 0) {
      inflater.inflate(R.menu.menu_patient_health, menu);
      super.onCreateOptionsMenu(menu, inflater);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_action_search) {
      if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
        drawerLayout.closeDrawer(Gravity.RIGHT);
      } else {
        drawerLayout.openDrawer(Gravity.RIGHT);
      }
    } else {
      super.onOptionsItemSelected(item);
    }
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_CODE_CAMERA:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchFilePicker();
        } else {
          cameraPermissionAsked = true;
        }
    }
  }

  /**
   * Allows dates back to 120 years before today and starts on CountryCodes.getMaxDate(). The
   * chosen date only updates the filter; the list reloads when OK is pressed.
   */
  private void showDatePicker() {
    Calendar minDate = Calendar.getInstance();
    minDate.add(Calendar.YEAR, -120);
    SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder();
    builder.context(getActivity());
    builder.dialogTheme(R.style.DatePicker);
    builder.spinnerTheme(R.style.DatePickerSpinnerStyle);
    builder.callback(this);
    builder.defaultDate(CountryCodes.getMaxDate().get(Calendar.YEAR), CountryCodes.getMaxDate().get(Calendar.MONTH), CountryCodes.getMaxDate().get(Calendar.DAY_OF_MONTH));
    builder.minDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
    builder.showDaySpinner(true);
    builder.showTitle(true);
    builder.build().show();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (fileUri != null) {
      loadItems();
    }
    if (!consultationMode) {
      updateSubscriptionInfo();
    }
  }

  /**
   * Shows the loading indicator before the picker opens; every file-pick branch of
   * onActivityResult hides it again.
   */
  private void launchFilePicker() {
    ((AbsActivity) getActivity()).showLoading();
    startActivityForResult(filePicker.getPickerIntent(), REQUEST_FILE_CLICKED);
    ((AbsActivity) getActivity()).beginBlockingOperation();
  }

  /**
   * Builds a new adapter with a hidden placeholder of id 0 in front, so the event filter goes back
   * to no selection. Events come from EmergencyManager in consultation mode and from
   * EventSyncManager otherwise.
   */
  private void loadEventSpinner() {
    List<Event> events = new ArrayList<>();
    events.add(new Event(0, 0, getString(R.string.spinner_event), "", 0));
    events.addAll(consultationMode ? EmergencyManager.getInstance().getEvents() : EventSyncManager.getInstance().getEvents());

    eventAdapter = new HiddenFirstItemArrayAdapter<>(getContext(), R.layout.spinner_item, events);
    eventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    eventSpinner.setAdapter(eventAdapter);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_EDIT_HEALTH) {
      if (resultCode == Activity.RESULT_OK) {
        Health health = data.getParcelableExtra("EXTRA_HEALTH");
        boolean isHealthEdit = data.getBooleanExtra("EXTRA_HEALTH_EDIT", false);
        boolean isHealthDelete = data.getBooleanExtra("EXTRA_HEALTH_DELETE", false);
        // The editor reported a deletion, so the row remembered in healthPosition is dropped.
        if (isHealthDelete) {
          healthAdapter.removeItem(healthPosition);
          healthAdapter.notifyDataSetChanged();
          healthPosition = -1;
          if (!consultationMode) {
            updateSubscriptionInfo();
          }
        } else if (!isHealthEdit) {
          List<Health> healths = new ArrayList<>();
          healths.add(health);
          for (HealthItem item : healthAdapter.getCurrentItems()) {
            healths.add(item.getHealth());
          }
          Collections.sort(healths, new Comparator<Health>() {
            @Override
            public int compare(Health first, Health second) {
              return Long.compare(second.getTimestamp(), first.getTimestamp());
            }
          });
          int position = 0;
          for (int i = 0; i < healths.size(); i++) {
            if (healths.get(i).toString().equals(health.toString())) {
              position = i;
            }
          }
          healthAdapter.addItem(position, new HealthItem(health, consultationMode, this));
          healthAdapter.notifyDataSetChanged();
          if (!consultationMode) {
            updateSubscriptionInfo();
          }
          // The first row after an empty list rebuilds the options menu.
          if (healthAdapter.getItemCount() == 1) {
            getActivity().invalidateOptionsMenu();
          }
        } else {
          healthAdapter.notifyItemChanged(healthPosition, health);
          if (!consultationMode) {
            updateSubscriptionInfo();
          }
        }

        // The editor may have changed events, so the event filter list is rebuilt.
        loadEventSpinner();
      }
    } else if (requestCode == REQUEST_CHOOSE_EVENT_LINK) {
      if (resultCode == Activity.RESULT_OK) {
        Event event = data.getParcelableExtra("EXTRA_EVENT");
        if (event != null) {
          // The chosen event's id is written into the remembered record and saved; onSaved then
          // refreshes that row.
          Health health = healthAdapter.getItem(healthPosition).getHealth();
          health.setEventId(event.getId());
          ((AbsActivity) getActivity()).showLoading();
          HealthSyncManager.getInstance().updateHealth(health, null, this);
        }
      }
    } else if (requestCode == REQUEST_FILE_CLICKED) {
      ((AbsActivity) getActivity()).hideLoading();
      if (resultCode == Activity.RESULT_OK) {
        try {
          // The picked file is read into memory. A read failure leaves bytes null and shows
          // error_1010 without touching the record.
          pickedFile = filePicker.getPickedFile(data);

          byte[] bytes = null;
          try {
            bytes = filePicker.readBytes();
          } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, "onActivityResult", ex);
          }

          if (bytes == null) {
            ((AbsActivity) getActivity()).showError(ErrorCode.error_1010);
            return;
          }

          // The record's file count is raised and its row redrawn before the upload result
          // arrives.
          Health health = healthAdapter.getItem(healthPosition).getHealth();
          health.setCountHealthFile(health.getCountHealthFile() + 1);
          healthAdapter.notifyItemChanged(healthPosition, health);

          // Wraps the bytes in a single not-yet-uploaded image inside one HealthFile tied to the
          // record's id, and sends them with the record; the outcome arrives through onSaved,
          // onUnchanged or onSaveError.
          final HealthImg healthImg = new HealthImg(0, bytes, 0, 0, pickedFile.name, 0, HealthImg.eUploadState.NOT_UPLOADED.ordinal());
          final HealthFile healthFile = new HealthFile(0, "", new ArrayList<HealthImg>() {{
            add(healthImg);
          }}, health.getId());

          ((AbsActivity) getActivity()).showLoading();
          HealthSyncManager.getInstance().updateHealth(health, new HealthFile[]{healthFile}, this);
        } catch (IOException e) {
          Log.e(TAG, "onActivityResult-FilePicker-IOException", e);
          ((AbsActivity) getActivity()).hideLoading();
          ((AbsActivity) getActivity()).showError(ErrorCode.error_1010);
        } catch (FilePicker.FilePickerPermissionException e) {
          Log.e(TAG, "onActivityResult-FilePicker-IOException", e);
          ((AbsActivity) getActivity()).hideLoading();
          ((AbsActivity) getActivity()).showError(ErrorCode.error_400_29);
        } catch (FilePicker.FilePickerCancelException e) {
          Log.e(TAG, "onActivityResult-FilePicker-IOException", e);
          ((AbsActivity) getActivity()).hideLoading();
          ((AbsActivity) getActivity()).showFormattedError(ErrorCode.error_1014, 1);
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        ((AbsActivity) getActivity()).hideLoading();
      } else {
        ((AbsActivity) getActivity()).hideLoading();
        ((AbsActivity) getActivity()).showError(ErrorCode.error_1010);
      }
    }
  }

  @Override
  protected void loadItems() {
    if (consultationMode || UserSessionManager.getInstance().getCurrentUser() != null) {
      HealthType healthType = null;
      if (typeSpinner.getSelectedItemPosition() != 0) {
        healthType = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());
      }

      eVisibility visibility = null;
      if (publicButton.isSelected()) {
        visibility = eVisibility.PUBLIC;
      } else if (emergencyButton.isSelected()) {
        visibility = eVisibility.EMERGENCY;
      } else if (privateButton.isSelected()) {
        visibility = eVisibility.PRIVATE;
      }

      Event event = null;
      if (eventId == 0) {
        if (eventSpinner.getSelectedItemPosition() != 0) {
          event = eventAdapter.getItem(eventSpinner.getSelectedItemPosition());
        }
      } else {
        event = EventSyncManager.getInstance().getEvent(eventId);
      }

      boolean applyFilters = selectedDate != null || healthType != null || visibility != null || event != null;

      List<Health> healths;
      if (consultationMode) {
        healths = EmergencyManager.getInstance().getHealths(selectedDate, healthType, visibility, event);
      } else {
        healths = HealthSyncManager.getInstance().findHealths(selectedDate, healthType, visibility, event);
      }

      List<HealthItem> items = new ArrayList<>();

      for (Health health : healths) {
        // Rows in event mode are built with true for the same flag that consultation rows receive.
        items.add(eventId == 0 ? new HealthItem(health, consultationMode, this) : new HealthItem(health, true, this));
      }

      healthAdapter = new HealthAdapter(items, null);
      healthAdapter.setExpanded(true);
      recyclerView.setAdapter(healthAdapter);

      if (!consultationMode) {
        updateSubscriptionInfo();
      }

      // The empty message appears only when at least one filter is active and nothing matched.
      if (healthAdapter.getItemCount() == 0 && applyFilters) {
        emptyText.setVisibility(View.VISIBLE);
      } else {
        emptyText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Uses the user's first subscription, or the current reference subscription when the user has
   * none, and recounts the files. A file limit of 0 counts as unlimited and hides the counter and
   * the progress bar. Otherwise the counter is capped at the limit; for example, 12 files with a
   * limit of 10 shows "10/10".
   */
  private void updateSubscriptionInfo() {
    if (UserSessionManager.getInstance().getCurrentUser() == null) {
      return;
    }
    ArrayList<Pair<PatientSubscription, Subscription>> subscriptions = UserSessionManager.getInstance().getSubscriptions();
    if (subscriptions.size() == 0) {
      subscription = ReferenceDataManager.getInstance().getCurrentSubscription();
    } else {
      subscription = subscriptions.get(0).second;
    }
    fileCount = HealthFileSyncManager.getInstance().countHealthFiles();
    if (subscription.getFiles() == 0) {
      subscriptionText.setText(getString(R.string.subscription_health_unlimited,
          getString(R.string.subscription_unlimited),
          fileCount));
      fileCountText.setVisibility(View.GONE);
      subscriptionProgress.setVisibility(View.GONE);
    } else {
      subscriptionText.setText(getString(R.string.subscription_health,
          subscription.getLabel(),
          subscription.getFiles()));
      fileCountText.setVisibility(View.VISIBLE);
      fileCountText.setText(Math.min(fileCount, subscription.getFiles()) + "/" + subscription.getFiles());
      subscriptionProgress.setVisibility(View.VISIBLE);
      subscriptionProgress.setProgress(fileCount);
      subscriptionProgress.setMax(subscription.getFiles());
    }
  }

  /**
   * Uses the same subscription choice as updateSubscriptionInfo, with the cached fileCount. With a
   * limit of 10 and 10 files, 10 + 1 > 10, so the dialog appears and true is returned; a limit of
   * 0 never blocks.
   */
  private boolean showFileLimitDialogIfReached() {
    ArrayList<Pair<PatientSubscription, Subscription>> subscriptions = UserSessionManager.getInstance().getSubscriptions();
    Subscription subscription;
    if (subscriptions.size() == 0) {
      subscription = ReferenceDataManager.getInstance().getCurrentSubscription();
    } else {
      subscription = subscriptions.get(0).second;
    }
    if (subscription.getFiles() != 0 && fileCount + 1 > subscription.getFiles()) {
      AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme, false,
          getString(R.string.alert_title_health_file_max_reached),
          getString(R.string.alert_msg_health_file_max_reached),
          null,
          getString(android.R.string.cancel),
          getString(R.string.alert_btn_subscribe_legal));
      dialog.setTargetFragment(this, 0); // its subscribe button comes back to onDialogPositiveClick
      dialog.show(getFragmentManager(), "TAG_MAX_FILE_REACHED_WITH_SUBSCRIPTION_DIALOG_FRAGMENT");
      return true;
    }
    return false;
  }

  // HealthSyncManager callbacks
  @Override
  public void onSaved(Health health) {
    ((AbsActivity) getActivity()).hideLoading();
    healthAdapter.notifyItemChanged(healthPosition, health);
    if (!consultationMode) {
      updateSubscriptionInfo();
    }
  }

  @Override
  public void onUnchanged() {
    ((AbsActivity) getActivity()).hideLoading();
  }

  @Override
  public void onSaveError(ErrorCode error) {
    ((AbsActivity) getActivity()).hideLoading();
    ((AbsActivity) getActivity()).showError(error);
  }

  // HealthItem.HealthListener
  @Override
  public void onHealthDeleted(Health health, int position) {
    deletePosition = position;

    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.style.DialogTheme, true,
        getString(R.string.alert_title_delete_health),
        getString(R.string.alert_msg_delete_health),
        null,
        getString(R.string.no),
        getString(R.string.yes));
    dialog.setTargetFragment(this, 0); // the answer comes back to onDialogPositiveClick
    dialog.show(getFragmentManager(), TAG_DIALOG_DELETE_HEALTH);
  }

  @Override
  public void onDeleted() {
    ((AbsActivity) getActivity()).hideLoading();
    healthAdapter.removeItem(deletePosition);
    healthAdapter.notifyDataSetChanged();
    deletePosition = -1;
    if (healthAdapter.getItemCount() == 0) {
      getActivity().invalidateOptionsMenu();
    }
    if (!consultationMode) {
      updateSubscriptionInfo();
    }
  }

  @Override
  public void onDeleteError(ErrorCode error) {
    ((AbsActivity) getActivity()).hideLoading();
    ((AbsActivity) getActivity()).showError(error);
  }

  // HealthItem.HealthListener
  @Override
  public void onEventClicked(Health health, int position) {
    healthPosition = position;
    Intent i = new Intent(getContext(), PatientEventLinkActivity.class);
    i.putExtra("EXTRA_CONSULTATION_MODE", consultationMode);
    startActivityForResult(i, REQUEST_CHOOSE_EVENT_LINK);
  }

  @Override
  public void onDialogDismissed(AlertDialogFragment dialog) {

  }

  @Override
  public void onDialogPositiveClick(AlertDialogFragment dialog) {
    // Dialog tags decide the action: deletion confirmation, the file-limit dialog's subscribe
    // button or the camera dialog's settings button.
    if (dialog.getTag().equals(TAG_DIALOG_DELETE_HEALTH)) {
      ((AbsActivity) getActivity()).showLoading();
      HealthSyncManager.getInstance().deleteHealth(healthAdapter.getItem(deletePosition).getHealth(), this);
    } else if (dialog.getTag().equals("TAG_MAX_FILE_REACHED_WITH_SUBSCRIPTION_DIALOG_FRAGMENT")) {
      Intent i = new Intent(getContext(), ProfilePatientActivity.class);
      i.putExtra("EXTRA_E_PROFILE_PATIENT_MENU", ProfileMenuItem.SUBSCRIPTION.ordinal());
      startActivity(i);
    } else if (dialog.getTag().equals(TAG_DIALOG_CAMERA_PERMISSION)) {
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", getContext().getPackageName(), null)));
    }
  }

  @Override
  public void onDialogNegativeClick(AlertDialogFragment dialog) {

  }

  // date picker callback
  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    if (selectedDate == null) {
      selectedDate = Calendar.getInstance();
    }
    selectedDate.clear();
    selectedDate.set(year, monthOfYear, dayOfMonth);
    dateLayout.getEditText().setText(DateFormatter.formatDate(selectedDate.getTimeInMillis() / 1000));
  }

  // DrawerListener
  @Override
  public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

  }

  @Override
  public void onDrawerOpened(@NonNull View drawerView) {
    if (consultationMode) {
      if (visibility != null) {
        consultationActivity.setTitle("");
        consultationActivity.showToolbarTitle(R.string.title_health_search);
      }
    } else {
      homeActivity.showToolbarTitle(R.string.title_health_search);
    }
  }

  @Override
  public void onDrawerClosed(@NonNull View drawerView) {
    if (consultationMode) {
      if (visibility != null) {
        Patient patient = EmergencyManager.getInstance().getPatient(visibility);
        consultationActivity.setTitle(patient.getFirstName() + " " + patient.getLastName());
        consultationActivity.refreshToolbar();
      }
    } else {
      homeActivity.showToolbarTitle(R.string.home_patient_bottom_nav_health);
    }
  }

  @Override
  public void onDrawerStateChanged(int newState) {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fab:
        // Like onItemClicked but without a record, so the editor creates a new one, carrying any
        // waiting shared file after the limit check.
        Intent i = new Intent(getContext(), PatientHealthAddOrEditActivity.class);
        i.putExtra("EXTRA_CONSULTATION_MODE", false);
        if (fileUri != null) {
          if (showFileLimitDialogIfReached()) {
            return;
          }
          i.putExtra("EXTRA_HEALTH_FILE_URI", fileUri);
          fileUri = null;
        }
        startActivityForResult(i, REQUEST_EDIT_HEALTH);
        break;
      case R.id.btnSubscription:
        Intent intent = new Intent(getContext(), ProfilePatientActivity.class);
        intent.putExtra("EXTRA_E_PROFILE_PATIENT_MENU", ProfileMenuItem.SUBSCRIPTION.ordinal());
        startActivity(intent);
        break;
      case R.id.btnVisibilityPublic:
        publicButton.setSelected(true);
        emergencyButton.setSelected(false);
        privateButton.setSelected(false);
        break;
      case R.id.btnVisibilityEmergency:
        publicButton.setSelected(false);
        emergencyButton.setSelected(true);
        privateButton.setSelected(false);
        break;
      case R.id.btnVisibilityPrivate:
        publicButton.setSelected(false);
        emergencyButton.setSelected(false);
        privateButton.setSelected(true);
        break;
      case R.id.btnErase:
        dateLayout.getEditText().setText("");
        selectedDate = null;
        typeSpinner.setSelection(0);
        publicButton.setSelected(false);
        emergencyButton.setSelected(false);
        privateButton.setSelected(false);
        eventSpinner.setSelection(0);
        break;
      case R.id.btnOk:
        drawerLayout.closeDrawer(Gravity.RIGHT);
        loadItems();
        break;
    }
  }
}
