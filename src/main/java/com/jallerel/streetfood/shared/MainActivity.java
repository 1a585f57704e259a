package com.jallerel.streetfood.shared;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.misc.SharedPreferenceSaver;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.services.FavoritesUploadService;
import com.jallerel.streetfood.shared.services.ScheduleDownloadService;

// Main Activity. Handles the tab bar switching between the 2 Fragments

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener, LocationListener {

	// Used to handle saving/restoring selected tab
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	// Indicies for the tab bar items
	private static final int TAB_MAP = 0;
	private static final int TAB_LIST = 1;

	// Tags for our fragments. Used so we can find them
	private static final String TAG_LIST = "TAG_LIST";
	private static final String TAG_MAP = "TAG_MAP";

	// Handle to SharedPreferences
	protected SharedPreferenceSaver sharedPreferenceSaver;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	
	private String locationProvider;
	private LocationManager locationManager;
	private boolean locationEnabled;

	// Called on any interesting 'in foreground' events
	private void enterForeground() {
		prefsEditor.putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND,
				true);
		sharedPreferenceSaver.savePreferences(prefsEditor, false);
		recordUserIsActive();
		refreshLocationEnabled();
	}

	// Called on any interesting 'in background' events
	private void leaveForeground() {
		prefsEditor.putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND,
				false);
		sharedPreferenceSaver.savePreferences(prefsEditor, false);
	}

	// Called on initialisation. Resets the last interaction time so the
	// next user activity triggers a schedule download
	private void initUserIsActive() {
		// A stored 0 makes the next delta equal to the time since boot, so the first
		// recordUserIsActive after onCreate passes the threshold whenever uptime already exceeds
		// it.
		prefsEditor
				.putLong(
						Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION,
						0);
		sharedPreferenceSaver.savePreferences(prefsEditor, false);
	}

	// Attempt to handle the back button
	private boolean handleBackButton(String fragmentTag) {
		boolean handled = false;
		// A tag with no fragment yields null, which counts as not handled. Any fragment added
		// under these tags must implement BackButtonFragment.
		BackButtonFragment backButtonFragment = (BackButtonFragment) getSupportFragmentManager()
				.findFragmentByTag(fragmentTag);
		if (backButtonFragment != null && backButtonFragment.isVisible()) {
			handled = backButtonFragment.onBackPressed();
		}
		return handled;
	}

	// Check whether GPS is enabled; clear the known location if it isn't
	private void refreshLocationEnabled() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationManager == null) {
			locationEnabled = false;
		} else {
			locationEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		if (!locationEnabled) {
			// Clears the download service's location so it does not keep a fix while GPS is off.
			ScheduleDownloadService.setLocation(null);
		}
	}

	// Fire the launch events (if necessary) and upload favourites
    private void doStartupIntents() {
		long elapsedRealtime = SystemClock.elapsedRealtime();
		long last = prefs.getLong(
				Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP, 0);
		// elapsedRealtime counts from boot. A value saved before a reboot can be larger than the
		// clock, so a negative delta counts as a launch too.
		long delta = elapsedRealtime - last;
		if (delta > Constants.RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN || delta < 0) {
			int numberOfLaunches = prefs.getInt(
					Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0);
			// Incremented before sending, so the count extra includes this launch. For example, a
			// stored 2 sends 3.
			numberOfLaunches++;
			prefsEditor.putInt(
					Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES,
					numberOfLaunches);
			sharedPreferenceSaver.savePreferences(prefsEditor, false);

			prefsEditor.putLong(
					Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP,
					SystemClock.elapsedRealtime());
			sharedPreferenceSaver.savePreferences(prefsEditor, false);

			Intent favsIntent = new Intent(this, FavoritesUploadService.class);
			Intent launchServiceIntent = new Intent(this,
					ActivityUploadService.class);
			launchServiceIntent.putExtra("KEY_ACTIVITY", "LaunchAndroid");
			launchServiceIntent.putExtra("count", numberOfLaunches);
			this.startService(launchServiceIntent);
			this.startService(favsIntent);
		}
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	// Called on any interesting user events
	public void  recordUserIsActive() {
		long elapsedRealtime = SystemClock.elapsedRealtime();
		long last = prefs.getLong(
				Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, 0);
		long delta = elapsedRealtime - last;
		// Throttles schedule downloads. A download starts only when the last recorded interaction
		// is older than the threshold, and the timestamp is stored before starting it.
		if (delta > Constants.RECORD_LAST_USER_INTERFACE_INTERACTION_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN) {
			prefsEditor
					.putLong(
							Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION,
							SystemClock.elapsedRealtime());
			sharedPreferenceSaver.savePreferences(prefsEditor, false);
			ScheduleDownloadService.start(this);
			Intent initialRunIntent = new Intent(this,
					ScheduleDownloadService.class);
			this.startService(initialRunIntent);
		}
	}

	// Handle back button click
	@Override
	public void onBackPressed() {
		recordUserIsActive();
		
		// Short-circuits, so the map fragment is asked only if the list fragment did not handle
		// the press. Only when neither handles it is the app marked as backgrounded and the
		// default back action run.
		boolean handled = handleBackButton(TAG_LIST) || handleBackButton(TAG_MAP);
		if (!handled) {
			leaveForeground();
			super.onBackPressed();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Yukkkk. ContentProvider needs to be initialised with an authority
		ScheduleContentProvider
				.initWithContentAuthority(getString(R.string.content_authority));

		sharedPreferenceSaver = new SharedPreferenceSaver(this);

		prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// reset the last interaction time
		initUserIsActive();

		// Set before setContentView so the layout is inflated with this theme.
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);

		// Set up the layout and the tab bar
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section1)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section2)
				.setTabListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// in-foreground handler
		enterForeground();

		// Valid only because enterForeground just refreshed locationEnabled. When it is true,
		// locationManager has been obtained.
		if (locationEnabled) {
			// Set up to receive updates
			Criteria criteria = new Criteria();
			locationProvider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager
					.getLastKnownLocation(locationProvider);

			if (location != null) {
				// Gives the download service a fix straight away instead of waiting for the first
				// update.
				onLocationChanged(location);
			}

			// Updates arrive at most every 15000 ms and only after 100 m of movement. They are
			// removed in onPause.
			locationManager.requestLocationUpdates(locationProvider, 15000,
					100, this);
		}

		doStartupIntents();
	}

	@Override
	public void onPause() {
		// Onto the background
		leaveForeground();

		locationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		leaveForeground();
		super.onDestroy();
	}

	// Restore selected tab
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the previously serialized tab position.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	// Save selected tab
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Serialize the current tab position.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
				.getSelectedNavigationIndex());
	}

	// Handler for tab bar changes
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Fragment fragment = null;
		String tag = null;

		if (tab.getPosition() == TAB_LIST) {
			fragment = new VendorListFragment();
			tag = TAG_LIST;
		} else if (tab.getPosition() == TAB_MAP) {
			fragment = new VendorMapFragment();
			tag = TAG_MAP;
		}
		// The tag is what handleBackButton later uses to find the fragment now in the container.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment, tag).commit();
		
		recordUserIsActive();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// nothing
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// nothing
	}

	// Location listeners
	
	@Override
	public void onLocationChanged(Location location) {
		ScheduleDownloadService.setLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// nothing
	}

	@Override
	public void onProviderEnabled(String provider) {
		// nothing
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing
	}
}
