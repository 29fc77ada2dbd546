package it.rentadex.ediary.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Utility class for managing shared preferences of the app. It stores the preferences in the
 * default shared preferences file. Can be used in two ways: static, where you need to specify a
 * reference to the context, or normal, where you provide the context through the constructor.
 * Both ways operate on the same preferences file.
 * The default preferences file is general for the project, so be careful on the naming of keys
 * (ex with prefix)
 *
 */

public class PreferencesManager {

	/**
	 * The instance methods only forward this context to the static methods, so both styles read
	 * and write the same default file.
	 */
	private Context mContext;

	/**
	 * Creates a new instance of Preferencemanager, setting the context of the app in which it will
	 * operate
	 *
	 * @param context The context of the app in which the manager will operate in
	 */
	@SuppressLint("CommitPrefEdits")
	public PreferencesManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns a string preference value from shared preferences. (See getString(String,
	 * Context))
	 *
	 * @param key_preferenza The key of the preference to return, that will be accessed
	 * @return The value of the preference key searched
	 * @throws ClassCastException if there is a preference with this name that is not a string
	 */
	public String getString(String key_preferenza) {
		return getString(key_preferenza, mContext);
	}

	/**
	 * Returns an int preference value from shared preferences. (See getInt(String, Context, int))
	 *
	 * @param key_preferenza The key of the preference to be accessed
	 * @param def_value      The default value of the preference if it cannot be find.
	 * @return The value of the preference key searched
	 * @throws ClassCastException if there is a preference with this name that is not an int
	 */
	public int getInt(String key_preferenza, int def_value) {
		return getInt(key_preferenza, mContext, def_value);
	}

	/**
	 * Returns a boolean value from shared preferences. (see getBoolean(String, Context, boolean))
	 *
	 * @param key_preferenza The key of the preference to be read
	 * @param def_value      The default value of the preference if it cannot be find.
	 * @return Returns the value of the preference searched, or the default value specified if not
	 * found.
	 * @throws ClassCastException if there is a preference with this name that is not a boolean
	 */
	public boolean getBoolean(String key_preferenza, boolean def_value) {
		return getBoolean(key_preferenza, mContext, def_value);
	}

	/**
	 * Returns a long value from shared preferences. (See getLong(String, Context, long))
	 *
	 * @param key_preferenza The key of the preference to be read
	 * @param def_value      The default value of the preference if it cannot be find.
	 * @return The long value, or the default value if the key has not been found
	 * @throws ClassCastException if there is a preference with this name that is not a long
	 */
	public long getLong(String key_preferenza, long def_value) {
		return getLong(key_preferenza, mContext, def_value);
	}

	/**
	 * Stores a string value into shared preferences. (See putString(String, String, Context))
	 *
	 * @param key_preferenza The key of the preference to save (as string)
	 * @param value          the value to store in the string
	 */
	public void putString(String key_preferenza, String value) {
		putString(key_preferenza, value, mContext);
	}

	/**
	 * Like putString, every put opens its own editor and commits at once.
	 */
	public void putInt(String key_preferenza, int value) {
		putInt(key_preferenza, value, mContext);
	}

	public void putBool(String key_preferenza, boolean value) {
		putBool(key_preferenza, value, mContext);
	}

	public void putLong(String key_preferenza, long value) {
		putLong(key_preferenza, value, mContext);
	}

	public void clearAllPreferences() {
		clearAllPreferences(mContext);
	}

	public void deletePreference(String key_preferenza) {
		deletePreference(key_preferenza, mContext);
	}

	public void updateIfGreater(String key_preferenza, Long newValue) {
		updateIfGreater(key_preferenza, newValue, mContext);
	}

	/**
	 * Returns a string value from storage
	 *
	 * @param key_preferenza The name of the preference to be searched
	 * @param context        The context in which to search for this preference
	 * @return The value of the preference, null if it does not exist
	 * @throws ClassCastException if there is a preference with this name that is not a string
	 */
	public static String getString(String key_preferenza, Context context) {
		// Returns null when the key is absent. Callers such as ClientStatus treat null as "never
		// set", so a stored empty string still counts as set.
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(key_preferenza, null);
	}

	/**
	 * Returns an int value from shared preferences
	 *
	 * @param key_preferenza The key of the preference to be returned
	 * @param context        The context in which to search for this preference
	 * @param def_value      The default value of the preference, to be returned when it cannot be
	 *                       found
	 * @return An integer value of the preference key, or the default value if the key cannot be
	 * found
	 * @throws ClassCastException if there is a preference with this name that is not an int
	 */
	public static int getInt(String key_preferenza, Context context, int def_value) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(context);
		// The default is returned only when the key is absent. A key holding another type throws
		// ClassCastException instead of falling back.
		return sharedPref.getInt(key_preferenza, def_value);
	}

	/**
	 * Returns a boolean value from shared preferences
	 *
	 * @param key_preferenza The key of the preference to be searched
	 * @param context        The context the preference should be searched in
	 * @return the value of the preference searched
	 * @throws ClassCastException if there is a preference with this name that is not a boolean
	 */
	public static boolean getBoolean(String key_preferenza, Context context, boolean def_value) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(key_preferenza, def_value);
	}

	/**
	 * Returns a long value of a key stored in shared preferences
	 *
	 * @param key_preferenza The key of the shared preference
	 * @param context        The context in which to look for the preference
	 * @return The long value of the preference, or the default value if the key is not found on
	 * shared preferences
	 * @throws ClassCastException if there is a preference with this name that is not a long
	 */
	public static long getLong(String key_preferenza, Context context, long def_value) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getLong(key_preferenza, def_value);
	}

	/**
	 * Store a string value into shared preferences
	 *
	 * @param key_preferenza The key of the preference to be saved into the sp as string
	 * @param value          The value to store in the shared preferences
	 * @param context        The context in which to operate
	 */
	public static void putString(String key_preferenza, String value, Context context) {
		SharedPreferences.Editor sharedPrefEditor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		sharedPrefEditor.putString(key_preferenza, value);
		// commit() writes synchronously on the calling thread and returns whether it succeeded;
		// that result is ignored here. Each put uses its own editor, so two puts in a row are two
		// separate writes, not one atomic change.
		sharedPrefEditor.commit();
	}

	public static void putInt(String key_preferenza, int value, Context context) {
		SharedPreferences.Editor sharedPrefEditor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		sharedPrefEditor.putInt(key_preferenza, value);
		sharedPrefEditor.commit();
	}

	public static void putBool(String key_preferenza, boolean value, Context context) {
		SharedPreferences.Editor sharedPrefEditor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		sharedPrefEditor.putBoolean(key_preferenza, value);
		sharedPrefEditor.commit();
	}

	/**
	 * Stores a long value into shared preferences
	 *
	 * @param key_preferenza The key of the shared preference
	 * @param value          The long value that should be saved
	 * @param context        The context of the application in which the shared preferences should be
	 *                       accessed
	 */
	public static void putLong(String key_preferenza, long value, Context context) {
		SharedPreferences.Editor sharedPrefEditor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		sharedPrefEditor.putLong(key_preferenza, value);
		sharedPrefEditor.commit();
	}

	/**
	 * Saves a StringSet preference into shared preferences
	 *
	 * @param key_preferenza The key of the shared preference
	 * @param strings        The value of the shared preference
	 * @param context        The context of the app in which the preference should be saved
	 */
	public static void putStringSet(String key_preferenza, Set<String> strings, Context context) {
		SharedPreferences.Editor sharedPrefEditor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Reading the key back with getStringSet gives null when it is absent, not an empty set.
		sharedPrefEditor.putStringSet(key_preferenza, strings);
		sharedPrefEditor.commit();
	}

	/**
	 * Returns a StringSet type of preference
	 *
	 * @param key_preferenza The key of the preference
	 * @param context        The context from which the value should be retrieved from
	 * @return A set of string, or null if the key is not found into preferences
	 * @throws ClassCastException if there is a preference with this name that is not a StringSet
	 */
	public static Set<String> getStringSet(String key_preferenza, Context context) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getStringSet(key_preferenza, null);
	}

	/**
	 * Clears all preferences stored
	 *
	 * @param context the context of the app in which the method should operate
	 */
	public static void clearAllPreferences(Context context) {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Removes every key in the default file, not only those listed in PreferenceKey. That
		// includes tokens, login data, class data and user settings.
		editor.clear();
		editor.commit();
	}

	/**
	 * Deletes a shared preference. Deletes solely the preference with the specified key.
	 *
	 * @param key_preferenza The key of the preference that should be deleted
	 * @param context        The context from which the method should operate
	 */
	public static void deletePreference(String key_preferenza, Context context) {
		SharedPreferences.Editor sharedPrefEditor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Removing a key that does not exist leaves the file unchanged.
		sharedPrefEditor.remove(key_preferenza);
		sharedPrefEditor.commit();
	}

	/**
	 * Updates a shared preference (long type) if newValue is greater than the current shared
	 * preference value
	 * @param key_preferenza The key of the preference to update
	 * @param newValue The new value of the preference
	 * @param context The context of the app in which the method should operate
	 * @throws ClassCastException If the key is not assigned to a long type of preference
	 */
	public static void updateIfGreater(String key_preferenza, Long newValue, Context context) {
		// This manager holds nothing but the context; it exists only to reuse the instance
		// forwarders.
		PreferencesManager prefManager = new PreferencesManager(context);
		// An absent key counts as 0, so a first value is stored only if it is positive. With no
		// entry, newValue 5 stores 5, while 0 or -3 stores nothing. A null newValue throws
		// NullPointerException when it is unboxed below.
		Long currValue = prefManager.getLong(key_preferenza, 0L);
		// The test is strictly greater, so an equal value leaves the entry as it is and skips the
		// commit.
		if (newValue > currValue) {
			prefManager.putLong(key_preferenza, newValue.longValue());
		}
	}

}
