/*
 * Robolectric tests that reach ScheduleContentProvider only through the content resolver. They
 * cover the distance and default sorts, a vendor's unfinished openings and the open-vendors view,
 * favorites moving a vendor's rating and flag, MIME types per URI, and batch rollback. Rows go in
 * through the Fixture helpers, which fill defaults such as rating 0 and closed. The names and
 * ratingFavoriteAndFavorites helpers read results back as a list or a string, so each check is one
 * comparison.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.insertOpening;
import static com.jallerel.streetfood.Fixture.insertVendor;
import static com.jallerel.streetfood.Fixture.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleContentProviderTest {

    @Test
    public void distanceSortPutsVendorsWithoutDistanceLastThenByName() {
        // Null distances go in through putNull. The expected order puts 100.0 and then 900.0
        // first, followed by the two nulls by name, Arepa before Bao.
        insertVendor("far", "Far Falafel", "distance", 900.0);
        insertVendor("none-b", "Bao Bus", "distance", null);
        insertVendor("near", "Near Noodles", "distance", 100.0);
        insertVendor("none-a", "Arepa Cart", "distance", null);

        assertEquals(Arrays.asList("Near Noodles", "Far Falafel", "Arepa Cart", "Bao Bus"),
                names(ScheduleContentProvider.VENDORS_CONTENT_URI, null, ScheduleContentProvider.SORT_DISTANCE));
        // With no sort argument, the expected order is by name alone and distance plays no part.
        assertEquals(Arrays.asList("Arepa Cart", "Bao Bus", "Far Falafel", "Near Noodles"),
                names(ScheduleContentProvider.VENDORS_CONTENT_URI, null, null));
    }

    @Test
    public void vendorOpeningsAreTheUnfinishedOnesInStartOrderAndOpenVendorsAreThoseRunningNow() {
        long alpha = insertVendor("alpha", "Alpha Tacos");
        long bravo = insertVendor("bravo", "Bravo Crepes");
        // Times are Unix seconds relative to now, and 86400 puts an opening one day ahead.
        long now = System.currentTimeMillis() / 1000;
        insertOpening(alpha, now + 86400, now + 90000, "Tomorrow's corner");
        insertOpening(alpha, now - 3600, now + 3600, "Today's corner");
        insertOpening(alpha, now - 7200, now - 3600, "Earlier corner");
        insertOpening(alpha, now - 600, now + 600, "Second corner now");
        insertOpening(bravo, now + 3600, now + 7200, "Later corner");

        Cursor openings = resolver().query(Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, alpha + "/openings"),
                new String[] {"display"}, null, null, null);
        List<String> displays = new ArrayList<>();
        while (openings.moveToNext()) {
            displays.add(openings.getString(0));
        }
        // Earlier corner ended an hour ago and is left out; the other three come in start order:
        // now-3600, now-600, now+86400.
        assertEquals(Arrays.asList("Today's corner", "Second corner now", "Tomorrow's corner"), displays);
        // one opening by its row id (the second inserted)
        Cursor second = resolver().query(Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, alpha + "/openings/2"),
                new String[] {"display"}, null, null, null);
        // Exactly one row matches the opening id under the vendor's openings path.
        assertEquals(1, second.getCount());
        second.moveToFirst();
        assertEquals("Today's corner", second.getString(0));

        // Only alpha has an opening running now, because bravo's starts in an hour, so the view
        // returns one row holding alpha's id.
        Cursor open = resolver().query(ScheduleContentProvider.OPEN_VENDORS_CONTENT_URI, new String[] {"vendor"}, null, null, null);
        assertEquals(1, open.getCount());
        open.moveToFirst();
        assertEquals(alpha, open.getLong(0));

        // A single vendor is queried by its numeric row id.
        Cursor one = resolver().query(Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, Long.toString(bravo)),
                new String[] {"name"}, null, null, null);
        one.moveToFirst();
        assertEquals("Bravo Crepes", one.getString(0));
    }

    @Test
    public void addingAndRemovingAFavoriteMovesTheVendorsRatingAndFlag() {
        // The rating starts at 4, and adding the favorite is expected to raise it to 5 and set the
        // flag.
        insertVendor("alpha", "Alpha Tacos", "rating", 4);
        ContentValues favorite = new ContentValues();
        favorite.put("vendor", "alpha");

        // Insert returns the favorites URI with the vendor identifier appended, not a numeric id.
        assertEquals(Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, "alpha"),
                resolver().insert(ScheduleContentProvider.FAVORITES_URI, favorite));
        assertEquals("rating=5 favorite=1 favorites=[alpha]", ratingFavoriteAndFavorites());
        // adding it twice, or removing it twice, changes nothing more
        assertThrows(SQLException.class, () -> resolver().insert(ScheduleContentProvider.FAVORITES_URI, favorite));
        assertEquals("rating=5 favorite=1 favorites=[alpha]", ratingFavoriteAndFavorites());

        // Delete returns the row count: 1 the first time and 0 once the favorite is gone. The
        // rating drops from 5 to 4 only once.
        assertEquals(1, resolver().delete(Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, "alpha"), null, null));
        assertEquals("rating=4 favorite=0 favorites=[]", ratingFavoriteAndFavorites());
        assertEquals(0, resolver().delete(Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, "alpha"), null, null));
        assertEquals("rating=4 favorite=0 favorites=[]", ratingFavoriteAndFavorites());
    }

    @Test
    public void typesAreKnownOnlyForItsUris() {
        Uri vendors = ScheduleContentProvider.VENDORS_CONTENT_URI;
        // Each URI pattern maps to a dir or item type, and the open-vendors view shares the
        // opening dir type.
        assertEquals("vnd.android.cursor.dir/vnd.streetfoodapp.vendor", resolver().getType(vendors));
        assertEquals("vnd.android.cursor.item/vnd.streetfoodapp.vendor", resolver().getType(Uri.withAppendedPath(vendors, "7")));
        assertEquals("vnd.android.cursor.dir/vnd.streetfoodapp.opening", resolver().getType(Uri.withAppendedPath(vendors, "7/openings")));
        assertEquals("vnd.android.cursor.item/vnd.streetfoodapp.favorite",
                resolver().getType(Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, "alpha")));
        assertEquals("vnd.android.cursor.dir/vnd.streetfoodapp.opening", resolver().getType(ScheduleContentProvider.OPEN_VENDORS_CONTENT_URI));
        // An unmatched path such as 7/menu makes query throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver().query(Uri.withAppendedPath(vendors, "7/menu"), null, null, null, null));
    }

    @Test
    public void aBatchThatFailsPartWayLeavesEverythingAsItWas() {
        insertVendor("alpha", "Alpha Tacos");
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The batch deletes every vendor first, so only a rollback of the whole batch can keep
        // Alpha Tacos.
        operations.add(ContentProviderOperation.newDelete(ScheduleContentProvider.VENDORS_CONTENT_URI).build());
        // an opening without its vendor and times breaks the NOT NULL rules
        operations.add(ContentProviderOperation.newInsert(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI)
                .withValue("display", "Nowhere").build());

        assertThrows(Exception.class, () -> resolver().applyBatch(ScheduleContentProvider.CONTENT_AUTHORITY, operations));
        // Alpha Tacos survives, so the delete was undone together with the failed insert.
        assertEquals(Arrays.asList("Alpha Tacos"), names(ScheduleContentProvider.VENDORS_CONTENT_URI, null, null));
    }

    private static List<String> names(Uri uri, String selection, String sort) {
        // Only the name column is requested, so getString(0) is the name.
        Cursor cursor = resolver().query(uri, new String[] {"name"}, selection, null, sort);
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    private static String ratingFavoriteAndFavorites() {
        // The tests that use this insert a single vendor, so the first row is that vendor.
        Cursor vendor = resolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, new String[] {"rating", "favorite"}, null, null, null);
        vendor.moveToFirst();
        Cursor favorites = resolver().query(ScheduleContentProvider.FAVORITES_URI, new String[] {"vendor"}, null, null, null);
        List<String> identifiers = new ArrayList<>();
        while (favorites.moveToNext()) {
            identifiers.add(favorites.getString(0));
        }
        // This builds strings such as "rating=5 favorite=1 favorites=[alpha]", where the flag
        // reads as 1 or 0.
        return "rating=" + vendor.getInt(0) + " favorite=" + vendor.getInt(1) + " favorites=" + identifiers;
    }
}
