package it.rentadex.ediary.statics;

import android.app.NotificationManager;
import android.content.Context;

import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

/**
 * Static class containing informations on the current status of the client, helping methods to check
 * status of the client within the app.
 * These methods generally require a context to be known in order to be called.
 *
 */

public class ClientStatus {

	/**
	 * DEBUG constant, keep this to false when releasing the app
	 */
	public static final boolean DEBUG = false;

	/**
	 * Returns true if the user has an oauth2 token stored in preferences
	 * Note: No check is made on the expiration date of the token, use "isOauth2TokenExpired"
	 *
	 * @param ctx Context reference
	 * @return True if the token is stored or false if no oauth2 token is stored
	 */
	public static boolean hasOauth2Token(Context ctx) {
		return PreferencesManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey(), ctx) != null;
	}

	public static void storeOauth2Token(String token, Context ctx) {
		PreferencesManager.putString(PreferenceKey.OAUTH2_TOKEN.getKey(), token, ctx);
	}

	public static void storeOauth2TokenExpiry(Long expiry, Context ctx) {
		PreferencesManager.putLong(PreferenceKey.OAUTH2_TOKEN_EXPIRY.getKey(), expiry, ctx);
	}

	/**
	 * Checks if a token has expired or not according to the expiry date stored in the preferences
	 *
	 * @param context Context reference
	 * @return True if the current time is equal to or later than the token expiry date, false o.w.
	 */
	public static boolean isOauth2TokenExpired(Context context) {
		// With no stored expiry the default 0 is used, and any current time is >= 0, so a missing
		// expiry always reads as expired. The stored expiry must be in epoch milliseconds, the
		// unit currentTimeMillisUtc returns.
		return (Utilities.currentTimeMillisUtc() >= PreferencesManager.getLong(PreferenceKey.OAUTH2_TOKEN_EXPIRY.getKey
				(), context, 0));
	}

	public static String getOauth2Token(Context ctx) {
		return PreferencesManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey(), ctx);
	}

	/**
	 * Returns true if a class token has been stored
	 *
	 * @param ctx Context reference
	 * @return True if a class token is stored, false o.w.
	 */

	public static boolean hasClass(Context ctx) {
		// Only a null value means "no class", so a stored empty token still counts as having one.
		return (getClassToken(ctx) != null);
	}

	public static boolean isLogged(Context ctx) {
		// "Logged" only means a stored username exists; the OAuth2 token and its expiry are not
		// checked.
		return getUsername(ctx) != null;
	}

	/**
	 * Gets the stored class token
	 *
	 * @param ctx Context reference
	 * @return The stored class token, null if none has been stored
	 */

	public static String getClassToken(Context ctx) {
		return PreferencesManager.getString(PreferenceKey.CLASS_TOKEN.getKey(), ctx);
	}

	public static void storeClassToken(String token, Context ctx) {
		PreferencesManager.putString(PreferenceKey.CLASS_TOKEN.getKey(), token, ctx);
	}

	/***
	 * Gets the username of the current user, if there is not a stored user
	 * null will be returned.
	 *
	 * @param ctx Context reference
	 * @return The username of the user, null if no user is stored
	 */
	public static String getUsername(Context ctx) {
		return PreferencesManager.getString(PreferenceKey.STORED_USERNAME.getKey(), ctx);
	}

	public static void storeUsername(String username, Context ctx) {
		PreferencesManager.putString(PreferenceKey.STORED_USERNAME.getKey(), username, ctx);
	}

	public static void storeUseremail(String email, Context ctx) {
		PreferencesManager.putString(PreferenceKey.STORED_USEREMAIL.getKey(), email, ctx);
	}

	/**
	 * Returns the frequency of synchronization of data which the user has decided of in shared
	 * preferences
	 *
	 * @param ctx Context reference
	 * @return The sync frequency or -1 if it has never been set
	 */
	public static int getSyncFrequency(Context ctx) {
		String s = PreferencesManager.getString(PreferenceKey.PREF_SYNC_FREQ.getKey(), ctx);
		// The frequency is saved as a string and parsed here. A stored value that is not an
		// integer throws NumberFormatException.
		return Integer.parseInt(s == null ? "-1" : s);
	}

	/**
	 * Returns whether notifications are enabled or not, based on what the user has changed in his
	 * preferences. The function will return {@code true} if the preference has not been set
	 *
	 * @param ctx Context reference
	 * @return True if notifications are enabled or not
	 */
	public static boolean notificationsEnabled(Context ctx) {
		// An absent preference gives true, so notifications stay on until the user turns them off.
		return PreferencesManager.getBoolean(PreferenceKey.PREF_NOTIFICATIONS_ENABLED.getKey(), ctx, true);
	}

	/**
	 * Clears all dangling notifications from the notifications bar, and deletes the preference
	 * storing the homeworks to notify
	 *
	 * @param ctx The application context
	 */
	public static void clearNotifications(Context ctx) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll() removes every notification this app has posted, not only homework ones.
		notificationManager.cancelAll();
		PreferencesManager.deletePreference(PreferenceKey.NOTIFICATIONS_HOMEWORKS_TO_NOTIFY.getKey(), ctx);
	}

	/**
	 * Returns the periodical time interval at which the homeworks shall be synced
	 *
	 * @param ctx Application context
	 * @return The sync period with a default of 6
	 */
	public static int getHomeworksSyncInterval(Context ctx) {
		String s = PreferencesManager.getString(PreferenceKey.PREF_SYNC_PERIOD.getKey(), ctx);
		// This uses the same string storage as the sync frequency. A missing value falls back to
		// 6, and a non-numeric one throws NumberFormatException.
		if (s == null) s = "6";
		return Integer.parseInt(s);
	}

	/**
	 * Returns true if the current session is a Facebook login
	 *
	 * @param ctx Application context
	 * @return True or false, false as default value when the shared pref has not been set
	 */
	public static boolean isFacebookLogin(Context ctx) {
		return PreferencesManager.getBoolean(PreferenceKey.STATUS_IS_FB_LOGIN.getKey(),
				ctx, false);
	}

}
