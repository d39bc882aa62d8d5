package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import com.google.android.material.R$string;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats timestamps into user-facing dates and date ranges. The caller may pass a format to
 * control what is shown.
 */
public class DateFormatHelper {

	/**
	 * Null-safe range formatting that falls back to the year-dependent default formats.
	 */
	public static ValuePair<String, String> formatRange(
			Long startTimestamp, Long endTimestamp) {
		return formatRange(startTimestamp, endTimestamp, null);
	}
	public static ValuePair<String, String> formatRange(
			Long startTimestamp, Long endTimestamp, SimpleDateFormat format) {
		// Both ends missing gives a pair of nulls; one missing end leaves only that side null.
		if (startTimestamp == null && endTimestamp == null) {
			return ValuePair.of(null, null);
		}
		if (startTimestamp == null) {
			return ValuePair.of(null, formatDate(endTimestamp, format));
		}
		if (endTimestamp == null) {
			return ValuePair.of(formatDate(startTimestamp, format), null);
		}

		// Both timestamps are read in UTC and the year is compared with today's year.
		Calendar startCalendar = PickerDateUtils.getUtcCalendar();
		Calendar todayCalendar = PickerDateUtils.getTodayCalendar();
		Calendar endCalendar = PickerDateUtils.getUtcCalendar();
		startCalendar.setTimeInMillis(startTimestamp);
		endCalendar.setTimeInMillis(endTimestamp);
		// A supplied format overrides every year-based choice below, so both ends use the same
		// pattern.
		if (format != null) {
			Date startDate = new Date(startTimestamp);
			Date endDate = new Date(endTimestamp);
			return ValuePair.of(format.format(startDate), format.format(endDate));
		}

		// Example: if both ends fall in the current year, both are full dates; if the ends are in
		// different years, both show only month and year.
		if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) {
			if (startCalendar.get(Calendar.YEAR) == (todayCalendar.get(Calendar.YEAR))) {
				return ValuePair.of(
						formatFullDate(startTimestamp, Locale.getDefault()),
						formatFullDate(endTimestamp, Locale.getDefault()));
			} else {
				return ValuePair.of(
						formatFullDate(startTimestamp, Locale.getDefault()),
						formatFullDate(endTimestamp, Locale.getDefault()));
			}
		} else {
			return ValuePair.of(
					formatMonthYear(startTimestamp, Locale.getDefault()),
					formatMonthYear(endTimestamp, Locale.getDefault()));
		}
	}
	public static String formatDate(long timestamp) {
		return formatDate(timestamp, null);
	}
	/**
	 * Without a format, a date in the current year is shown in full and any other year as month
	 * and year.
	 */
	public static String formatDate(long timestamp, SimpleDateFormat format) {
		if (format != null) {
			return format.format(new Date(timestamp));
		}
		if (isCurrentYear(timestamp)) {
			return formatFullDate(timestamp);
		} else {
			return formatMonthYear(timestamp);
		}
	}
	/**
	 * The today wrapper is applied first, then the start or end wrapper around it. If both start
	 * and end are true, only the start wording is used.
	 */
	public static String formatAccessibilityDate(Context context, long timestamp, boolean today, boolean start, boolean end) {
		String formattedDate = formatShortDate(timestamp);
		if (today) {
			formattedDate = String.format(context.getString(R$string.mtrl_picker_today_description), formattedDate);
		}

		if (start) {
			return String.format(context.getString(R$string.mtrl_picker_start_date_description), formattedDate);
		} else if (end) {
			return String.format(context.getString(R$string.mtrl_picker_end_date_description), formattedDate);
		} else {
			return formattedDate;
		}
	}
	/**
	 * Formats a timestamp as a full date in the default locale.
	 *
	 * @param timestamp The timestamp to format.
	 * @return The formatted date.
	 */
	public static String formatFullDate(long timestamp) {
		return formatFullDate(timestamp, Locale.getDefault());
	}

	public static String formatFullDate(long timestamp, Locale locale) {
		// API 24 and above use the newer date formats; older releases fall back to the legacy
		// ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return PickerDateUtils.getFullDateFormat(locale).format(new Date(timestamp));
		} else {
			return PickerDateUtils.getLegacyFullDateFormat(locale).format(new Date(timestamp));
		}
	}
	/**
	 * Formats a timestamp as an abbreviated date in the default locale.
	 *
	 * @param timestamp The timestamp to format.
	 * @return The formatted date.
	 */
	public static String formatAbbreviatedDate(long timestamp) {
		return formatAbbreviatedDate(timestamp, Locale.getDefault());
	}

	public static String formatAbbreviatedDate(long timestamp, Locale locale) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return PickerDateUtils.getAbbreviatedDateFormat(locale).format(new Date(timestamp));
		} else {
			return PickerDateUtils.getLegacyAbbreviatedDateFormat(locale).format(new Date(timestamp));
		}
	}

	/**
	 * The current year gets the abbreviated form; other years get the numeric form.
	 */
	public static String formatShortDate(long timestamp) {
		String result;
		if (isCurrentYear(timestamp)) {
			result = formatAbbreviatedDate(timestamp);
		} else {
			result = formatNumericDate(timestamp);
		}
		return result;
	}

	public static String formatYearDescription(Context context, int year) {
		final Calendar currentYearCalendar = PickerDateUtils.getTodayCalendar();
		String yearDescription;
		// Only the current year gets its own navigation description; every other year shares one
		// string with the year filled in.
		if (currentYearCalendar.get(Calendar.YEAR) == year) {
			yearDescription = String.format(
					context.getString(R$string.mtrl_picker_navigate_to_current_year_description), year);
		} else {
			yearDescription = String.format(context.getString(R$string.mtrl_picker_navigate_to_year_description), year);
		}
		return yearDescription;
	}
	/**
	 * Formats a timestamp as a month and year in the default locale.
	 *
	 * @param timestamp The timestamp to format.
	 * @return The formatted date.
	 */
	public static String formatMonthDay(long timestamp) {
		String result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = PickerDateUtils.getYearMonthFormat(Locale.getDefault()).format(new Date(timestamp));
		} else {
			result = DateUtils.formatDateTime(null, timestamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_UTC);
		}
		return result;
	}
	/**
	 * Formats a timestamp as a month and year in the default locale.
	 *
	 * @param timestamp The timestamp to format.
	 * @return The formatted date.
	 */
	public static String formatMonthYear(long timestamp) {
		return formatMonthYear(timestamp, Locale.getDefault());
	}

	/**
	 * Formats a timestamp as a month and year.
	 *
	 * @param timestamp The timestamp to format.
	 * @param locale    the locale to use
	 * @return The formatted date.
	 */
	public static String formatMonthYear(long timestamp, Locale locale) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return PickerDateUtils.getMonthYearFormat(locale).format(new Date(timestamp));
		}
		return PickerDateUtils.getLegacyMonthYearFormat(locale).format(new Date(timestamp));
	}

	/**
	 * Formats a timestamp as a numeric date in the default locale.
	 *
	 * @param timestamp The timestamp to format.
	 * @return The formatted date.
	 */
	public static String formatNumericDate(long timestamp) {
		return formatNumericDate(timestamp, Locale.getDefault());
	}

	/**
	 * Formats a timestamp as a numeric date.
	 *
	 * @param timestamp The timestamp to format.
	 * @param locale    the locale to use
	 * @return The formatted date.
	 */
	public static String formatNumericDate(long timestamp, Locale locale) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return PickerDateUtils.getNumericDateFormat(locale).format(new Date(timestamp));
		}
		return PickerDateUtils.getLegacyAbbreviatedDateFormat(locale).format(new Date(timestamp));
	}

	/**
	 * Today's calendar is compared with the timestamp read as a UTC calendar, so the year boundary
	 * follows UTC.
	 */
	public static boolean isCurrentYear(long timestamp) {
		Calendar calendar = PickerDateUtils.getTodayCalendar();
		Calendar otherCalendar = PickerDateUtils.getUtcCalendar();
		otherCalendar.setTimeInMillis(timestamp);
		return calendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR);
	}
}
