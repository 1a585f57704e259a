/*
 * Robolectric tests of MainActivity's startup: its two action-bar tabs and map fragment, the
 * launch counter kept in shared preferences, the services and alarm it starts, keeping the
 * selected tab and a single map across recreation, and the location permission flow. Each test
 * starts through Fixture.launch, which moves the uptime clock forward an hour first. setUp clears
 * the location held statically by ScheduleDownloadService so each test begins with no fix stored.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.launch;
import static com.jallerel.streetfood.Fixture.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.services.ScheduleDownloadService;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;
import com.jallerel.streetfood.shared.ui.fragments.VendorListFragment;
import com.jallerel.streetfood.shared.ui.fragments.VendorMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A Robolectric shadow of this service lets the tests set the last fix, simulate new fixes and
     * list the registered listeners.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        ScheduleDownloadService.setLocation(null);
        locationManager = (LocationManager) Fixture.context().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void startOpensMapTabCountsLaunchStartsServicesAndArmsDownload() {
        // setup() runs create, start and resume, so the whole startup path has run before any
        // assertion.
        MainActivity activity = launch().get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals("Map", actionBar.getTabAt(0).getText());
        assertEquals("List", actionBar.getTabAt(1).getText());
        // The map tab, index 0, is the one selected at start.
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_MAP") instanceof VendorMapFragment);

        SharedPreferences prefs = activity.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, 0);
        // The first resume is counted as launch number 1, and the foreground flag is set.
        assertEquals(1, prefs.getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0));
        assertTrue(prefs.getBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, false));
        // Order matters here: the download starts before the launch report and the favorites
        // upload, and the launch report's count=1 matches the stored count.
        assertEquals(Arrays.asList("ScheduleDownloadService",
                "ActivityUploadService KEY_ACTIVITY=LaunchAndroid count=1",
                "FavoritesUploadService"), startedServices());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is armed, and its PendingIntent targets ScheduleDownloadService, so
        // the periodic refresh goes through the same service.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(ScheduleDownloadService.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onlyResumesFurtherApartThanTheThresholdCountAsLaunches() {
        ActivityController<MainActivity> controller = launch();
        SharedPreferences prefs = controller.get().getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, 0);

        // Worked example: the threshold is 600000 ms, and advancing 599000 ms keeps the gap below
        // it, so this resume is not counted.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN - 1000));
        controller.pause().resume();
        assertEquals(1, prefs.getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0));

        // Another 2000 ms makes the gap 601000 ms since the first launch, which passes only if the
        // uncounted resume left the stored startup time alone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        controller.pause().resume();
        assertEquals(2, prefs.getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0));

        // after a reboot the uptime clock starts again below the stored startup time
        prefs.edit().putLong(Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP, SystemClock.elapsedRealtime() + 86400000).commit();
        // A stored startup a day ahead of the clock gives a negative gap, yet the test expects the
        // resume to count.
        controller.pause().resume();
        assertEquals(3, prefs.getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0));
    }

    @Test
    public void selectedTabIsKeptAcrossConfigurationChangeWithOneMap() {
        ActivityController<MainActivity> controller = launch();
        // This selects the list tab, and idling lets the fragment transaction run before counting
        // maps.
        controller.get().getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one map fragment exists even while the list tab is showing.
        assertEquals(1, mapFragments(controller.get()));

        // recreate() simulates a configuration change, so tab index 1 can only come back through
        // saved state.
        MainActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recreated.getActionBar().getSelectedNavigationIndex());
        assertTrue(recreated.getSupportFragmentManager().findFragmentByTag("TAG_LIST") instanceof VendorListFragment);
        // There is still one map after recreation, so the map is not added a second time.
        assertEquals(1, mapFragments(recreated));
    }

    /** Map fragments held by the activity and by its tab fragments. */
    private static int mapFragments(MainActivity activity) {
        int count = 0;
        // This counts top-level SupportMapFragments plus those one level down in each other
        // fragment's child manager; deeper nesting is not counted.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SupportMapFragment) {
                count++;
            } else if (fragment != null && fragment.getChildFragmentManager().getFragments() != null) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    count += child instanceof SupportMapFragment ? 1 : 0;
                }
            }
        }
        return count;
    }

    @Test
    public void locationPermissionIsRequestedAndItsGrantTurnsOnUpdates() {
        Location lastFix = new Location(LocationManager.GPS_PROVIDER);
        lastFix.setLatitude(49.28);
        lastFix.setLongitude(-123.12);
        // A GPS fix is set before launch, so it is the one the activity should pick up once
        // permission is granted.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Launch requests ACCESS_FINE_LOCATION under LOCATION_PERMISSIONS_REQUEST, and no listener
        // is registered while the permission is not granted.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Constants.LOCATION_PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // a denial leaves updates off
        activity.onRequestPermissionsResult(Constants.LOCATION_PERMISSIONS_REQUEST,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The grant is recorded on the application as well as sent in the result, so a later
        // permission check also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(Constants.LOCATION_PERMISSIONS_REQUEST,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // On grant, the last known fix is handed to ScheduleDownloadService and the activity
        // itself registers as the listener.
        assertEquals(lastFix, ScheduleDownloadService.getLocation());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));

        Location newFix = new Location(LocationManager.GPS_PROVIDER);
        newFix.setLatitude(49.3);
        newFix.setLongitude(-123.1);
        // The clock moves 20 seconds before the simulated fix, which then replaces the stored
        // latitude: 49.28 becomes 49.3.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        shadowOf(locationManager).simulateLocation(newFix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(49.3, ScheduleDownloadService.getLocation().getLatitude(), 1e-9);

        // Pausing removes the activity from the listeners.
        controller.pause();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));

        // With GPS disabled, resuming clears the stored location and reports location as off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.resume();
        assertNull(ScheduleDownloadService.getLocation());
        assertFalse(activity.isLocationEnabled());
    }
}
