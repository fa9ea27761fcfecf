/*
 * Checks Utils. It covers yyyyMMdd dates against a day count starting at 0 on the first day of
 * 1883, the current millisecond of the day in New York time, and the IP text of a socket address.
 * It also covers removing brackets and spaces from a list's text.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void dayCountsFrom1883() {
        assertEquals(18830101, Utils.toFmtDays(0));
        assertEquals(0, Utils.toNDays(18830101));
        assertEquals(20241001, Utils.toFmtDays(Utils.toNDays(20241001)));
        // 366 is the 365 days of 1883 plus one more day into 1884.
        assertEquals(366, Utils.toNDays(18840102) - Utils.toNDays(18830101));
    }

    @Test
    void millisecondOfDayIsNewYorksAtAnyHour() {
        long before = LocalTime.now(ZoneId.of("America/New_York")).toNanoOfDay() / 1_000_000;
        int ms = Utils.currentDayMS();
        long after = LocalTime.now(ZoneId.of("America/New_York")).toNanoOfDay() / 1_000_000;
        // If midnight passes between the two readings, before exceeds after and the range check is
        // skipped.
        assertTrue(before > after || before <= ms && ms <= after, before + " <= " + ms + " <= " + after);
    }

    @Test
    void addressesAndListsAsText() {
        assertEquals("127.0.0.1", Utils.getIP(new InetSocketAddress("127.0.0.1", 80)));
        // A SocketAddress that is not an InetSocketAddress gives null.
        assertNull(Utils.getIP(new java.net.SocketAddress() {
            @Override
            public String toString() {
                return "local";
            }
        }));
        assertEquals("1,2,3", Utils.removeBrackets("[1, 2, 3]"));
    }
}
