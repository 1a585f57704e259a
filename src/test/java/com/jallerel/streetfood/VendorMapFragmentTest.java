/*
 * Inserts vendors through the provider, launches MainActivity and reads the stub map's marker
 * buttons to check that only today's vendors appear, tinted by open state. It then checks that a
 * forced reload keeps the marker count, that a marker tap starts two activity uploads and swaps
 * the map for the vendor detail, and that two back presses restore the map and then finish the
 * activity.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.at;
import static com.jallerel.streetfood.Fixture.idleUntil;
import static com.jallerel.streetfood.Fixture.insertOpening;
import static com.jallerel.streetfood.Fixture.insertVendor;
import static com.jallerel.streetfood.Fixture.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VendorMapFragmentTest {

    @Test
    public void mapShowsTodaysVendorsByOpenStateAndAMarkerTapOpensTheDetailUntilBack() throws Exception {
        // Alpha is open from today's midnight to the next, so its snippet reads 12:00 AM - 12:00
        // AM.
        long alpha = insertVendor("alpha", "Alpha Tacos", "open", true, "closed", false, "start", at(0, 0, 0), "end", at(1, 0, 0),
                "latitude", 49.2827, "longitude", -123.1207);
        insertOpening(alpha, at(0, 0, 0), at(1, 0, 0), "Robson Square");
        insertVendor("bravo", "Bravo Crepes", "start", at(0, 0, 0), "end", at(0, 0, 1), "latitude", 49.2888, "longitude", -123.1111);
        // Charlie starts tomorrow, so with two markers expected it must be left off the map.
        insertVendor("charlie", "Charlie Curry", "start", at(1, 11, 0), "end", at(1, 14, 0), "latitude", 49.27, "longitude", -123.13);

        MainActivity activity = Fixture.launch().get();
        View mapView = activity.getSupportFragmentManager().findFragmentByTag("TAG_MAP").getChildFragmentManager()
                .findFragmentById(R.id.vendor_map_layout).getView();
        final ViewGroup markers = (ViewGroup) mapView;
        // The loaders query on a background thread, so the looper is idled until both buttons
        // exist.
        idleUntil(() -> markers.getChildCount() == 2);

        Button alphaMarker = (Button) markers.getChildAt(0);
        assertEquals("Alpha Tacos\nToday 12:00 AM - 12:00 AM", alphaMarker.getText().toString());
        assertEquals("Bravo Crepes\nToday 12:00 AM - 12:01 AM", ((Button) markers.getChildAt(1)).getText().toString());
        // The stub tints buttons at saturation 0.8 and value 0.6, so the hue read back is about
        // 120 (green, open) or 0 (red, closed); the tolerance covers rounding through the int
        // color.
        assertEquals(120f, hue(alphaMarker), 1f);
        assertEquals(0f, hue(markers.getChildAt(1)), 1f);
        // a reload (any change to the vendors) redraws the same markers
        long reloaded = System.nanoTime();
        Fixture.resolver().notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);
        // Waits up to a second; more than two markers would mean the reload added markers without
        // clearing the old ones.
        idleUntil(() -> markers.getChildCount() > 2 || System.nanoTime() > reloaded + 1_000_000_000L);
        assertEquals(2, markers.getChildCount());

        // The stub calls the marker-click listener, then the info-window listener unless the tap
        // was consumed; the test expects an upload from each.
        alphaMarker.performClick();

        assertTrue(startedServices().contains("ActivityUploadService KEY_ACTIVITY=ShowVendorMapCallout vendor=alpha"));
        assertTrue(startedServices().contains("ActivityUploadService KEY_ACTIVITY=ShowVendor vendor=alpha"));
        View detail = activity.findViewById(R.id.vendor_detail_layout);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.GONE, mapView.getVisibility());
        assertEquals("Alpha Tacos", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        idleUntil(() -> detail.findViewById(R.id.opening_0).getVisibility() == View.VISIBLE);
        assertEquals("Robson Square", ((TextView) detail.findViewById(R.id.opening_0).findViewById(R.id.address)).getText().toString());

        activity.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, mapView.getVisibility());

        // The default of true in getBoolean makes a missing key fail the foreground check.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, 0)
                .getBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, true));
    }

    private static float hue(View marker) {
        float[] hsv = new float[3];
        // The cast holds because the stub uses setBackgroundColor, which gives a ColorDrawable.
        Color.colorToHSV(((ColorDrawable) marker.getBackground()).getColor(), hsv);
        return hsv[0];
    }
}
