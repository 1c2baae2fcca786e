/*
 * Runs the health record form: onCreate reads the intent and fills the type and event spinners
 * after a hidden placeholder. In edit mode it also copies the record and its stored files, each
 * with its images, into the form. Files are kept in two lists: healthFiles for those already
 * stored and newFiles for those picked here, and showFiles rebuilds the rows and the image list
 * from both after each change. The fab validates and sends a create or update carrying newFiles,
 * while the delete dialog removes the record. Each HealthSyncManager answer except an unchanged
 * update or an error goes through finishWith, which returns the record to the caller.
 */
package fr.lanrero.lanrero.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.ImagePagerAdapter;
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
import fr.lanrero.lanrero.models.ImageFile;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.CountryCodes.eVisibility;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.FilePicker;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Creates, edits or deletes a health record (date, type, description, visibility, event and up to
 * 3 files) for PatientHealthFragment, which passes EXTRA_CONSULTATION_MODE, EXTRA_HEALTH,
 * EXTRA_EVENT_ID and EXTRA_HEALTH_FILE_URI and gets back EXTRA_HEALTH with EXTRA_HEALTH_EDIT or
 * EXTRA_HEALTH_DELETE. Read-only in consultation mode. A file's images open full screen in the
 * image pager laid over the form; back closes it.
 */
public class PatientHealthAddOrEditActivity extends AbsActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
    HealthSyncManager.HealthCallback, HealthSyncManager.SaveCallback, HealthSyncManager.DeleteCallback {
  /**
   * Request code of the file chooser; onActivityResult handles no other code.
   */
  private static final int REQUEST_FILE_CLICKED = 101;
  /**
   * Checked in onRequestPermissionsResult to launch the picker again once the camera is granted.
   */
  private static final int PERMISSIONS_REQUEST_CODE_CAMERA = 200;
  /**
   * Counts stored and picked files together; reaching it disables the add button.
   */
  private static final int MAX_FILES = 3;
  /**
   * Tag of the delete confirmation, compared in onDialogPositiveClick to route the yes.
   */
  private static final String TAG_DIALOG_DELETE_HEALTH = "TAG_DIALOG_DELETE_HEALTH";

  private ScrollView scrollView;
  private EditText fakeEditText;
  private TextInputLayout dateLayout;
  private TextInputLayout descLayout;
  private Spinner typeSpinner;
  private Spinner eventSpinner;
  private HiddenFirstItemArrayAdapter<HealthType> typeAdapter;
  private HiddenFirstItemArrayAdapter<Event> eventAdapter;
  private View publicButton;
  private View emergencyButton;
  private View privateButton;
  private LinearLayout filesLayout;
  private View addFileButton;
  /**
   * Full-screen image pager laid over the form; its visibility also decides what back does.
   */
  private ViewPager viewPager;
  private ProfileFormValidator formValidator;
  private FilePicker filePicker;
  /**
   * Record date: set from the record's seconds in edit mode, and null in create mode until the
   * first pick.
   */
  private Calendar calendar;

  private boolean consultationMode;
  /**
   * Null means create mode.
   */
  private Health editedHealth;
  /**
   * The record's stored files, and the files picked here that the save sends.
   */
  private List<HealthFile> healthFiles = new ArrayList<>();
  private List<HealthFile> newFiles = new ArrayList<>();
  /**
   * Images of stored files in row order; showFiles rebuilds it and each new pager adapter gets a
   * copy.
   */
  private final List<ImageFile> images = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_patient_health_add_or_edit);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    consultationMode = getIntent().getBooleanExtra("EXTRA_CONSULTATION_MODE", false);
    editedHealth = getIntent().getParcelableExtra("EXTRA_HEALTH");
    // Create mode always uses the add title, even in consultation mode; an existing record gets
    // the see or edit title.
    setTitle(editedHealth == null ? R.string.title_add_health : consultationMode ? R.string.title_see_health : R.string.title_edit_health);

    scrollView = findViewById(R.id.scroll);
    fakeEditText = findViewById(R.id.editFake);
    dateLayout = findViewById(R.id.tilDate);
    descLayout = findViewById(R.id.tilDesc);
    typeSpinner = findViewById(R.id.spinnerType);
    eventSpinner = findViewById(R.id.spinnerEvent);
    publicButton = findViewById(R.id.btnVisibilityPublic);
    emergencyButton = findViewById(R.id.btnVisibilityEmergency);
    privateButton = findViewById(R.id.btnVisibilityPrivate);
    filesLayout = findViewById(R.id.linearFiles);
    addFileButton = findViewById(R.id.btnAddFile);
    viewPager = findViewById(R.id.viewPager);
    FloatingActionButton fab = findViewById(R.id.fab);
    View deleteButton = findViewById(R.id.btnDeleteHealth);
    // One listener serves all six views; onClick switches on their ids.
    for (View v : new View[]{fab, deleteButton, addFileButton, publicButton, emergencyButton, privateButton}) {
      v.setOnClickListener(this);
    }

    // The first entries are placeholders with id 0 that the adapters hide: no type, no event.
    List<HealthType> healthTypes = new ArrayList<>();
    // The placeholder's id 0 also lets the lookup loops below start at position 1.
    healthTypes.add(new HealthType(0, getString(R.string.medical_data_type), getString(R.string.medical_data_type)));
    healthTypes.addAll(ReferenceDataManager.getInstance().getHealthTypes());
    typeAdapter = new HiddenFirstItemArrayAdapter<>(this, R.layout.spinner_item, healthTypes);
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(typeAdapter);

    List<Event> events = new ArrayList<>();
    events.add(new Event(0, 0, getString(R.string.spinner_event), "", 0));
    // Events come from EmergencyManager for a consulted record, and otherwise from the user's own
    // synced events.
    events.addAll(consultationMode ? EmergencyManager.getInstance().getEvents() : EventSyncManager.getInstance().getEvents());
    eventAdapter = new HiddenFirstItemArrayAdapter<>(this, R.layout.spinner_item, events);
    eventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    eventSpinner.setAdapter(eventAdapter);

    ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields(fakeEditText, getSupportFragmentManager());
    Calendar minDate = Calendar.getInstance();
    minDate.add(Calendar.YEAR, -120);
    // The picker spans from 120 years back to the CountryCodes max date, and picks reach
    // onDateSet.
    formFields.setDateField2(dateLayout, CountryCodes.getMaxDate(), minDate, this);
    formFields.setHealthTypeSpinner((TextInputLayout) findViewById(R.id.tilType), typeSpinner, typeAdapter);
    formFields.setExtraLayout3(descLayout);
    formValidator = new ProfileFormValidator(this, formFields);

    FilePicker.FilePickerConfig config = new FilePicker.FilePickerConfig(this, "");
    config.setSizeLimits(70, 1500);
    config.setCropEnabled(1500, false);
    config.setRequestCode(1500);
    filePicker = new FilePicker(config);

    // Event to preselect: from the intent in create mode, replaced by the record's own event in
    // edit mode; 0 leaves the placeholder shown.
    long eventId = getIntent().getLongExtra("EXTRA_EVENT_ID", 0);
    if (editedHealth == null) {
      // A new record starts private and has no delete button.
      selectVisibility(eVisibility.PRIVATE);
      deleteButton.setVisibility(View.GONE);
    } else {
      calendar = Calendar.getInstance();
      // The record stores seconds; the 1000L factor makes the product a long, so 1500000000 s
      // becomes 1500000000000 ms without int overflow.
      calendar.setTimeInMillis(1000L * editedHealth.getTimestamp());
      dateLayout.getEditText().setText(DateFormatter.formatDate(editedHealth.getTimestamp()));
      // The loop does not stop at a match; with unique ids only one position matches, and no match
      // leaves the placeholder shown.
      for (int i = 1; i < typeAdapter.getCount(); i++) {
        if (typeAdapter.getItem(i).getId() == editedHealth.getTypeId()) {
          typeSpinner.setSelection(i);
        }
      }
      descLayout.getEditText().setText(editedHealth.getDesc());
      selectVisibility(ReferenceDataManager.getInstance().getVisibilityById(editedHealth.getVisibilityId()));
      eventId = editedHealth.getEventId();
      // Each file's images are attached here so that showFiles can list them for the viewer.
      for (HealthFile healthFile : consultationMode ? EmergencyManager.getInstance().getHealthFiles(editedHealth) : HealthFileSyncManager.getInstance().getHealthFiles(editedHealth)) {
        healthFile.setListHealthImg(consultationMode ? EmergencyManager.getInstance().getHealthImgs(healthFile) : HealthFileSyncManager.getInstance().getHealthImgs(healthFile));
        healthFiles.add(healthFile);
      }
    }
    // The same lookup for the event, run in both modes.
    for (int i = 1; i < eventAdapter.getCount(); i++) {
      if (eventAdapter.getItem(i).getId() == eventId) {
        eventSpinner.setSelection(i);
      }
    }

    // A file shared from another app is picked as the chooser would have answered.
    Uri sharedUri = getIntent().getParcelableExtra("EXTRA_HEALTH_FILE_URI");
    if (sharedUri != null) {
      // The URI is wrapped in an Intent so that addPickedFile reads it like chooser output.
      addPickedFile(new Intent().setData(sharedUri));
    }

    // Consultation mode hides every action and disables the inputs; showFiles hides the rows'
    // delete buttons.
    if (consultationMode) {
      for (View v : new View[]{fab, deleteButton, addFileButton}) {
        v.setVisibility(View.GONE);
      }
      for (View v : new View[]{dateLayout.getEditText(), descLayout.getEditText(), typeSpinner, eventSpinner, publicButton, emergencyButton, privateButton}) {
        v.setEnabled(false);
      }
    }
    // Called last, so the rows reflect the stored files, any shared file and the consultation
    // flag.
    showFiles();
  }

  @Override
  public void loadItems() {
  }

  @Override
  public void onBackPressed() {
    // Back closes the image pager first, and only then leaves the form; edits not sent with the
    // fab are dropped.
    if (viewPager.getVisibility() == View.VISIBLE) {
      viewPager.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }

  private void selectVisibility(eVisibility visibility) {
    // Exactly one button ends up selected; onClick reads them back in the order public, emergency,
    // private.
    publicButton.setSelected(visibility == eVisibility.PUBLIC);
    emergencyButton.setSelected(visibility == eVisibility.EMERGENCY);
    privateButton.setSelected(visibility == eVisibility.PRIVATE);
  }

  /**
   * One row per file, stored ones first; a stored file's name opens its images in the viewer.
   */
  private void showFiles() {
    filesLayout.removeAllViews();
    images.clear();
    // Stored files come first, then picked ones, so position i below healthFiles.size() is a
    // stored file.
    List<HealthFile> all = new ArrayList<>(healthFiles);
    all.addAll(newFiles);
    for (int i = 0; i < all.size(); i++) {
      final HealthFile healthFile = all.get(i);
      View row = getLayoutInflater().inflate(R.layout.item_health_file, filesLayout, false);
      // A file not uploaded yet has no name: its image's (the picked file's) is shown.
      String name = healthFile.getName();
      if (name.isEmpty() && !healthFile.getListHealthImg().isEmpty()) {
        name = healthFile.getListHealthImg().get(0).getName();
      }
      ((TextView) row.findViewById(R.id.txtFileName)).setText(name);
      // Only stored files are linked to the viewer and add images to the list.
      if (i < healthFiles.size()) {
        // Index in images of this file's first image; for example, a first file with 2 images and
        // a second with 1 give positions 0 and 2.
        final int position = images.size();
        for (HealthImg healthImg : healthFile.getListHealthImg()) {
          images.add(new ImageFile(healthImg.getName(), ImageFile.eType.HEALTH));
        }
        row.findViewById(R.id.txtFileName).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showImages(position);
          }
        });
      }
      row.findViewById(R.id.btnDeleteFile).setVisibility(consultationMode ? View.GONE : View.VISIBLE);
      row.findViewById(R.id.btnDeleteFile).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          deleteFile(healthFile);
        }
      });
      filesLayout.addView(row);
    }
    // With MAX_FILES at 3, two files keep the button enabled and a third disables it.
    addFileButton.setEnabled(all.size() < MAX_FILES);
  }

  private void showImages(int position) {
    // The adapter gets a copy, so clearing images in a later showFiles leaves an open pager
    // unchanged.
    viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), new ArrayList<>(images), consultationMode));
    viewPager.setCurrentItem(position);
    viewPager.setVisibility(View.VISIBLE);
  }

  /**
   * A picked file is only dropped from the list; a stored one is deleted on the server first.
   */
  private void deleteFile(final HealthFile healthFile) {
    // Files are told apart by identity: unsent ones all have an empty name, which equals() compares.
    for (int i = 0; i < newFiles.size(); i++) {
      if (newFiles.get(i) == healthFile) {
        newFiles.remove(i);
        showFiles();
        return;
      }
    }
    // Reaching here means a stored file: the server delete runs before the local list changes.
    showLoading();
    HealthFileSyncManager.getInstance().deleteHealthFile(healthFile, new HealthFileSyncManager.HealthFileCallback() {
      @Override
      public void onSuccess() {
        hideLoading();
        for (int i = 0; i < healthFiles.size(); i++) {
          // Compared by identity, for the same reason as with newFiles.
          if (healthFiles.get(i) == healthFile) {
            healthFiles.remove(i);
          }
        }
        showFiles();
        // The list row changes even if the form is left without saving.
        editedHealth.setCountHealthFile(healthFiles.size());
        // The result is set without finishing, so a later back still reports the new file count; a
        // later save or delete replaces it.
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_HEALTH", editedHealth).putExtra("EXTRA_HEALTH_EDIT", true));
      }

      @Override
      public void onError(ErrorCode error) {
        hideLoading();
        showError(error);
      }
    });
  }

  private void launchFilePicker() {
    // A true return means the permission is being requested, and onRequestPermissionsResult calls
    // this method again once it is granted.
    if (requestPermissionIfNeeded(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA)) {
      return;
    }
    startActivityForResult(filePicker.getPickerIntent(), REQUEST_FILE_CLICKED);
    beginBlockingOperation();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERMISSIONS_REQUEST_CODE_CAMERA) {
      // An empty result array, as after an interrupted request, counts as refused.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchFilePicker();
      } else {
        showError(ErrorCode.error_1012);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled chooser or any other request code adds nothing.
    if (requestCode == REQUEST_FILE_CLICKED && resultCode == RESULT_OK) {
      addPickedFile(data);
    }
  }

  /**
   * The picked file becomes a new file of one NOT_UPLOADED image, sent with the next save.
   */
  private void addPickedFile(Intent data) {
    try {
      FilePicker.PickedFile pickedFile = filePicker.getPickedFile(data);
      // The bytes are read into memory before the picked file is deleted, and travel that way
      // until the save sends them.
      byte[] bytes = filePicker.readBytes();
      pickedFile.file.delete();
      // Id 0 and NOT_UPLOADED mark an image that is not yet on the server.
      final HealthImg healthImg = new HealthImg(0, bytes, 0, 0, pickedFile.name, 0, HealthImg.eUploadState.NOT_UPLOADED.ordinal());
      // The file's name stays empty until upload, and showFiles falls back to the image name; the
      // file's record id is the edited record's, or 0 in create mode.
      newFiles.add(new HealthFile(0, "", new ArrayList<HealthImg>() {{
        add(healthImg);
      }}, editedHealth == null ? 0 : editedHealth.getId()));
      showFiles();
    } catch (IOException e) {
      showError(ErrorCode.error_1010);
    } catch (FilePicker.FilePickerPermissionException e) {
      showError(ErrorCode.error_400_29);
    } catch (FilePicker.FilePickerCancelException e) {
      showFormattedError(ErrorCode.error_1014, 1);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fab:
        if (!formValidator.validate()) {
          AppUtils.scrollToView(scrollView, formValidator.getErrorLayout());
          return;
        }
        fakeEditText.requestFocus();
        AppUtils.hideKeyboard(this, fakeEditText);
        // Visibility is read back from the buttons; with none selected it would be private.
        eVisibility visibility = publicButton.isSelected() ? eVisibility.PUBLIC : emergencyButton.isSelected() ? eVisibility.EMERGENCY : eVisibility.PRIVATE;
        // Rebuilds the record from the form: id 0 in create mode, calendar in seconds, the
        // selected type, 0 for the event placeholder, and the current user as owner.
        Health health = new Health(editedHealth == null ? 0 : editedHealth.getId(), calendar.getTimeInMillis() / 1000,
            typeAdapter.getItem(typeSpinner.getSelectedItemPosition()).getId(),
            descLayout.getEditText().getText().toString().trim(),
            ReferenceDataManager.getInstance().getVisibilityId(visibility),
            eventSpinner.getSelectedItemPosition() == 0 ? 0 : eventAdapter.getItem(eventSpinner.getSelectedItemPosition()).getId(),
            UserSessionManager.getInstance().getCurrentUser().getId());
        // The count covers stored and picked files; for example, 1 stored plus 2 picked gives 3.
        health.setCountHealthFile(healthFiles.size() + newFiles.size());
        showLoading();
        // Create answers through onSuccess or onError, update through onSaved, onUnchanged or
        // onSaveError.
        if (editedHealth == null) {
          HealthSyncManager.getInstance().createHealth(health, newFiles.toArray(new HealthFile[0]), this);
        } else {
          HealthSyncManager.getInstance().updateHealth(health, newFiles.toArray(new HealthFile[0]), this);
        }
        break;
      case R.id.btnAddFile:
        launchFilePicker();
        break;
      case R.id.btnDeleteHealth:
        // The delete itself waits for the yes in onDialogPositiveClick.
        AlertDialogFragment.newInstance(R.style.DialogTheme, true,
            getString(R.string.alert_title_delete_health),
            getString(R.string.alert_msg_delete_health),
            null,
            getString(R.string.no),
            getString(R.string.yes))
            .show(getSupportFragmentManager(), TAG_DIALOG_DELETE_HEALTH);
        break;
      case R.id.btnVisibilityPublic:
        selectVisibility(eVisibility.PUBLIC);
        break;
      case R.id.btnVisibilityEmergency:
        selectVisibility(eVisibility.EMERGENCY);
        break;
      case R.id.btnVisibilityPrivate:
        selectVisibility(eVisibility.PRIVATE);
        break;
    }
  }

  @Override
  public void onDialogPositiveClick(AlertDialogFragment dialog) {
    if (TAG_DIALOG_DELETE_HEALTH.equals(dialog.getTag())) {
      showLoading();
      HealthSyncManager.getInstance().deleteHealth(editedHealth, this);
    } else {
      // Other dialogs are handed to the base class.
      super.onDialogPositiveClick(dialog);
    }
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // Null in create mode until the first pick.
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    // Midnight of the picked day, as the list's date filter compares.
    calendar.clear();
    calendar.set(year, monthOfYear, dayOfMonth);
    // Milliseconds are divided by 1000 because DateFormatter takes seconds.
    dateLayout.getEditText().setText(DateFormatter.formatDate(calendar.getTimeInMillis() / 1000));
    fakeEditText.requestFocus();
  }

  /**
   * A null flag means a create; otherwise EXTRA_HEALTH_EDIT or EXTRA_HEALTH_DELETE is set to true
   * beside the record.
   */
  private void finishWith(Health health, String flag) {
    hideLoading();
    Intent result = new Intent().putExtra("EXTRA_HEALTH", health);
    if (flag != null) {
      result.putExtra(flag, true);
    }
    setResult(RESULT_OK, result);
    finish();
  }

  // HealthSyncManager.HealthCallback (create)
  @Override
  public void onSuccess(Health health) {
    // The created record, as HealthSyncManager returns it, goes back with no flag.
    finishWith(health, null);
  }

  @Override
  public void onError(ErrorCode errorCode) {
    hideLoading();
    showError(errorCode);
  }

  // HealthSyncManager.SaveCallback (edit)
  @Override
  public void onSaved(Health health) {
    finishWith(health, "EXTRA_HEALTH_EDIT");
  }

  @Override
  public void onUnchanged() {
    // The update had nothing to change: the form closes without setting a result here, so any
    // result from a file delete stands.
    hideLoading();
    finish();
  }

  @Override
  public void onSaveError(ErrorCode errorCode) {
    // Save errors are handled like create errors, and the form stays open.
    onError(errorCode);
  }

  // HealthSyncManager.DeleteCallback (delete)
  @Override
  public void onDeleted() {
    // Returns the record as it was opened, because the delete answer carries no record.
    finishWith(editedHealth, "EXTRA_HEALTH_DELETE");
  }

  @Override
  public void onDeleteError(ErrorCode errorCode) {
    // Delete errors are handled like create errors, and the form stays open.
    onError(errorCode);
  }
}
