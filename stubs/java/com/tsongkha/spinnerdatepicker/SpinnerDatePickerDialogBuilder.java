// Stand-in for com.tsongkha:spinner-date-picker 1.0.6, class
// com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder (not served). Written from the
// app's calls (context, dialogTheme, spinnerTheme, callback, defaultDate, minDate, maxDate,
// showDaySpinner, showTitle, build).
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

import java.util.Calendar;

/**
 * Collects the settings of a DatePickerDialog. Dates take a 0-based month. Without settings the
 * dialog shows 1980-01-01 within [1900-01-01, 2100-01-01]; a default date outside [min, max] is
 * shown as the nearest bound.
 */
public class SpinnerDatePickerDialogBuilder {

	private Context context;
	private DatePickerDialog.OnDateSetListener callback;
	private boolean showDaySpinner = true;
	private boolean showTitle = true;
	private int dialogTheme;
	private int spinnerTheme;
	private final Calendar defaultDate = date(1980, 0, 1);
	private final Calendar minDate = date(1900, 0, 1);
	private final Calendar maxDate = date(2100, 0, 1);

	private static Calendar date(int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, monthOfYear, dayOfMonth);
		return c;
	}

	public SpinnerDatePickerDialogBuilder context(Context context) {
		this.context = context;
		return this;
	}

	public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
		this.callback = callback;
		return this;
	}

	public SpinnerDatePickerDialogBuilder dialogTheme(int dialogTheme) {
		this.dialogTheme = dialogTheme;
		return this;
	}

	public SpinnerDatePickerDialogBuilder spinnerTheme(int spinnerTheme) {
		this.spinnerTheme = spinnerTheme;
		return this;
	}

	public SpinnerDatePickerDialogBuilder showDaySpinner(boolean showDaySpinner) {
		this.showDaySpinner = showDaySpinner;
		return this;
	}

	public SpinnerDatePickerDialogBuilder showTitle(boolean showTitle) {
		this.showTitle = showTitle;
		return this;
	}

	public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
		defaultDate.setTimeInMillis(date(year, monthOfYear, dayOfMonth).getTimeInMillis());
		return this;
	}

	public SpinnerDatePickerDialogBuilder minDate(int year, int monthOfYear, int dayOfMonth) {
		minDate.setTimeInMillis(date(year, monthOfYear, dayOfMonth).getTimeInMillis());
		return this;
	}

	public SpinnerDatePickerDialogBuilder maxDate(int year, int monthOfYear, int dayOfMonth) {
		maxDate.setTimeInMillis(date(year, monthOfYear, dayOfMonth).getTimeInMillis());
		return this;
	}

	/**
	 * @throws IllegalArgumentException without a context, or when the max date is not after the
	 *                                  min date
	 */
	public DatePickerDialog build() {
		if (context == null) throw new IllegalArgumentException("Context must not be null");
		if (!maxDate.after(minDate)) throw new IllegalArgumentException("Max date is not after Min date");
		return new DatePickerDialog(context, dialogTheme, spinnerTheme, callback, defaultDate, minDate, maxDate,
				showDaySpinner, showTitle);
	}
}
