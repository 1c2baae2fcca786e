// Stand-in for com.tsongkha:spinner-date-picker 1.0.6, class
// com.tsongkha.spinnerdatepicker.DatePickerDialog (not served). Written from the app's use
// (OnDateSetListener.onDateSet) and SpinnerDatePickerDialogBuilder; views built in code.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A dialog around a DatePicker. The positive button calls back with the picked date (month
 * 0-based), which the picker keeps within [min, max]; the negative button just closes.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/** Receives the date the user set. */
	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker datePicker;
	private final OnDateSetListener callback;
	private final boolean showTitle;
	private final DateFormat titleFormat = DateFormat.getDateInstance(DateFormat.LONG);

	DatePickerDialog(Context context, int theme, int spinnerTheme, OnDateSetListener callback,
	                 Calendar defaultDate, Calendar minDate, Calendar maxDate,
	                 boolean showDaySpinner, boolean showTitle) {
		super(context, theme);
		this.callback = callback;
		this.showTitle = showTitle;

		Context pickerContext = spinnerTheme != 0 ? new ContextThemeWrapper(getContext(), spinnerTheme) : getContext();
		datePicker = new DatePicker(pickerContext);
		datePicker.setRange(minDate, maxDate);
		datePicker.setDayViewShown(showDaySpinner);
		datePicker.updateDate(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
				defaultDate.get(Calendar.DAY_OF_MONTH));
		datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				updateTitle();
			}
		});
		setView(datePicker);

		setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);
		updateTitle();
	}

	private void updateTitle() {
		if (!showTitle) {
			setTitle(null);
			return;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		setTitle(titleFormat.format(c.getTime()));
	}

	/** @return the picker shown by this dialog */
	public DatePicker getDatePicker() {
		return datePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && callback != null) {
			datePicker.clearFocus();
			callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
	}
}
