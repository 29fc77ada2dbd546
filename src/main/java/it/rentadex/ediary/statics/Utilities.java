package it.rentadex.ediary.statics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.IdObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * Container of utility methods
 */

public class Utilities {

	/**
	 * Checks if any network of the device is connected. Could also be a local network.
	 *
	 * @param context The context of the application this method is called in
	 * @return True if a network is connected, false o.w.
	 */
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Returns on the first connected network. Being connected says nothing about reaching
			// the internet.
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (NetworkInfo anInfo : info)
					if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
			}
		}
		return false;
	}

	/**
	 * Hides the keyboard. Just useful as utility method
	 *
	 * @param activity The same activity of the context
	 */
	public static void hideKeyboard(Activity activity) {
		// The decor view's token belongs to the whole window, so no particular focused view is
		// needed.
		View view = activity.getWindow().getDecorView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the keyboard(ime) for the given view
	 *
	 * @param view Any view of the context where the input form will be displayed
	 */
	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Returns a short abbreviation (up to three characters) of a string, built from its words
	 *
	 * @param string The string to abbreviate
	 * @return The abbreviation of the string
	 */
	public static String getFirstChars(String string) {
		String[] s = string.split(" ");
		String tr = "";
		//Check if the length is just 1 (just one word), 2 (two words) or above
		if (s.length == 1) {
			// For one word, this takes its first three characters, or all of it if shorter.
			// "Matematica" gives "Mat", "Fi" gives "Fi" and "" gives "".
			if (string.length() >= 3) {
				tr = string.substring(0, 3);
			}
			else {
				tr = string;
			}
		}
		else if (s.length == 2) {
			//Check legth of first field
			if (s[0].length() < 2) {
				// For two words, "A b" gives "Ab" and "Storia arte" gives "Sta". A leading space
				// splits into an empty first word, so " x" gives "x".
				tr = s[0] + s[1].substring(0, 1);
			}
			else {
				tr = s[0].substring(0, 2) + s[1].substring(0, 1);
			}
		}
		//Any other number of words: initials of the words longer than one character
		else {
			for (String ss : s) {
				// Single-character words are skipped and at most three initials are kept.
				// "Educazione di base fisica" gives "Edb". The result can be shorter than three:
				// "a b c" gives "".
				if (ss.length() > 1) {
					tr = tr + ss.substring(0, 1);
				}
				if (tr.length() >= 3) {
					break;
				}
			}
		}
		return tr;
	}

	/**
	 * Overrides the transition of an activity as default behavior. (see
	 * android.app.Activity.overridePendingTransition for reference)
	 * Compatible with Android Lollipop and on. On previous versions, nothing will happen.
	 *
	 * @param activity  The activity whose transition is overridden
	 * @param enterAnim The resource ID identifying the animation played when the activity is
	 *                  started
	 * @param exitAnim  The resource ID identifying the animation played when the activity is
	 *                  finished
	 */
	public static void overrideTransitions(Activity activity, int enterAnim, int exitAnim) {
		// Before Lollipop the call is skipped and the default transition plays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}

	/**
	 * Sets the time of a calendar to 00:00:00.000 of its day. Useful for example when comparing
	 * two calendars by day.
	 *
	 * @param cal The calendar instance to set. (it will be modified)
	 * @return The same instance of calendar, now set to midnight
	 */
	public static Calendar setTimeAtMidnight(Calendar cal) {
		// The passed calendar is changed in place, so every holder of this instance sees midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Unboxes a Set of Longs into an array of longs
	 *
	 * @param set The set of longs to be unboxed, it must have no null elements
	 * @return The unboxed array of longs
	 */
	public static long[] longSetToArrayUnboxing(Set<Long> set) {
		long[] ret = new long[set.size()];
		int i = 0;
		for (Long l : set) {
			// A null element throws NullPointerException when unboxed. The array follows the set's
			// iteration order.
			ret[i] = l.longValue();
			i++;
		}
		return ret;
	}

	/**
	 * Returns the position of an object in a list of IdObject, searched by its ID.
	 *
	 * @param ID   The ID of the object to search
	 * @param list The list of objects to search the object in
	 * @param <T>  Any subclass of IdObject
	 * @return The position of the object in the list, -1 if it is not found
	 */
	public static <T extends IdObject> int indexOfIdObject(Long ID, List<T> list) {
		int i = 0;
		int ret = -1;
		// An empty list returns -1.
		for (T elm : list) {
			if (elm.getID().equals(ID)) {
				ret = i;
			}
			else {
				i++;
			}
		}
		return ret;
	}

	/**
	 * Gets an instance of calendar at today midnight.
	 *
	 * @return The instance of calendar set at today time 00:00:00:00.
	 */
	public static Calendar calendarAtMidnight() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Returns the first date of a month, with time set at 00:00:00. The month is 0-based, that
	 * means Jan = 0 and Dec = 11.
	 *
	 * @param month The month to be calculated the first date (between 0 and 11 accordingly)
	 * @param year  The year.
	 * @return The first date of the month with time set to 00:00:00
	 */
	public static Date firstDateOfMonth(int month, int year) {
		Calendar cal = calendarAtMidnight();
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		// Fields are only stored by set(); nothing is computed until getTimeInMillis, which sees
		// day 1 of the chosen month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Returns the last date of the month specified, with time set at 00:00:00
	 * (for reference on month specification see firstDateOfMonth method)
	 *
	 * @param month The desired month
	 * @param year  The year.
	 * @return The last date of the month specified, with the time set to 00:00:00
	 */
	public static Date lastDateOfMonth(int month, int year) {
		Calendar cal = calendarAtMidnight();
		// Day 1 first, so a later day of today's month cannot roll the month just set into the
		// next one. getActualMaximum then gives 29 for month 1 in a leap year and 28 otherwise.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		int maxday = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, maxday);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Counts the number of homeworks in a collection that are done.
	 *
	 * @param homeworks The collection of homeworks to be counted
	 * @return The number of completed homeworks in the collection
	 */
	public static int countDoneHomeworks(Collection<Homework> homeworks) {
		int accumulator = 0;
		for (Homework h : homeworks) {
			if (h.isDone()) {
				accumulator++;
			}
		}
		return accumulator;
	}

	/**
	 * Checks whether the app is in foreground when this method is called
	 *
	 * @param context The context of the calling activity
	 * @return True if application is in foreground, false o.w.
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context
				.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the top task, and none when the app has no task left
		// (a push may start it with none): then it is not in foreground.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty())
			return false;
		ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
		String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
		return foregroundTaskPackageName.equals(context.getPackageName());
	}

	/**
	 * Picks a random element from an array of type T
	 *
	 * @param array The array of T objects
	 * @param <T>   The type of the elements of the array
	 * @return A pseudo randomically picked element of the array
	 */
	public static <T> T pickRandomElement(T[] array) {
		Random r = new Random();
		// An empty array makes nextInt(0) throw IllegalArgumentException. A new Random is created
		// on every call.
		int pos = r.nextInt(array.length);
		return array[pos];
	}

	/**
	 * Formats a date displaying localized informations. Format goes with the template [Day of the week]
	 * DD Month [Year] [HH:mm]. Day of the week, Year and time are optional, depending on the parameters
	 * "displayDay", "displayYear" and "displayTime". The order of day, month and year is based on the
	 * localized settings of the user.
	 *
	 * @param date The date to be represented as string
	 * @param context The current app context
	 * @param displayDay Whether to include the day of the week in front of the date or not
	 * @param displayYear Whether to include the year in the date or not
	 * @param displayTime Whether to include the time of the datetime or not
	 * @return The representation of the date as string in the given settings
	 */
	public static String formatDate(Date date, Context context, boolean displayDay, boolean
			displayYear, boolean displayTime) {
		String result = "";

		if (displayDay) {
			// SimpleDateFormat without a locale uses the device default, so weekday and month
			// names follow the user's language. The first letter is capitalized because some
			// locales write weekday names in lowercase.
			String day = new SimpleDateFormat("EEEE").format(date);
			//Capitalize the string before returning it
			result = result.concat(day.substring(0, 1).toUpperCase() + day.substring(1)) + " ";
		}

		// getDateFormatOrder gives the user's order of d, M and y. Day and month are always added
		// and only the year is optional. With the order d, M, y and every flag set, the result
		// reads "Weekday d Month yyyy HH:mm".
		for (char c : (DateFormat.getDateFormatOrder(context))) {
			if (c == 'd') {
				result = result.concat((new SimpleDateFormat("d").format(date)) + " ");
			}
			else if (c == 'M') {
				result = result.concat((new SimpleDateFormat("MMMM").format(date)) + " ");
			}
			else if (c == 'y' && displayYear) {
				result = result.concat((new SimpleDateFormat("yyyy").format(date)) + " ");
			}
		}

		//Remove space at the end of the showed format
		if (result.charAt(result.length() - 1) == ' ') {
			result = result.substring(0, result.length() - 1);
		}

		if(displayTime) {
			result = result.concat(" " + new SimpleDateFormat("HH:mm").format(date));
		}
		return result;
	}

	/**
	 * Returns the current unix time. Current time is fetched from the system date and time, that
	 * might be wrong or fake.
	 *
	 * @return The current time as unix timestamp in milliseconds
	 */
	public static Long currentTimeMillisUtc() {
		TimeZone tz;
		tz = TimeZone.getTimeZone("UTC");
		Calendar c = Calendar.getInstance(tz);
		// Epoch milliseconds do not depend on the time zone, so the UTC calendar returns the same
		// value as System.currentTimeMillis().
		return c.getTimeInMillis();
	}

	/**
	 * Returns the unix timestamp, in seconds, of the specified date
	 * @param date The local datetime to convert
	 * @return The unix timestamp of the date in seconds
	 */
	public static Long utcUnixFromLocalDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Changing the zone after setTime keeps the same instant, so the result equals
		// date.getTime() / 1000 with milliseconds truncated.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		return (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Converts a unix timestamp in seconds into a Java date.
	 *
	 * @param secondsUnixTimestamp The unix timestamp in seconds to be converted
	 *
	 * @return A date representing the unix timestamp
	 */
	public static Date dateFromUtcUnix(Long secondsUnixTimestamp) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// A null argument throws NullPointerException when unboxed. The later zone change does not
		// move the instant.
		cal.setTime(new Date(secondsUnixTimestamp * 1000L));
		cal.setTimeZone(TimeZone.getDefault());
		return cal.getTime();
	}

	/**
	 * Returns the UTC unix timestamp, in seconds, at 12:00:00 UTC of the local day of the specified
	 * datetime. For example "11 Sep 2015 23:59:59" local time becomes "11 Sep 2015 12:00:00" UTC.
	 *
	 * @param date The datetime to be shifted at noon time as unix timestamp. The time within the date
	 *             is not considered.
	 *
	 * @return The unix timestamp of the same day at 12:00:00 UTC
	 */
	public static Long utcUnixTimestampAtNoon(Date date) {
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);

		//Prepares the calendar object to be returned, at UTC
		Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Only the local calendar day is carried over, not the instant. In a UTC+2 zone, 00:30
		// local is 22:30 UTC of the previous day, yet the result is noon UTC of the local day.
		utcCalendar.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));
		utcCalendar.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
		utcCalendar.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));

		utcCalendar.set(Calendar.HOUR_OF_DAY, 12);
		utcCalendar.set(Calendar.MINUTE, 0);
		utcCalendar.set(Calendar.SECOND, 0);
		utcCalendar.set(Calendar.MILLISECOND, 0);

		// Milliseconds were zeroed above, so dividing by 1000 is exact.
		return (utcCalendar.getTimeInMillis()) / 1000L;
	}

	/**
	 * Moves a certain datetime at noon. This function simply returns the received datetime with
	 * its time set at 12:00:00:000, milliseconds included.
	 *
	 * @param date The datetime to operate on
	 *
	 * @return The same datetime of the parameter but with time being set at 12:00:00
	 */
	public static Date moveDateAtNoon(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Noon here is in the device time zone, unlike utcUnixTimestampAtNoon, which uses noon
		// UTC.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
