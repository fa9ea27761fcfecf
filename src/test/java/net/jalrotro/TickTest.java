/*
 * Checks Tick. A serialize/deserialize round trip gives an equal tick, and a stream whose first
 * int is negative is refused with IOException. readID drops the leading contract id and then
 * either fills the values or, given a count, adds changes to them.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class TickTest {

    @Test
    void serializeRoundTripsAndRefusesANegativeCapacity() throws Exception {
        int[] values = new int[20];
        for (int i = 0; i < values.length; i++) {
            // The values run -7, 993, 1993 and so on, so both negative and multi-digit numbers
            // pass through the stream.
            values[i] = i * 1000 - 7;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Tick(values).serialize(new DataOutputStream(out));
        assertEquals(new Tick(values), Tick.deserialize(new DataInputStream(new ByteArrayInputStream(out.toByteArray()))));
        // Four 0xFF bytes read as the int -1, the negative capacity named in the test.
        byte[] bad = {-1, -1, -1, -1};
        assertThrows(IOException.class, () -> Tick.deserialize(new DataInputStream(new ByteArrayInputStream(bad))));
    }

    @Test
    void readIdSkipsTheContractIdThenAppliesChanges() {
        // The first value, 77, is skipped as the contract id, and the three after it become the
        // tick's values.
        Tick t = new Tick(3).readID(new int[]{77, 10, 20, 30});
        assertArrayEquals(new int[]{10, 20, 30}, t.data());
        // With a count of 3 the values after the id are added: 10+1=11 and 20-2=18. The 30 stays,
        // since only two changes follow the id.
        t.readID(new int[]{77, 1, -2}, 3);
        assertArrayEquals(new int[]{11, 18, 30}, t.data());
        // Reading against t adds these changes to t's values: 11+1=12, 18+1=19, 30+0=30.
        Tick next = new Tick(3).read(new int[]{1, 1, 0}, t, 2);
        assertArrayEquals(new int[]{12, 19, 30}, next.data());
        // On a three-value tick this gives 5, 6, 0: only the first two values land and the third
        // stays 0.
        assertArrayEquals(new int[]{5, 6, 0}, new Tick(3).read(true, 5, 6, 7).data());
    }
}
