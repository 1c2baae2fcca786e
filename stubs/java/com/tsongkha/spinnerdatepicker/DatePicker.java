// Stand-in for com.tsongkha:spinner-date-picker 1.0.6, class com.tsongkha.spinnerdatepicker.DatePicker
// (not served). Written from the app's use (a parameter of OnDateSetListener.onDateSet) and what
// the DatePickerDialog stand-in needs; its views are built in code.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Three spinners (day, month, year) whose date always stays within [min, max]: turning a spinner
 * to a date outside the range snaps the date back to the nearest bound, and a day past the end of
 * the month becomes the month's last day.
 */
public class DatePicker extends FrameLayout {

	/** Told about every change of the shown date. */
	interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final NumberPicker daySpinner;
	private final NumberPicker monthSpinner;
	private final NumberPicker yearSpinner;
	private final String[] monthNames;

	private final Calendar minDate = Calendar.getInstance();
	private final Calendar maxDate = Calendar.getInstance();
	private final Calendar current = Calendar.getInstance();
	private OnDateChangedListener onDateChangedListener;

	public DatePicker(Context context) {
		super(context);
		monthNames = shortMonths();

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		daySpinner = spinner(context, row);
		monthSpinner = spinner(context, row);
		yearSpinner = spinner(context, row);
		addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL));

		NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				int year = yearSpinner.getValue();
				int month = monthSpinner.getValue();
				int day = daySpinner.getValue();
				setDate(year, month, day, true);
			}
		};
		daySpinner.setOnValueChangedListener(onChange);
		monthSpinner.setOnValueChangedListener(onChange);
		yearSpinner.setOnValueChangedListener(onChange);

		minDate.clear();
		minDate.set(1900, Calendar.JANUARY, 1);
		maxDate.clear();
		maxDate.set(2100, Calendar.JANUARY, 1);
		current.clear();
		current.set(1980, Calendar.JANUARY, 1);
		refreshSpinners();
	}

	private static NumberPicker spinner(Context context, LinearLayout row) {
		NumberPicker picker = new NumberPicker(context);
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
		lp.setMargins(margin, 0, margin, 0);
		row.addView(picker, lp);
		return picker;
	}

	private static String[] shortMonths() {
		String[] all = new DateFormatSymbols().getShortMonths();
		String[] months = new String[12];
		System.arraycopy(all, 0, months, 0, 12);
		return months;
	}

	void setOnDateChangedListener(OnDateChangedListener listener) {
		this.onDateChangedListener = listener;
	}

	/** Sets both bounds at once (max must not be before min), then brings the date within them. */
	void setRange(Calendar min, Calendar max) {
		minDate.setTimeInMillis(startOfDay(min));
		maxDate.setTimeInMillis(startOfDay(max));
		setDate(getYear(), getMonth(), getDayOfMonth(), false);
	}

	void setDayViewShown(boolean shown) {
		daySpinner.setVisibility(shown ? VISIBLE : GONE);
	}

	private static long startOfDay(Calendar c) {
		Calendar d = Calendar.getInstance();
		d.clear();
		d.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return d.getTimeInMillis();
	}

	/**
	 * Shows that date (month 0-based), brought within [min, max].
	 */
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		setDate(year, monthOfYear, dayOfMonth, true);
	}

	public int getYear() {
		return current.get(Calendar.YEAR);
	}

	/** @return the month, 0-based */
	public int getMonth() {
		return current.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return current.get(Calendar.DAY_OF_MONTH);
	}

	private void setDate(int year, int month, int day, boolean notify) {
		Calendar wanted = Calendar.getInstance();
		wanted.clear();
		wanted.set(Calendar.YEAR, year);
		wanted.set(Calendar.MONTH, month);
		int last = wanted.getActualMaximum(Calendar.DAY_OF_MONTH);
		wanted.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, last)));
		if (wanted.before(minDate)) wanted.setTimeInMillis(minDate.getTimeInMillis());
		if (wanted.after(maxDate)) wanted.setTimeInMillis(maxDate.getTimeInMillis());
		current.setTimeInMillis(wanted.getTimeInMillis());
		refreshSpinners();
		if (notify && onDateChangedListener != null) {
			onDateChangedListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
		}
	}

	/** Sets each spinner's range to what the bounds allow for the other fields, then its value. */
	private void refreshSpinners() {
		int year = getYear();
		int month = getMonth();
		int minYear = minDate.get(Calendar.YEAR);
		int maxYear = maxDate.get(Calendar.YEAR);

		int firstMonth = year == minYear ? minDate.get(Calendar.MONTH) : 0;
		int lastMonth = year == maxYear ? maxDate.get(Calendar.MONTH) : 11;
		int firstDay = year == minYear && month == minDate.get(Calendar.MONTH) ? minDate.get(Calendar.DAY_OF_MONTH) : 1;
		int lastDay = year == maxYear && month == maxDate.get(Calendar.MONTH)
				? maxDate.get(Calendar.DAY_OF_MONTH) : current.getActualMaximum(Calendar.DAY_OF_MONTH);

		yearSpinner.setMinValue(minYear);
		yearSpinner.setMaxValue(maxYear);
		yearSpinner.setWrapSelectorWheel(false);
		yearSpinner.setValue(year);

		// displayed values must be reset before the range shrinks or grows
		monthSpinner.setDisplayedValues(null);
		monthSpinner.setMinValue(firstMonth);
		monthSpinner.setMaxValue(lastMonth);
		String[] shown = new String[lastMonth - firstMonth + 1];
		System.arraycopy(monthNames, firstMonth, shown, 0, shown.length);
		monthSpinner.setDisplayedValues(shown);
		monthSpinner.setWrapSelectorWheel(false);
		monthSpinner.setValue(month);

		daySpinner.setMinValue(firstDay);
		daySpinner.setMaxValue(lastDay);
		daySpinner.setWrapSelectorWheel(false);
		daySpinner.setValue(getDayOfMonth());
	}
}
