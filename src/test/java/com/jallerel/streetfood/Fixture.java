package com.jallerel.streetfood;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import scheduleserver.ScheduleServer;

/** Helpers shared by the tests: the app's provider and services as the app joins them, and times. */
final class Fixture {
    static final ZoneId ZONE = ScheduleServer.ZONE;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The resolver, once the provider's own onCreate has set up the content URIs. */
    static ContentResolver resolver() {
        ContentResolver resolver = context().getContentResolver();
        resolver.acquireContentProviderClient(context().getString(R.string.content_authority)).release();
        return resolver;
    }

    /** Launches MainActivity as on a phone that has been on for an hour, so the launch counts. */
    static ActivityController<MainActivity> launch() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs every service the app has started so far, in order, and returns their intents. */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            ran.add(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** The services started so far, each as its class name and sorted extras, e.g. "FavoritesUploadService". */
    static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            StringBuilder description = new StringBuilder(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
            if (intent.getExtras() != null) {
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    description.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
            }
            started.add(description.toString());
        }
        return started;
    }

    /** Idles the main looper until the condition holds (the support loaders query on a background thread). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Path timetable(String... lines) throws Exception {
        Path file = Files.createTempFile("timetable", ".txt");
        Files.write(file, Arrays.asList(lines));
        return file;
    }

    /** Three-letter weekday, as the timetable writes it, of a day from today in the app's zone. */
    static String weekday(int daysFromToday) {
        return LocalDate.now(ZONE).plusDays(daysFromToday).getDayOfWeek().name().substring(0, 3);
    }

    /** Unix seconds of a time of day, some days from today, in the app's zone. */
    static long at(int daysFromToday, int hour, int minute) {
        return LocalDate.now(ZONE).plusDays(daysFromToday).atTime(hour, minute).atZone(ZONE).toEpochSecond();
    }

    /** Inserts a vendor through the provider: closed, rating 0, not a favorite unless given. */
    static long insertVendor(String identifier, String name, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("name", name);
        values.put("description", name + " serves street food.");
        values.put("open", false);
        values.put("closed", true);
        values.put("rating", 0);
        values.put("favorite", false);
        put(values, columnsAndValues);
        return ContentUris.parseId(resolver().insert(ScheduleContentProvider.VENDORS_CONTENT_URI, values));
    }

    static void insertOpening(long vendor, long start, long end, String display, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("vendor", vendor);
        values.put("start", start);
        values.put("end", end);
        values.put("latitude", 49.2827);
        values.put("longitude", -123.1207);
        values.put("display", display);
        put(values, columnsAndValues);
        resolver().insert(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI, values);
    }

    private static void put(ContentValues values, Object... columnsAndValues) {
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            String column = (String) columnsAndValues[i];
            Object value = columnsAndValues[i + 1];
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value);
            } else {
                values.put(column, (String) value);
            }
        }
    }

    private Fixture() {
    }
}
