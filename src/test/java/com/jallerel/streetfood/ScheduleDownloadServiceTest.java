/*
 * Drives the schedule download service under Robolectric against a local ScheduleServer fed from a
 * pipe-separated timetable file, then reads vendors and openings back through the content provider
 * to check what was stored. setUp writes a fresh timetable and starts the server before each test,
 * and tearDown stops it so the port is free for the next test. setUp also clears the service's
 * static location, which would otherwise carry over from a test that set one. The helpers query
 * the provider and the shared preferences file directly, so the assertions see stored rows and
 * flags rather than views.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.at;
import static com.jallerel.streetfood.Fixture.launch;
import static com.jallerel.streetfood.Fixture.resolver;
import static com.jallerel.streetfood.Fixture.runStartedServices;
import static com.jallerel.streetfood.Fixture.timetable;
import static com.jallerel.streetfood.Fixture.weekday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.services.ScheduleDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import scheduleserver.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDownloadServiceTest {
    /**
     * The second test rewrites this file after the first download, so it can show that a fresh
     * schedule is not fetched again.
     */
    private Path timetable;
    /**
     * One server per test; the connection-error test stops it early to make the download fail.
     */
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        // Alpha is open all of today, Bravo opens tomorrow, Charlie has no openings this week
        timetable = timetable(
                "vendor|alpha|Alpha Tacos|5|http://alpha.example.com|604-555-0001|alpha@example.com|alphatacos|Tacos.",
                "vendor|bravo|Bravo Crepes|7|||||Crepes.",
                "vendor|charlie|Charlie Curry|3|||||Curry.",
                "slot|alpha|" + weekday(0) + "|00:00|24:00|49.2827|-123.1207|Robson Square|Two for one",
                "slot|bravo|" + weekday(1) + "|11:00|14:00|49.2888|-123.1111|Canada Place|");
        server = new ScheduleServer(ScheduleServer.PORT, timetable);
        // The location is static state on the service class, so it is reset here rather than left
        // from an earlier test.
        ScheduleDownloadService.setLocation(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchDownloadsVendorsAndOpeningsWithOpenStateFavoritesAndDistances() throws Exception {
        ContentValues favorite = new ContentValues();
        favorite.put("vendor", "bravo");
        // A favorite for bravo, plus a stored vendor "gone" that the timetable does not list, so
        // the download must mark favorites and drop vendors the server no longer sends.
        resolver().insert(ScheduleContentProvider.FAVORITES_URI, favorite);
        Fixture.insertVendor("gone", "Gone Grill");
        // About 0.01 degrees of longitude west of Alpha's slot on the same latitude. The expected
        // distances below use the same distanceTo call, so no rounded constant is hard coded.
        Location here = location(49.2827, -123.1307);
        ScheduleDownloadService.setLocation(here);

        launch();
        runStartedServices();

        Map<String, String> vendors = vendors();
        assertEquals(Arrays.asList("alpha", "bravo", "charlie"), Arrays.asList(vendors.keySet().toArray()));
        // Alpha's slot runs 00:00 to 24:00 on weekday(0), so Alpha is open now and its start is
        // today's midnight. The int cast matches the truncation in vendors().
        assertEquals("open=1 closed=0 favorite=0 rating=5 start=" + at(0, 0, 0) + " distance=" + (int) here.distanceTo(location(49.2827, -123.1207)),
                vendors.get("alpha"));
        // Bravo only opens tomorrow at 11:00, so it is closed now with start at(1, 11, 0).
        // favorite=1 comes from the favorites row inserted above.
        assertEquals("open=0 closed=1 favorite=1 rating=7 start=" + at(1, 11, 0) + " distance=" + (int) here.distanceTo(location(49.2888, -123.1111)),
                vendors.get("bravo"));
        // Charlie has no slot, so it is closed and both start and distance stay null.
        assertEquals("open=0 closed=1 favorite=0 rating=3 start=null distance=null", vendors.get("charlie"));

        // The column order in this projection fixes the getLong and getString indexes used below.
        Cursor openings = resolver().query(openingsUri("alpha"), new String[] {"start", "display", "special"}, null, null, null);
        assertEquals(2, openings.getCount()); // today and the same weekday next week
        openings.moveToFirst();
        assertEquals(at(0, 0, 0), openings.getLong(0));
        assertEquals("Robson Square", openings.getString(1));
        assertEquals("Two for one", openings.getString(2));
        // A successful download must stamp this time. The other tests set it or zero it to decide
        // whether the stored schedule counts as fresh.
        assertTrue(prefs().getLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, 0) > 0);
    }

    @Test
    public void runWithinMaximumAgeOnlyRefreshesOpenFavoriteAndDistance() throws Exception {
        ScheduleDownloadService.setLocation(location(49.2827, -123.1307));
        launch();
        runStartedServices();
        // the server's schedule changes, but the stored one is still fresh
        Files.write(timetable, Arrays.asList("vendor|delta|Delta Dogs|1|||||Dogs."));
        // stale flags both ways, and no location any more
        update("alpha", "open", 0, "closed", 1);
        // The flags are flipped against the real schedule so the refresh has to recompute them in
        // both directions: Alpha is open now and Bravo is not.
        update("bravo", "open", 1, "closed", 0);
        ContentValues favorite = new ContentValues();
        favorite.put("vendor", "bravo");
        resolver().insert(ScheduleContentProvider.FAVORITES_URI, favorite);
        // The favorites table lists bravo while the vendor rows claim the opposite, so the refresh
        // has to take favorite from the favorites table.
        update("bravo", "favorite", 0);
        update("charlie", "favorite", 1);
        ScheduleDownloadService.setLocation(null);

        runDownloadService();

        Map<String, String> vendors = vendors();
        // Still the original three vendors, and no delta from the rewritten timetable, which shows
        // that no download happened inside the maximum age.
        assertEquals(Arrays.asList("alpha", "bravo", "charlie"), Arrays.asList(vendors.keySet().toArray()));
        assertTrue(vendors.get("alpha").startsWith("open=1 closed=0 favorite=0"));
        assertTrue(vendors.get("bravo").startsWith("open=0 closed=1 favorite=1"));
        assertTrue(vendors.get("charlie").startsWith("open=0 closed=1 favorite=0"));
        // With the location cleared, every stored distance must be nulled rather than kept from
        // the first run.
        for (String vendor : vendors.values()) {
            assertTrue(vendor, vendor.endsWith("distance=null"));
        }
    }

    @Test
    public void serverDownShowsConnectionErrorAndRefreshesStoredVendors() throws Exception {
        launch();
        runStartedServices();
        server.stop();
        // Zeroing the last update time makes the stored schedule stale, so the run attempts a
        // download against the stopped server.
        prefs().edit().putLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, 0).commit();
        update("alpha", "open", 0, "closed", 1);

        runDownloadService();

        // The toast is already visible here because runDownloadService idles the main looper after
        // the service finishes.
        assertEquals(Fixture.context().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        Map<String, String> vendors = vendors();
        assertEquals(3, vendors.size());
        // After the failed download the stored vendors are kept, and Alpha's open flag is
        // recomputed from its stored opening.
        assertTrue(vendors.get("alpha").startsWith("open=1 closed=0"));
    }

    @Test
    public void reArmsItselfOnlyWhileInForegroundAndUserRecentlyActive() throws Exception {
        resolver();
        // tooLongAgo lies one full activity window plus 1000 ms before the current
        // elapsedRealtime.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        long tooLongAgo = SystemClock.elapsedRealtime() - Constants.USER_IS_ACTIVE_IF_ELAPSED_SINCE_LAST_USER_INTERFACE_INTERACTION_LESS_THAN - 1000;
        // A current last-update time keeps each run from downloading, so only the re-arming
        // decision varies across the three runs.
        prefs().edit().putLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, System.currentTimeMillis()).commit();

        // Run 1 is in the background but the user was active just now, and no alarm is set.
        prefs().edit().putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, false)
                .putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, SystemClock.elapsedRealtime()).commit();
        runDownloadService();
        assertEquals(0, alarms());

        // Run 2 is in the foreground but the last interaction falls outside the window, and still
        // no alarm is set.
        prefs().edit().putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, true)
                .putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, tooLongAgo).commit();
        runDownloadService();
        assertEquals(0, alarms());

        // Run 3 is in the foreground with a fresh interaction, and only this combination schedules
        // exactly one alarm.
        prefs().edit().putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, SystemClock.elapsedRealtime()).commit();
        runDownloadService();
        assertEquals(1, alarms());
    }

    /**
     * Runs one intent through the IntentService lifecycle synchronously, then idles the main
     * looper so that work the service posted there, such as toasts, completes before the
     * assertions.
     */
    private static void runDownloadService() {
        Robolectric.buildIntentService(ScheduleDownloadService.class,
                new Intent(Fixture.context(), ScheduleDownloadService.class)).create().handleIntent().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Counts the alarms held by the shadow AlarmManager, which is how the tests see whether the
     * service re-armed itself.
     */
    private static int alarms() {
        return shadowOf((AlarmManager) Fixture.context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * The same preferences file the service reads. Mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return Fixture.context().getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, 0);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Arguments alternate column name and Integer value. For example, update("alpha", "open", 0,
     * "closed", 1) sets two columns on the row whose identifier is alpha.
     */
    private static void update(String identifier, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], (Integer) columnsAndValues[i + 1]);
        }
        resolver().update(ScheduleContentProvider.VENDORS_CONTENT_URI, values, "identifier=?", new String[] {identifier});
    }

    /**
     * Builds vendors/<_id>/openings from the vendor's row id. The vendor must exist, because
     * getLong on an empty cursor throws.
     */
    private static Uri openingsUri(String identifier) {
        Cursor vendor = resolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, new String[] {"_id"},
                "identifier=?", new String[] {identifier}, null);
        vendor.moveToFirst();
        return Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, vendor.getLong(0) + "/openings");
    }

    /** Each stored vendor by identifier, as "open=.. closed=.. favorite=.. rating=.. start=.. distance=..". */
    private static Map<String, String> vendors() {
        // A LinkedHashMap keeps the cursor's identifier order, so the tests can compare the key
        // list with an ordered expectation.
        Map<String, String> vendors = new LinkedHashMap<>();
        Cursor cursor = resolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI,
                new String[] {"identifier", "open", "closed", "favorite", "rating", "start", "distance"}, null, null, "identifier asc");
        while (cursor.moveToNext()) {
            // start and distance are nullable and are printed as "null". distance is truncated to
            // whole metres, matching the int casts in the expectations.
            vendors.put(cursor.getString(0), "open=" + cursor.getInt(1) + " closed=" + cursor.getInt(2)
                    + " favorite=" + cursor.getInt(3) + " rating=" + cursor.getInt(4)
                    + " start=" + (cursor.isNull(5) ? "null" : cursor.getLong(5))
                    + " distance=" + (cursor.isNull(6) ? "null" : (int) cursor.getDouble(6)));
        }
        cursor.close();
        return vendors;
    }
}
