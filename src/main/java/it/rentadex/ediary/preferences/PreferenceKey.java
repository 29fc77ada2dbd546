package it.rentadex.ediary.preferences;

/**
 * Enumeration containing all the keys of the shared preferences
 *
 */

public enum PreferenceKey {

	/**
	 * Each string is the name saved in the default shared preferences file, which the whole app
	 * shares. Renaming a constant is harmless. Changing a string leaves values saved under the old
	 * name unread. The strings must stay distinct, since two constants with the same string would
	 * read and overwrite one entry.
	 */
	OAUTH2_TOKEN("oauth2_token"),
	OAUTH2_TOKEN_EXPIRY("oauth2_token_expiry"),

	LOGIN_USERNAME("login_username"), //Credential stuff for logging in
	LOGIN_PASSWORD("login_password"),
	LOGIN_FACEBOOKTOKEN("login_facebooktoken"),

	REG_USERNAME("reg_username"), //Credential stuff for registering
	REG_EMAIL("reg_email"),
	REG_PASSWORD("reg_password"),

	STORED_USERNAME("stored_username"), //The stored user, after a succesful login
	STORED_USEREMAIL("stored_usermail"), //Same, but for email

	CLASS_TEMP_TOKEN("class_temp_token"),

	CLASS_TOKEN("class_token"), //The code for the class once registered

	CLASS_NAME("class_name"),
	CLASS_SCHOOL("class_school"),
	CLASS_LOCATION("class_location"),

	SYNC_SUBJECTS_DOWNLOAD("subjects_download"), //Key to know if the subjects have been setup
	SYNC_TIMESCHEDULE_DOWNLOAD("timeschedule_download"), //Same, for Time schedules
	SYNC_HOMEWORKS_DOWNLOAD("homeworks_download"), //Same, for Homeworks
	SYNC_GRADES_DOWNLOAD("graddes_download"), //Same, for Grades
	SYNC_CLASS_ACTIVITIES_DOWNLOAD("class_activities_download"), //Same, for the timescheduled class activities

	PREF_OFFLINE_MODE("preference_sync_enabled"),
	PREF_SYNC_FREQ("preference_sync_freq"),
	PREF_SYNC_PERIOD("preference_sync_period"),
	PREF_HIDE_SATURDAY("preference_hide_saturday"),
	PREF_NOTIFICATIONS_ENABLED("preference_notifications_enabled"), //Whether to send notifications or not
	PREF_NOTIFICATIONS_SOUND_ENABLED("preference_notifications_sound_enabled"), //Whether to play a sound when sending notifications or not
	PREF_DIARY_DAYS_TO_SHOW("preference_diary_days_to_show"), //The maximum number of days to show for the client

	STATUS_SESSION_EXPIRED("status_session_expired"),
	STATUS_IS_FB_LOGIN("status_is_fb_login"),
	STATUS_SYNC_ASAP("status_sync_asap"),

	NOTIFICATIONS_HOMEWORKS_TO_NOTIFY("notifications_homeworks_to_notify");

	private final String key;
	PreferenceKey(String key) {
		this.key = key;
	}

	/**
	 * Returns the key associated with this key constant
	 *
	 * @return The string associated with the enum constant "PreferenceKey"
	 */
	public String getKey() {
		// Callers pass this string to PreferencesManager; the constant's own name is never written
		// to storage.
		return this.key;
	}
}
