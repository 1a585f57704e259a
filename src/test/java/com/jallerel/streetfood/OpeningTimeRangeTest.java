/*
 * Plain JUnit tests, with no Android runner, of OpeningTimeRange's open-now check, today check and
 * friendly day and time texts. Times are built by Fixture.at in Fixture.ZONE, so the zone string
 * here has to name the same zone for the day counts to match. Texts are compared with US-locale
 * formats.
 */
package com.jallerel.streetfood;

import static com.jallerel.streetfood.Fixture.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallerel.streetfood.shared.misc.OpeningTimeRange;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

/** The rules behind the map snippets, the opening rows and the map's today-only filter, in Vancouver time. */
public class OpeningTimeRangeTest {
    private static final String ZONE = "America/Vancouver";

    @Test
    public void anOpeningRunningNowIsOpenAndToday() {
        long now = System.currentTimeMillis() / 1000;
        // Midnight to the next midnight contains now, so the range is open and today, and both
        // ends format as 12:00 AM.
        OpeningTimeRange range = new OpeningTimeRange(ZONE, at(0, 0, 0), at(1, 0, 0));
        assertTrue(range.isOpen());
        assertTrue(range.isToday());
        assertEquals("Today", range.toFriendlyDay());
        assertEquals("12:00 AM - 12:00 AM", range.toFriendlyTime());
        // A two-minute window around now checks isOpen without depending on day boundaries.
        assertTrue(new OpeningTimeRange(ZONE, now - 60, now + 60).isOpen());
    }

    @Test
    public void anOpeningThatEndedOrHasNotStartedIsClosed() {
        long now = System.currentTimeMillis() / 1000;
        assertFalse(new OpeningTimeRange(ZONE, now - 7200, now - 60).isOpen());
        // Both windows miss now by 60 seconds, one on each side.
        assertFalse(new OpeningTimeRange(ZONE, now + 60, now + 7200).isOpen());
    }

    @Test
    public void tomorrowAndLaterOpeningsAreNotTodayAndNamedByDay() {
        OpeningTimeRange tomorrow = new OpeningTimeRange(ZONE, at(1, 11, 0), at(1, 14, 0));
        assertFalse(tomorrow.isOpen());
        assertFalse(tomorrow.isToday());
        assertEquals("Tomorrow", tomorrow.toFriendlyDay());
        assertEquals("11:00 AM - 2:00 PM", tomorrow.toFriendlyTime());

        // Six days ahead can never be Today or Tomorrow, so the result is compared with
        // java.time's full US weekday name.
        OpeningTimeRange nextWeek = new OpeningTimeRange(ZONE, at(6, 17, 30), at(6, 21, 15));
        assertFalse(nextWeek.isToday());
        String weekday = LocalDate.now(Fixture.ZONE).plusDays(6).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
        assertEquals(weekday, nextWeek.toFriendlyDay());
        assertEquals("5:30 PM - 9:15 PM", nextWeek.toFriendlyTime());
    }
}
