/*
 * Writes records with StandIns.fit and reads them back through FITReader and Interp3.addTicks. The
 * cases cover both int extremes, a second record stored as changes from the first, and an open
 * length that stops reading early.
 */
package net.jalrotro.terminal.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import net.jalrotro.stubs.StandIns;
import net.jalrotro.terminal.fpss.Interp3;

import org.junit.jupiter.api.Test;

/** The records come from the stand-ins' encoder, StandIns.fit. */
class FITReaderTest {

    /**
     * The values include -5 and both int extremes, so the zigzag varint coding must round-trip
     * them. For example, -5 becomes (-10) ^ -1 = 9, and MIN_VALUE becomes 0xFFFFFFFF, the longest
     * varint.
     */
    static final int[] A = {34200000, -5, 0, Integer.MAX_VALUE, Integer.MIN_VALUE};
    static final int[] B = {34260000, 7, 300, 1, 2};

    @Test
    void absoluteRecordsReadAsTheyStandUntilTheFirstIsMarked() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With prev null, both records are written absolute and must read back exactly as given.
        StandIns.fit(out, A, null);
        StandIns.fit(out, B, null);
        FITReader r = new FITReader();
        r.open(out.toByteArray());
        assertArrayEquals(A, r.readTick().data());
        assertArrayEquals(B, r.readTick().data());
        // peek returns B again after B has been read. The next readTick then finds the end and
        // gives null.
        assertArrayEquals(B, r.peek().data());
        assertNull(r.readTick());
    }

    @Test
    void afterTheFirstTickChangesAddToTheTickBefore() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandIns.fit(out, A, null);
        // B is stored as changes from A: 34260000 - 34200000 = 60000 and 300 - 0 = 300. The last
        // slot, 2 - MIN_VALUE, wraps to MIN_VALUE + 2, and adding MIN_VALUE back must wrap to 2.
        StandIns.fit(out, B, A);
        byte[] data = out.toByteArray();
        FITReader r = new FITReader();
        r.open(data);
        r.readTick();
        // isFirst(true) is called between the two reads, and the second read must then rebuild B
        // from its changes to A.
        r.isFirst(true);
        assertArrayEquals(B, r.readTick().data());

        ByteBuffer ints = ByteBuffer.allocate(64);
        // addTicks is expected to return 5 and to fill the buffer with ten ints: A, then B rebuilt
        // from its changes. flip() makes those ints readable.
        assertEquals(5, Interp3.addTicks(ints, data));
        ints.flip();
        int[] all = new int[10];
        ints.asIntBuffer().get(all);
        assertArrayEquals(new int[]{34200000, -5, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, 34260000, 7, 300, 1, 2}, all);
    }

    @Test
    void readChangesGivesOneRecordsRawValuesAndALengthLimitEndsTheBlock() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandIns.fit(out, new int[]{3, 100}, null);
        int first = out.size();
        StandIns.fit(out, new int[]{3, 101}, new int[]{0, 100});
        FITReader r = new FITReader();
        int[] alloc = new int[32];
        // The length limits the reader to the first record's bytes.
        r.open(out.toByteArray(), first);
        // readChanges returns the record's count of values, 2, and puts its raw values in alloc,
        // with 100 at index 1.
        assertEquals(2, r.readChanges(alloc));
        assertEquals(100, alloc[1]);
        r.open(out.toByteArray(), out.size());
        // With the full length, the second call gives the second record's undecoded changes: 3 - 0
        // = 3 and 101 - 100 = 1.
        r.readChanges(alloc);
        r.readChanges(alloc);
        assertArrayEquals(new int[]{3, 1}, new int[]{alloc[0], alloc[1]});
        // Limited to the first record again, the reader gives null after one tick.
        r.open(out.toByteArray(), first);
        r.readTick();
        assertNull(r.readTick());
    }
}
