/*
 * Exercises MainActivity's list tab and the vendor detail and location views it opens, using
 * vendors and openings inserted straight into the provider. setUp sets the Canadian locale and
 * seeds three vendors that differ in distance, rating, favorite flag and contact fields. It also
 * gives alpha one opening yesterday, one covering all of today and one at 11:00 on each of the
 * next seven days. Every test begins with showList, which launches the activity, selects the list
 * tab and waits for rows. The helpers then render adapter rows and detail views as pipe-joined
 * strings, so a whole screen can be compared in one assertion, and they catch intents fired by
 * taps through the shadow activity.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.at;
import static com.jallerel.streetfood.Fixture.idleUntil;
import static com.jallerel.streetfood.Fixture.insertOpening;
import static com.jallerel.streetfood.Fixture.insertVendor;
import static com.jallerel.streetfood.Fixture.resolver;
import static com.jallerel.streetfood.Fixture.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;
import com.jallerel.streetfood.shared.ui.fragments.VendorListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VendorListFragmentTest {
    /**
     * These three fields are set by showList and stay null until a test calls it.
     */
    private MainActivity activity;
    private ListView list;
    private View detail;

    @Before
    public void setUp() {
        // Gives kilometres and the 12-hour times expected below. The distance test later switches
        // the locale to US to get miles.
        Locale.setDefault(Locale.CANADA);
        // Alpha is open, 2.5 km away, rated 12 and carries every contact field. Its row id is kept
        // so openings can be attached to it.
        long alpha = insertVendor("alpha", "Alpha Tacos", "open", true, "closed", false, "rating", 12, "distance", 2500.0,
                "phone", "604-555-0001", "url", "http://alpha.example.com", "email", "alpha@example.com", "twitter", "alphatacos");
        insertVendor("bravo", "Bravo Crepes", "rating", 3, "distance", 750.0, "favorite", true);
        // Charlie's phone, url and description hold the literal string "null", which the detail
        // view must treat as absent. Charlie has no distance and no openings.
        insertVendor("charlie", "Charlie Curry", "rating", 30, "phone", "null", "url", "null", "description", "null");
        // Today's opening runs from midnight to the next midnight, so alpha is open now and the
        // slot reads 12:00 AM - 12:00 AM.
        insertOpening(alpha, at(0, 0, 0), at(1, 0, 0), "Robson Square", "special", "Two for one", "latitude", 49.2827, "longitude", -123.1207);
        // This opening is in the past and must not appear among the detail view's openings.
        insertOpening(alpha, at(-1, 11, 0), at(-1, 14, 0), "Yesterday's corner");
        // Days 1 to 7 get latitudes 49.29 to 49.35; day 2 gives the 49.30 the map test expects.
        // Day 7 is a week ahead and is expected to be left out of the seven slots shown.
        for (int day = 1; day <= 7; day++) {
            insertOpening(alpha, at(day, 11, 0), at(day, 14, 0), "Corner " + day, "latitude", 49.28 + day / 100.0, "longitude", -123.12);
        }
    }

    @Test
    public void listShowsRowsAndSortsByDistanceNameRatingAndFavorites() throws Exception {
        showList();
        assertTrue(sortTab(R.id.vendor_list_sort_distance).isChecked());
        // The default distance sort puts bravo (750 m) before alpha (2500 m), with charlie, which
        // has no distance, last.
        assertEquals(Arrays.asList("Bravo Crepes | 0.75 km | Closed | 3 | favorite",
                "Alpha Tacos | 2.5 km | Open | 12", "Charlie Curry | Closed | 30"), rows());

        assertEquals(Arrays.asList("Alpha Tacos", "Bravo Crepes", "Charlie Curry"), namesAfterTab(R.id.vendor_list_sort_alphabetical));
        // The rating sort is descending: 30, 12, 3.
        assertEquals(Arrays.asList("Charlie Curry", "Alpha Tacos", "Bravo Crepes"), namesAfterTab(R.id.vendor_list_sort_rating));
        assertEquals(Arrays.asList("Bravo Crepes"), namesAfterTab(R.id.vendor_list_sort_favorites));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_favorites).getVisibility());

        ContentValues notFavorite = new ContentValues();
        notFavorite.put("favorite", false);
        // Clearing bravo's flag and notifying the vendors URI makes the list requery, which leaves
        // the favorites tab empty and shows the empty-favorites message instead of the loading
        // one.
        resolver().update(ScheduleContentProvider.VENDORS_CONTENT_URI, notFavorite, "identifier=?", new String[] {"bravo"});
        resolver().notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_favorites).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_loading).getVisibility());
    }

    @Test
    public void distancesShowFewerDecimalsAsTheyGrowAndMilesForAUsLocale() throws Exception {
        insertVendor("delta", "Delta Dogs", "distance", 25000.0);
        showList();
        // Fewer decimals as the distance grows: 750 m gives 0.75 km, 2500 m gives 2.5 km and 25000
        // m gives 25 km.
        assertEquals(Arrays.asList("0.75 km", "2.5 km", "25 km"), distances());

        // distances() renders each row afresh, so changing the default locale alone switches
        // units: 750 m is about 0.47 mi, 2500 m 1.6 mi and 25000 m 16 mi.
        Locale.setDefault(Locale.US);
        assertEquals(Arrays.asList("0.47 mi", "1.6 mi", "16 mi"), distances());
    }

    @Test
    public void distanceSortIsOfferedOnlyWhileGpsIsOn() throws Exception {
        // GPS is disabled before the launch, so the distance tab is hidden and the alphabetical
        // tab is checked instead.
        shadowOf((LocationManager) activityContext().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        showList();
        assertEquals(View.GONE, sortTab(R.id.vendor_list_sort_distance).getVisibility());
        assertTrue(sortTab(R.id.vendor_list_sort_alphabetical).isChecked());
        assertEquals(Arrays.asList("Alpha Tacos", "Bravo Crepes", "Charlie Curry"), names());
    }

    @Test
    public void rowOpensVendorDetailWithContactsAndUpcomingOpenings() throws Exception {
        // Without telephony the phone row is hidden even though alpha has a number.
        shadowOf(activityContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        showList();
        click("Alpha Tacos");

        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vendor_list_sort).getVisibility());
        assertEquals("Alpha Tacos", text(detail, R.id.name));
        assertEquals("Alpha Tacos serves street food.", text(detail, R.id.description));
        assertEquals("Add to favorites", text(detail, R.id.toggle));
        assertEquals("12", text(detail, R.id.rating));
        assertEquals(View.GONE, detail.findViewById(R.id.phone).getVisibility());
        assertEquals("http://alpha.example.com", text(detail.findViewById(R.id.home_page), R.id.label));
        // The twitter label prefixes the handle with @.
        assertEquals("@alphatacos", text(detail.findViewById(R.id.twitter), R.id.label));
        assertEquals("alpha@example.com", text(detail.findViewById(R.id.email), R.id.label));
        // Opening the detail records a ShowVendor event for alpha, seen here among the started
        // services.
        assertTrue(startedServices().contains("ActivityUploadService KEY_ACTIVITY=ShowVendor vendor=alpha"));

        // The openings load after the detail is shown, so the test waits for their container
        // before reading the slots.
        idleUntil(() -> detail.findViewById(R.id.openings).getVisibility() == View.VISIBLE);
        View today = detail.findViewById(R.id.opening_0);
        assertEquals("Today | 12:00 AM - 12:00 AM | Robson Square | Two for one", opening(today));
        assertEquals(View.VISIBLE, today.findViewById(R.id.open).getVisibility());
        View tomorrow = detail.findViewById(R.id.opening_1);
        assertEquals("Tomorrow | 11:00 AM - 2:00 PM | Corner 1", opening(tomorrow));
        assertEquals(View.GONE, tomorrow.findViewById(R.id.open).getVisibility());
        // seven slots: the opening a week ahead is left out, and no separator trails the last one
        assertEquals(View.VISIBLE, detail.findViewById(R.id.opening_6).getVisibility());
        assertTrue(opening(detail.findViewById(R.id.opening_6)).endsWith("Corner 6"));
        assertEquals(View.GONE, detail.findViewById(R.id.opening_6).findViewById(R.id.separator).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.empty_schedule).getVisibility());

        // Back returns to the list. Telephony is then turned on so that charlie's hidden contact
        // block shows its "null" fields are ignored, whatever the device supports.
        activity.onBackPressed();
        shadowOf(activityContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        click("Charlie Curry");
        idleUntil(() -> detail.findViewById(R.id.openings).getVisibility() == View.VISIBLE);
        assertEquals("Charlie Curry has no upcoming openings.", text(detail, R.id.empty_schedule));
        assertEquals(View.GONE, detail.findViewById(R.id.opening_0).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.contact).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.description).getVisibility());
        // The share text is the name, two CRLFs, then the share base URL followed by the
        // identifier.
        assertEquals("Charlie Curry\r\n\r\n" + activity.getString(R.string.share_vendor_base_url) + "charlie",
                chosen(tap(detail.findViewById(R.id.share))).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openingMapButtonShowsItsLocationWithOneMarker() throws Exception {
        showList();
        click("Alpha Tacos");
        // Showing two openings in turn checks that the second replaces the first: one marker,
        // centred on Corner 2 at 49.30, -123.12, at zoom 16.
        showLocationOf(R.id.opening_1);
        showLocationOf(R.id.opening_2);

        View location = activity.findViewById(R.id.vendor_location_layout);
        assertEquals(View.VISIBLE, location.getVisibility());
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals("Corner 2", text(location, R.id.address));
        SupportMapFragment map = locationMap();
        // Under Robolectric the map's view holds one child per marker.
        assertEquals(1, ((ViewGroup) map.getView()).getChildCount());
        CameraPosition camera = map.getMap().getCameraPosition();
        assertEquals(49.30, camera.target.latitude, 1e-9);
        assertEquals(-123.12, camera.target.longitude, 1e-9);
        assertEquals(16f, camera.zoom, 0f);
    }

    @Test
    public void backStepsFromLocationToDetailToListThenLeavesTheApp() throws Exception {
        showList();
        click("Alpha Tacos");
        showLocationOf(R.id.opening_0);

        // Each back press unwinds one level: location to detail, then detail to list. Only a press
        // on the list finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vendor_location_layout).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favoriteToggleUpdatesTheViewAndTheProviderAndStartsTheUpload() throws Exception {
        showList();
        click("Alpha Tacos");
        View toggle = detail.findViewById(R.id.toggle_favorite_layout);

        // Marking alpha as a favorite raises its rating from 12 to 13, colours the star and writes
        // both values to the provider.
        toggle.findViewById(R.id.button).performClick();
        assertEquals("You and 12 other people count Alpha Tacos as a favorite", text(toggle, R.id.label));
        assertEquals("Remove from favorites", text(toggle, R.id.toggle));
        assertEquals("13", text(toggle, R.id.rating));
        assertEquals(activity.getResources().getColor(R.color.label_text_color_favorite),
                ((TextView) toggle.findViewById(R.id.star)).getCurrentTextColor());
        assertEquals("favorite=1 rating=13", stored("alpha"));
        // The count is cumulative over the test, so this toggle brings it to 2 and the next one to
        // 3.
        assertEquals(2, Collections.frequency(startedServices(), "FavoritesUploadService"));

        toggle.findViewById(R.id.button).performClick();
        // Removing the favorite hides the label and restores 12 in both the view and the provider.
        assertEquals(View.GONE, toggle.findViewById(R.id.label).getVisibility());
        assertEquals("Add to favorites", text(toggle, R.id.toggle));
        assertEquals("12", text(toggle, R.id.rating));
        assertEquals("favorite=0 rating=12", stored("alpha"));
        assertEquals(3, Collections.frequency(startedServices(), "FavoritesUploadService"));
    }

    @Test
    public void contactRowsShareAndReportFireTheirIntents() throws Exception {
        shadowOf(activityContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        showList();
        click("Alpha Tacos");

        Intent dial = tap(detail.findViewById(R.id.phone).findViewById(R.id.button));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:604-555-0001", dial.getDataString());
        Intent homePage = tap(detail.findViewById(R.id.home_page).findViewById(R.id.button));
        assertEquals(Intent.ACTION_VIEW, homePage.getAction());
        assertEquals("http://alpha.example.com", homePage.getDataString());
        // Without the Twitter app installed, the button opens the mobile web profile. After
        // installPackage it targets the app's ProfileActivity with a screen_name extra instead.
        assertEquals("https://mobile.twitter.com/alphatacos", tap(detail.findViewById(R.id.twitter).findViewById(R.id.button)).getDataString());
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        shadowOf(activityContext().getPackageManager()).installPackage(twitterApp);
        Intent profile = tap(detail.findViewById(R.id.twitter).findViewById(R.id.button));
        assertEquals("com.twitter.android.ProfileActivity", profile.getComponent().getClassName());
        assertEquals("alphatacos", profile.getStringExtra("screen_name"));

        // Email, share and report all go through a chooser, which chosen() unwraps.
        Intent email = chosen(tap(detail.findViewById(R.id.email).findViewById(R.id.button)));
        assertEquals("message/rfc822", email.getType());
        assertEquals("[alpha@example.com]", Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        Intent share = chosen(tap(detail.findViewById(R.id.share)));
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.share_vendor_base_url) + "alpha"));
        // The report goes to the app's own address and copies the vendor.
        Intent report = chosen(tap(detail.findViewById(R.id.report_inaccurate_schedule)));
        assertEquals("Inaccurate Schedule for Alpha Tacos", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("[" + activity.getString(R.string.email_address) + "]", Arrays.toString(report.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("[alpha@example.com]", Arrays.toString(report.getStringArrayExtra(Intent.EXTRA_CC)));
    }

    /**
     * Launches a new activity, selects the list tab, idles so the fragment attaches, then waits
     * for the load to fill the adapter. It stores list and detail for the other helpers.
     */
    private void showList() throws Exception {
        activity = Fixture.launch().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        VendorListFragment fragment = (VendorListFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_LIST");
        list = fragment.getListView();
        detail = activity.findViewById(R.id.vendor_detail_layout);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /**
     * Returns the application context, which is where the tests fetch the package manager and
     * location manager whose shadows they adjust.
     */
    private Context activityContext() {
        return RuntimeEnvironment.getApplication();
    }

    private RadioButton sortTab(int id) {
        return (RadioButton) activity.findViewById(id);
    }

    /**
     * Remembers the adapter's cursor, taps the tab, then waits for a different cursor, so the
     * names read afterwards come from the requery the tab caused and not from the old order.
     */
    private List<String> namesAfterTab(int id) throws Exception {
        final Cursor previous = ((SimpleCursorAdapter) list.getAdapter()).getCursor();
        activity.findViewById(id).performClick();
        idleUntil(() -> ((SimpleCursorAdapter) list.getAdapter()).getCursor() != previous);
        return names();
    }

    /** Each row as the list shows it: name, distance, open or closed label, rating, and the favorite star. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder description = new StringBuilder(text(row, R.id.vendor_name));
            for (int id : new int[] {R.id.vendor_distance, R.id.vendor_status_open, R.id.vendor_status_closed, R.id.vendor_rating}) {
                if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                    description.append(" | ").append(text(row, id));
                }
            }
            // The favorite star is recognised by its text colour, since its visibility does not
            // change.
            if (((TextView) row.findViewById(R.id.vendor_favorite)).getCurrentTextColor()
                    == activity.getResources().getColor(R.color.label_text_color_favorite)) {
                description.append(" | favorite");
            }
            rows.add(description.toString());
        }
        return rows;
    }

    /**
     * Keeps the text before the first " | ", which is the name.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : rows()) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    /**
     * Rows with a hidden distance view are skipped, so charlie contributes nothing.
     */
    private List<String> distances() {
        List<String> distances = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.vendor_distance).getVisibility() == View.VISIBLE) {
                distances.add(text(row, R.id.vendor_distance));
            }
        }
        return distances;
    }

    /**
     * Finds the position by name in the current order and passes the row view, position and id as
     * a real tap would. The name must be in the list.
     */
    private void click(String name) {
        int position = names().indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /**
     * Waits for the opening slot to become visible before pressing its map button, because
     * openings load after the detail appears.
     */
    private void showLocationOf(int openingId) throws Exception {
        idleUntil(() -> detail.findViewById(openingId).getVisibility() == View.VISIBLE);
        detail.findViewById(openingId).findViewById(R.id.show_map_button).performClick();
    }

    /**
     * The location map is a child fragment of the list fragment, not of the activity.
     */
    private SupportMapFragment locationMap() {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_LIST").getChildFragmentManager()
                .findFragmentById(R.id.vendor_location_layout_map_container);
    }

    /**
     * Clicks the view and returns the next activity intent the shadow recorded, or null if the
     * click started none.
     */
    private Intent tap(View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts that the intent is a chooser and returns the intent wrapped in EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The day comes first, then time, address and special when visible. For example, "Tomorrow |
     * 11:00 AM - 2:00 PM | Corner 1" has no special.
     */
    private static String opening(View opening) {
        StringBuilder description = new StringBuilder(text(opening, R.id.day));
        for (int id : new int[] {R.id.time, R.id.address, R.id.special}) {
            if (opening.findViewById(id).getVisibility() == View.VISIBLE) {
                description.append(" | ").append(text(opening, id));
            }
        }
        return description.toString();
    }

    /**
     * Reads favorite and rating back from the provider rather than the view, to show that the
     * toggle was persisted.
     */
    private static String stored(String identifier) {
        Cursor cursor = resolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, new String[] {"favorite", "rating"},
                "identifier=?", new String[] {identifier}, null);
        cursor.moveToFirst();
        return "favorite=" + cursor.getInt(0) + " rating=" + cursor.getInt(1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
