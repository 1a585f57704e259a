/*
 * Hosts two action-bar tabs that swap a map fragment and a list fragment in one container, and
 * routes the back key to whichever is visible. Around the lifecycle it writes a foreground flag, a
 * last-interaction time and a launch count to shared preferences through one editor and
 * SharedPreferenceSaver. When the user returns after a quiet spell it starts the schedule download
 * service, and on counted launches it starts the activity and favorites upload services. While GPS
 * is on and permission is granted, it passes location fixes to ScheduleDownloadService. onCreate
 * must set up the preferences before onResume uses them, and enterForeground must fetch
 * locationManager before configLocationChanges or onPause use it.
 */
package com.jallerel.streetfood.shared.ui.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.misc.SharedPreferenceSaver;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.services.FavoritesUploadService;
import com.jallerel.streetfood.shared.services.ScheduleDownloadService;
import com.jallerel.streetfood.shared.ui.fragments.BackButtonFragment;
import com.jallerel.streetfood.shared.ui.fragments.VendorListFragment;
import com.jallerel.streetfood.shared.ui.fragments.VendorMapFragment;
import com.jallerel.streetfood.shared.utils.PermissionUtils;

public class MainActivity extends FragmentActivity
        implements ActionBar.TabListener,
        LocationListener {
    /**
     * Tab positions follow the order of addTab in onCreate: the first tab is the map, the second
     * the list.
     */
    private static final int TAB_MAP = 0;
    private static final int TAB_LIST = 1;
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * Fragments are added under these tags so handleBackButton can find them again.
     */
    private static final String TAG_LIST = "TAG_LIST";
    private static final String TAG_MAP = "TAG_MAP";
    /**
     * One editor serves every write; each change is handed to SharedPreferenceSaver right after it
     * is made.
     */
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected SharedPreferenceSaver sharedPreferenceSaver;
    private LocationManager locationManager;
    /**
     * Reflects only the GPS provider, and is read again on each resume by refreshLocationEnabled.
     */
    private boolean locationEnabled;
    private String locationProvider;

    /**
     * Runs from onResume and ends by refreshing locationEnabled, which onResume checks right after
     * this call.
     */
    private void enterForeground() {
        prefsEditor.putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, true);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);
        recordUserIsActive();
        refreshLocationEnabled();
    }

    private void leaveForeground() {
        prefsEditor.putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, false);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);
    }

    /**
     * Resetting the stamp to 0 makes the first recordUserIsActive measure inactivity from boot, so
     * the download service starts unless the device booted more recently than the threshold.
     */
    private void initUserIsActive() {
        prefsEditor.putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, 0);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);
    }

    /**
     * The fragment found under the tag is cast to BackButtonFragment, so anything stored under
     * these tags must implement it. Returns false when there is no fragment or it is hidden.
     */
    private boolean handleBackButton(String tag) {
        boolean handled = false;
        BackButtonFragment bbf = (BackButtonFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (null != bbf) {
            if (bbf.isVisible()) {
                handled = bbf.onBackPressed();
            }
        }
        return handled;
    }

    /**
     * The system service is fetched once and kept. If GPS is off, any location already handed to
     * ScheduleDownloadService is cleared.
     */
    private void refreshLocationEnabled() {
        if (null == locationManager) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        if (null == locationManager) {
            locationEnabled = false;
        } else {
            locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        if (!locationEnabled) {
            ScheduleDownloadService.setLocation(null);
        }
    }

    private void doStartupIntents() {
        // With no startup recorded yet the default 0 makes this the time since boot.
        long elapsedFromLastRecordedStartup = SystemClock.elapsedRealtime() - prefs.getLong(Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP, 0);
        // Resumes closer together than the threshold are not counted as launches. For example, if
        // the threshold were 60000 ms, a resume 30 s after the last recorded startup would not be
        // counted. A negative gap means the device rebooted since then, which also counts.
        if (elapsedFromLastRecordedStartup > Constants.RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN
                || elapsedFromLastRecordedStartup < 0) {
            // The new count is saved before the timestamp and is sent with the activity upload, so
            // the first counted launch sends 1.
            int launches = prefs.getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0) + 1;
            prefsEditor.putInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, launches);
            sharedPreferenceSaver.savePreferences(prefsEditor, false);

            prefsEditor.putLong(Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP, SystemClock.elapsedRealtime());
            sharedPreferenceSaver.savePreferences(prefsEditor, false);

            Intent favoritesUploadIntent = new Intent(MainActivity.this, FavoritesUploadService.class);

            Intent activityIntent = new Intent(MainActivity.this, ActivityUploadService.class);
            activityIntent.putExtra("KEY_ACTIVITY", "LaunchAndroid");
            activityIntent.putExtra("count", launches);

            startService(activityIntent);
            startService(favoritesUploadIntent);
        }
    }

    /**
     * False until refreshLocationEnabled has run and found the GPS provider enabled.
     */
    public boolean isLocationEnabled() {
        return this.locationEnabled;
    }


    @Override
    public void onBackPressed() {
        boolean handled = false;
        recordUserIsActive();
        // Because of the short-circuit, the map fragment is asked only when the list fragment is
        // missing, hidden or declines the event.
        handled = handleBackButton(TAG_LIST) || handleBackButton(TAG_MAP);
        if (!handled) {
            // The foreground flag is cleared before the default back action, which can finish the
            // activity.
            leaveForeground();
            super.onBackPressed();
        }
    }

    /**
     * Record that the user is active now. If the user hasn't recently been active then the schedule download service
     * will be invoked immediately.
     */
    public void recordUserIsActive() {
        long userInactiveDuration = SystemClock.elapsedRealtime() - prefs.getLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, 0);
        // ensure SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION is only changed
        // sparingly to reduce IOs
        if (userInactiveDuration > Constants.RECORD_LAST_USER_INTERFACE_INTERACTION_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN) {
            // Only this branch moves the stamp, so calls inside the threshold neither write nor
            // start a download.
            prefsEditor.putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, SystemClock.elapsedRealtime());
            sharedPreferenceSaver.savePreferences(prefsEditor, false);

            ScheduleDownloadService.start(this);
            Intent i = new Intent(this, ScheduleDownloadService.class);
            startService(i);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the tabs are added, because adding the first tab selects it and creates a
        // vendor fragment.
        ScheduleContentProvider.initWithContentAuthority(getString(R.string.content_authority));
        sharedPreferenceSaver = new SharedPreferenceSaver(this);
        // Preferences and editor must exist before initUserIsActive and every later method that
        // writes through them.
        prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        initUserIsActive();

        // Set before setContentView so the layout is inflated with this theme.
        setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // When re-created, onRestoreInstanceState selects the saved tab; selecting the first one
        // here too would replace the restored fragment while its loaders are still retained.
        actionBar.addTab(
                actionBar.newTab()
                        .setText(R.string.title_section1)
                        .setTabListener(this), savedInstanceState == null);
        // Added without a selection flag, so this tab is not selected when added.
        actionBar.addTab(
                actionBar.newTab()
                        .setText(R.string.title_section2)
                        .setTabListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        enterForeground();
        // Relies on enterForeground having just refreshed locationEnabled. Without permission a
        // request is made, and a grant continues in onRequestPermissionsResult.
        if (locationEnabled) {
            if (PermissionUtils.isGroupPermissionGranted(this, PermissionUtils.PERMISSIONS_LOCATION)) {
                configLocationChanges();
            } else {
                ActivityCompat.requestPermissions(this, PermissionUtils.PERMISSIONS_LOCATION, Constants.LOCATION_PERMISSIONS_REQUEST);
            }
        }
        // Runs on every resume; the elapsed-time check inside decides whether this resume counts
        // as a launch.
        doStartupIntents();

    }

    /**
     * Called only when locationEnabled is true, which implies locationManager is non-null. Updates
     * come at most every 15 s (15 * 1000 ms) and after at least 100 m of movement. With empty
     * criteria and enabledOnly false, the chosen provider may be disabled. The last known fix is
     * passed on at once, so the service gets a position before the first update.
     */
    private void configLocationChanges() {
        int minTime = 15 * 1000;
        int minDistance = 100;
        Criteria criteria = new Criteria();
        locationProvider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (null != location) {
            onLocationChanged(location);
        }
        locationManager.requestLocationUpdates(locationProvider, minTime, minDistance, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.LOCATION_PERMISSIONS_REQUEST) {
            // Updates start only when exactly one result comes back and it is a grant; an empty
            // array, as from a cancelled request, leaves location off.
            if (grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    configLocationChanges();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with requestLocationUpdates in configLocationChanges; onResume registers again if
        // still allowed.
        leaveForeground();
        // stop receiving gps notifications
        locationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        leaveForeground();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present only if onSaveInstanceState wrote it for this instance.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by onRestoreInstanceState, which reselects this tab.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
                getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction fragmentTransaction) {
        // A new fragment is built on every selection and replaces whatever is in the container
        // under its tag.
        Fragment switchToFragment = null;
        String switchToTag = null;
        if (tab.getPosition() == TAB_LIST) {
            switchToFragment = new VendorListFragment();
            switchToTag = TAG_LIST;
        } else if (tab.getPosition() == TAB_MAP) {
            switchToFragment = new VendorMapFragment();
            switchToTag = TAG_MAP;
        }
        // Uses the support fragment manager; the framework transaction passed in is left unused.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, switchToFragment, switchToTag)
                .commit();
        recordUserIsActive();
    }

    /**
     * Nothing to undo here, since the next selection replaces the container content.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Reselecting keeps the current fragment instead of rebuilding it.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both the last known fix and later updates arrive here and are stored on the download
        // service.
        ScheduleDownloadService.setLocation(location);
    }

    /**
     * Status changes are ignored; provider state is only checked again on resume.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Enabling a provider has no effect until the next resume calls refreshLocationEnabled.
     */
    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Disabling is also seen only on the next resume, which then clears the service location.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }
}
