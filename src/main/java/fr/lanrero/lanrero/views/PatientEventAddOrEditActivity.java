/*
 * Lets a user create a new event or edit one passed in the launching intent, by collecting a date,
 * a title of up to 50 characters and a description of up to 250. onCreate wires the fields into a
 * ProfileFormValidator. When an event extra is present, it prefills the form and keeps that event
 * in editedEvent, while onDateSet stores a picked day in calendar. A FAB click validates the form,
 * builds an Event with its timestamp in seconds, and passes it to EventSyncManager as an add or an
 * update with this activity as callback. The callbacks hide the loading indicator and return the
 * resulting event to the caller, with a flag saying whether it was an edit.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.EventSyncManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.util.Calendar;

public class PatientEventAddOrEditActivity extends AbsActivity
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener, EventSyncManager.EventSaveCallback, EventSyncManager.EventAddCallback
{
    private static final String TAG = "PatientEventAddOrEditActivity";
    /**
     * Holds the chosen date; it is null until onDateSet runs or onCreate prefills it from an
     * edited event.
     */
    private Calendar calendar;
    /**
     * Takes focus away from the text fields before the keyboard is hidden, and is also handed to
     * the form validator.
     */
    private EditText fakeEditText;
    private ScrollView scrollView;
    private TextInputLayout dateLayout;
    private TextInputLayout titleLayout;
    private TextInputLayout descLayout;
    private ProfileFormValidator formValidator;
    /**
     * Event read from the EXTRA_EVENT intent extra; null means add mode, and that decides both the
     * screen title and whether saving adds or updates.
     */
    private Event editedEvent = null;

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fab:
                // On failure the scroll view moves to the layout the validator reports as
                // erroneous, and nothing is sent.
                if(!this.formValidator.validate()) {
                    AppUtils.scrollToView(this.scrollView, this.formValidator.getErrorLayout());
                    return;
                } else {
                    this.fakeEditText.requestFocus();
                    AppUtils.hideKeyboard(this, this.fakeEditText);
                    // Calendar milliseconds are divided by 1000 so the event timestamp is in
                    // seconds; for example 1,500,000,000,000 ms becomes 1,500,000,000.
                    long timestamp = this.calendar.getTimeInMillis() / 1000;
                    String title = this.titleLayout.getEditText().getText().toString().trim();
                    String desc = this.descLayout.getEditText().getText().toString().trim();
                    super.showLoading();
                    if (this.editedEvent == null) {
                        // New events carry id 0 and the current session user's id;
                        // EventSyncManager answers through onEventAdded or onError.
                        Event event = new Event(0L, timestamp, title, desc, UserSessionManager.getInstance().getCurrentUser().getId());
                        EventSyncManager.getInstance().addEvent(event, this);
                    } else {
                        // Keeps the edited event's id and copies its health-data count onto the
                        // new object, which is otherwise built fresh from the form.
                        Event event = new Event(this.editedEvent.getId(), timestamp, title, desc, UserSessionManager.getInstance().getCurrentUser().getId());
                        event.setCountHealth(this.editedEvent.getCountHealth());
                        EventSyncManager.getInstance().updateEvent(event, this);
                    }
                    return;
                }
            // Opens the health data linked to the edited event, passing its id; the button is only
            // made visible in edit mode when that count is above zero.
            case R.id.btnSeeDataLinked:
                Intent intent = new Intent(this, PatientEventSeeDataLinkedActivity.class);
                intent.putExtra("EXTRA_EVENT_ID", this.editedEvent.getId());
                startActivity(intent);
                return;
            default:
                return;
        }

    }

    @Override
    public void loadItems()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_event_add_or_edit);
        // Starts with the add title; onCreate switches it to the edit title further down when an
        // event extra is found.
        super.setTitle(R.string.title_add_event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.scrollView = findViewById(R.id.scroll);
        this.fakeEditText = findViewById(R.id.editFake);
        this.dateLayout = findViewById(R.id.tilDate);
        this.titleLayout = findViewById(R.id.tilTitle);
        this.titleLayout.setCounterEnabled(true);
        this.titleLayout.setCounterMaxLength(50);
        // The length filter blocks typing past 50 characters, while the counter only displays
        // progress against the same limit.
        this.titleLayout.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        this.descLayout = findViewById(R.id.tilDesc);
        this.descLayout.setCounterEnabled(true);
        this.descLayout.setCounterMaxLength(250);
        this.descLayout.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(250) });
        // The last field offers Done instead of Next.
        this.descLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Sets the description keyboard to capitalise sentences and to offer autocorrect and
        // completion.
        this.descLayout.getEditText().setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        Button seeDataLinkedButton = findViewById(R.id.btnSeeDataLinked);
        seeDataLinkedButton.setOnClickListener(this);
        // Hidden by default; shown only for an edited event whose health count is positive.
        seeDataLinkedButton.setVisibility(View.GONE);
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Keeps the form scrollable above the FAB once its size is known
        fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The bottom padding equals the FAB height; a FAB laid out from 900 to 1056 gives
                // 156 px, so the last field can scroll clear of it. The listener then removes
                // itself so this runs only once.
                PatientEventAddOrEditActivity.this.scrollView.setPadding(0, 0, 0, bottom - top);
                fab.removeOnLayoutChangeListener(this);
            }
        });
        ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields(this.fakeEditText, getSupportFragmentManager());
        // The earliest selectable date is 120 years before today; the latest comes from
        // CountryCodes.getMaxDate().
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -120);
        formFields.setDateField2(this.dateLayout, CountryCodes.getMaxDate(), minDate, this);
        formFields.setExtraLayout3(this.titleLayout);
        formFields.setExtraLayout4(this.descLayout);
        this.formValidator = new ProfileFormValidator(this, formFields);
        if (getIntent() != null) {
            this.editedEvent = getIntent().getParcelableExtra("EXTRA_EVENT");
        }
        if (this.editedEvent != null) {
            super.setTitle(R.string.title_edit_event);
            this.calendar = Calendar.getInstance();
            // Stored timestamps are in seconds, so they are multiplied by 1000L back to
            // milliseconds in long arithmetic.
            this.calendar.setTimeInMillis(1000L * this.editedEvent.getTimestamp());
            this.dateLayout.getEditText().setText(DateFormatter.formatDate(this.editedEvent.getTimestamp()));
            this.titleLayout.getEditText().setText(this.editedEvent.getTitle());
            this.descLayout.getEditText().setText(this.editedEvent.getDesc());
            if (this.editedEvent.getCountHealth() > 0) {
                seeDataLinkedButton.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
        }
        // clear() resets every field, including the time of day, so the stored moment is midnight
        // of the chosen day in the default time zone rather than the current clock time.
        this.calendar.clear();
        this.calendar.set(year, monthOfYear, dayOfMonth);
        this.dateLayout.getEditText().setText(DateFormatter.formatDate(this.calendar.getTimeInMillis() / 1000));
        this.fakeEditText.requestFocus();
    }

    @Override
    public void onEventAdded(Event event)
    {
        // Returns the created event with EXTRA_EVENT_EDIT false, so the caller can tell an
        // addition from an edit.
        super.hideLoading();
        Intent intent = new Intent();
        intent.putExtra("EXTRA_EVENT", event);
        intent.putExtra("EXTRA_EVENT_EDIT", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onEventSaved(Event event)
    {
        // Same result shape as onEventAdded, but with EXTRA_EVENT_EDIT true.
        super.hideLoading();
        Intent intent = new Intent();
        intent.putExtra("EXTRA_EVENT", event);
        intent.putExtra("EXTRA_EVENT_EDIT", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onError(ErrorCode error)
    {
        // The form stays open with its values, so the user can retry the save.
        super.hideLoading();
        super.showError(error);
    }

    @Override
    public void onSuccess()
    {
        // Finishes with RESULT_CANCELED and an intent without extras, so the caller receives no
        // event.
        super.hideLoading();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
