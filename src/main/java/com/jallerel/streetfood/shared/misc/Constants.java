package com.jallerel.streetfood.shared.misc;

/**
 * Shared preference names and keys, and the time thresholds (in milliseconds) that decide when a
 * launch is counted, when user activity is recorded and how often the schedule is refreshed.
 */
public class Constants {
	public static final String SHARED_PREFERENCES_FILE = "StreetFoodPreferences";

	public static final String SHARED_PREFERENCES_APP_IN_FOREGROUND = "AppInForeground";
	public static final String SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES = "AppNumberOfLaunches";
	// Both hold SystemClock.elapsedRealtime() values
	public static final String SHARED_PREFERENCES_LAST_RECORDED_STARTUP = "LastRecordedStartup";
	public static final String SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION = "LastUserInterfaceInteraction";
	// Holds a System.currentTimeMillis() value
	public static final String KEY_SCHEDULE_LAST_UPDATE_TIME = "ScheduleLastUpdateTime";

	public static final long RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN = 10 * 60 * 1000;
	public static final long RECORD_LAST_USER_INTERFACE_INTERACTION_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN = 60 * 1000;
	// Must be longer than the interaction threshold above, or the schedule refreshes would stop
	// while the user is still using the app.
	public static final long USER_IS_ACTIVE_IF_ELAPSED_SINCE_LAST_USER_INTERFACE_INTERACTION_LESS_THAN = 5 * 60 * 1000;
	public static final long SCHEDULE_REFRESH_STATUS_INTERVAL = 60 * 1000;
	public static final long SCHEDULE_MAXIMUM_AGE = 60 * 60 * 1000;

	public static final int LOCATION_PERMISSIONS_REQUEST = 1;
}
