/*
 * Runs the whole app once under Robolectric and prints what a user would see instead of asserting
 * anything. It starts a ScheduleServer on the shared port from the timetable under stubs/server,
 * then gives the shadow LocationManager a GPS fix and grants fine location before the launch.
 * After the started services run, it reads the map fragment's marker buttons, switches to the list
 * tab and waits for its adapter. It then prints each row's visible fields and the uploads the
 * server recorded. The finally block stops the server even if a step throws.
 */
package com.jallerel.streetfood;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;
import com.jallerel.streetfood.shared.ui.fragments.VendorListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import scheduleserver.ScheduleServer;

/**
 * The README's start command, not part of the test suite: the app under Robolectric against the
 * stand-in schedule server and its timetable (stubs/server). It launches MainActivity with a GPS fix
 * at Waterfront station, lets the download and the uploads run, and prints what the map and the
 * list show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The relative path resolves against the process working directory.
        ScheduleServer server = new ScheduleServer(ScheduleServer.PORT, Paths.get("stubs/server/timetable.txt"));
        try {
            // The fix and the permission are set before launching, so they are already in place
            // when the activity starts.
            Location waterfront = new Location(LocationManager.GPS_PROVIDER);
            waterfront.setLatitude(49.2856);
            waterfront.setLongitude(-123.1115);
            shadowOf((LocationManager) Fixture.context().getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, waterfront);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

            MainActivity activity = Fixture.launch().get();
            Fixture.runStartedServices();

            System.out.println("== Map tab: today's vendors (green open, red closed)");
            // Under Robolectric the map fragment's view is a ViewGroup holding one Button per
            // marker, which the loop below reads as text.
            ViewGroup markers = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("TAG_MAP").getChildFragmentManager()
                    .findFragmentById(R.id.vendor_map_layout).getView();
            for (int i = 0; i < markers.getChildCount(); i++) {
                System.out.println("  " + ((Button) markers.getChildAt(i)).getText().toString().replace('\n', ' '));
            }

            // Navigation item 1 is the list tab. Idling the main looper lets the tab switch and
            // its fragment transaction run.
            activity.getActionBar().setSelectedNavigationItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = ((VendorListFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_LIST")).getListView();
            // The adapter is filled asynchronously, so the test waits until it has at least one
            // row.
            Fixture.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            System.out.println("== List tab, nearest first");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                StringBuilder line = new StringBuilder(" ");
                for (int id : new int[] {R.id.vendor_name, R.id.vendor_distance, R.id.vendor_status_open, R.id.vendor_status_closed, R.id.vendor_rating}) {
                    // Only visible fields are printed, so a hidden distance or status label simply
                    // drops out of the line.
                    if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                        line.append(" | ").append(((TextView) row.findViewById(id)).getText());
                    }
                }
                System.out.println(line);
            }
            System.out.println("== Uploads the server received: " + server.uploads);
        } finally {
            server.stop();
        }
    }
}
