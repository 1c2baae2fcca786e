/*
 * Converts Unix timestamps in seconds to display strings, and back, using the device's default
 * time zone and locale. It also turns a birth date into an age label taken from string resources.
 * Every formatter multiplies by 1000 because Calendar works in milliseconds, and parseDate divides
 * by 1000, so its result can be passed straight back to the formatters.
 */
package fr.lanrero.lanrero.utils;

import android.content.Context;

import fr.lanrero.lanrero.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormatter {

	/**
	 * Reads a yyyy-MM-dd date as local midnight and returns it in seconds. Text that cannot be
	 * parsed returns 0, the same value as the epoch itself. Parsing is lenient by default, so an
	 * out-of-range month or day rolls over instead of failing.
	 */
	public static long parseDate(final String inputDate) {
		final SimpleDateFormat actualDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			final Date date = actualDateFormatter.parse(inputDate);
			return(date.getTime() / 1000);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * On the hour, the pattern ends at the colon, so after the colon becomes "h" the time reads
	 * like 14h. Otherwise minutes follow, as in 14h05. Hours are not zero-padded, and the date and
	 * time are separated by two spaces.
	 */
	public static String formatTime(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		SimpleDateFormat dateFormat;
		if(calendar.get(Calendar.MINUTE) == 0) {
			dateFormat = new SimpleDateFormat("dd/MM/yy  H:");
		}
		else {
			dateFormat = new SimpleDateFormat("dd/MM/yy  H:mm");
		}
		return dateFormat.format(calendar.getTime()).replace(":", "h");
	}

	/**
	 * Subtracts the birth year, the birth month and the birth day minus one from today. This
	 * leaves the elapsed years in YEAR and the elapsed months in the 0-based MONTH field. Example:
	 * born on day 5 of month index 0, with today day 10 of month index 2 four years later, gives
	 * year 4 and month 2, formatted with age_patient.
	 */
	public static String formatAge(final Context context, final Calendar calendar) {
		final Calendar today = Calendar.getInstance();

		today.add(Calendar.YEAR, -calendar.get(Calendar.YEAR));
		today.add(Calendar.MONTH, -calendar.get(Calendar.MONTH));
		// Subtracting one day fewer lands on day 1 when today matches the birth day, so that month
		// counts. One day earlier rolls back into the previous month instead.
		today.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH) + 1);

		// Under a year old the subtraction ends before year 1, in the earlier era: zero years.
		final int year = today.get(Calendar.ERA) == GregorianCalendar.BC ? 0 : today.get(Calendar.YEAR);
		final int month = today.get(Calendar.MONTH);

		// With zero extra months, only the years are shown, through age_pro.
		if(month == 0) {
			return context.getString(R.string.age_pro, year);
		}
		return context.getString(R.string.age_patient, year, month);
	}

	/**
	 * Time-only version of formatTime: 9h on the hour, 9h30 otherwise.
	 */
	public static String formatHour(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		SimpleDateFormat dateFormat;
		if(calendar.get(Calendar.MINUTE) == 0) {
			dateFormat = new SimpleDateFormat("H:");
		}
		else {
			dateFormat = new SimpleDateFormat("H:mm");
		}
		return dateFormat.format(calendar.getTime()).replace(":", "h");
	}

	public static String formatAgeInYears(final Context context, final Calendar calendar) {
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
		// Compares month, then day of month, so the birthday counts as reached on its own date,
		// leap year or not.
		if (today.get(Calendar.MONTH) < calendar.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH))) {
			// Example: born on day 20 of month index 5, with today on day 10 of that same month.
			// The birthday is not yet reached, so the year difference drops by one.
			age--;
		}
		return context.getString(R.string.age_pro, age);
	}

	/**
	 * Day, month and two-digit year in local time, with no time part.
	 */
	public static String formatDate(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Same pattern as parseDate, so for a local-midnight timestamp the result parses back to the
	 * same seconds.
	 */
	public static String formatIsoDate(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Two-digit, zero-padded day of the month, such as 05.
	 */
	public static String formatDayOfMonth(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Date with no separators. For four-digit years, string order matches chronological order.
	 */
	public static String formatCompactDate(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * The compact date followed by a 24-hour, zero-padded time down to the second.
	 */
	public static String formatFullTimestamp(final long timestamp) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp * 1000);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(calendar.getTime());
	}
}
