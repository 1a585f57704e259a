/*
 * Checks what the upload services send to a local ScheduleServer by reading the server's uploads
 * list, whose entries are a path followed by a form body. Each test starts a server whose
 * timetable has one vendor and stops it afterwards. One test seeds favorites in the provider
 * before the launch. The other records vendor events right after the launch. Both run every
 * started service before inspecting the uploads.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.launch;
import static com.jallerel.streetfood.Fixture.resolver;
import static com.jallerel.streetfood.Fixture.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.services.ActivityUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import scheduleserver.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class UploadServicesTest {
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        server = new ScheduleServer(ScheduleServer.PORT, Fixture.timetable("vendor|alpha|Alpha Tacos|5|||||Tacos."));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchUploadsTheCurrentFavorites() throws Exception {
        // bravo is not in the timetable, yet it is still expected in the upload, so the favorites
        // table is sent without being filtered against known vendors.
        for (String vendor : new String[] {"alpha", "bravo"}) {
            ContentValues favorite = new ContentValues();
            favorite.put("vendor", vendor);
            resolver().insert(ScheduleContentProvider.FAVORITES_URI, favorite);
        }

        launch();
        runStartedServices();

        // Both favorites go in one request, as repeated favorite parameters in insertion order.
        assertTrue(server.uploads.toString(), server.uploads.contains("/favorites favorite=alpha&favorite=bravo"));
    }

    @Test
    public void launchAndVendorEventsAreUploadedWithTheirDetails() throws Exception {
        launch();
        // The events are recorded before runStartedServices, so the launch event and both vendor
        // events are all pending when the services run.
        ActivityUploadService.recordShowVendorActivity(Fixture.context(), "alpha");
        ActivityUploadService.recordShowVendorMapCalloutActivity(Fixture.context(), "alpha");
        runStartedServices();

        List<String> events = new ArrayList<>();
        for (String upload : server.uploads) {
            if (upload.startsWith("/activity ")) {
                // substring(10) drops the ten-character "/activity " prefix. A TreeSet sorts the
                // parameters so their order in the body does not matter; for example,
                // "vendor=alpha&KEY_ACTIVITY=ShowVendor" becomes "KEY_ACTIVITY=ShowVendor
                // vendor=alpha".
                events.add(String.join(" ", new TreeSet<>(Arrays.asList(upload.substring(10).split("&")))));
            }
        }
        // One request per event, in the order recorded, with the launch counted once.
        assertEquals(Arrays.asList("KEY_ACTIVITY=LaunchAndroid count=1",
                "KEY_ACTIVITY=ShowVendor vendor=alpha",
                "KEY_ACTIVITY=ShowVendorMapCallout vendor=alpha"), events);
    }
}
