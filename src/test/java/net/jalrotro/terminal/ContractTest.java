/*
 * Checks Contract's byte and text forms. Option and index contracts round-trip through toBytes and
 * fromBytes, including at an offset in a larger array. Wrong sizes throw IllegalStateException,
 * and flat-file OptionEntry and StockEntry records turn into contracts.
 */
package net.jalrotro.terminal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import net.jalrotro.enums.SecType;
import net.jalrotro.terminal.dev.Entry;
import net.jalrotro.terminal.dev.OptionEntry;
import net.jalrotro.terminal.dev.StockEntry;

import org.junit.jupiter.api.Test;

class ContractTest {

    @Test
    void bytesRoundTripForOptionsAndStocks() {
        Contract opt = new Contract().read("AAPL", 20241018, 230000, true);
        byte[] b = opt.toBytes();
        // A four-letter option root gives 16 bytes. The first byte equals that total, the second
        // the root length 4, then come the root and a byte 1.
        assertEquals(16, b.length);
        assertArrayEquals(new byte[]{16, 4, 'A', 'A', 'P', 'L', 1}, java.util.Arrays.copyOf(b, 7));
        // The four leading bytes in framed check that fromBytes honours its offset.
        byte[] framed = new byte[b.length + 4];
        System.arraycopy(b, 0, framed, 4, b.length);
        Contract back = new Contract(true).fromBytes(framed, 4, b.length);
        assertEquals(opt, back);
        assertEquals(opt.toString(), back.toString());
        // An index with a three-letter root is 6 bytes long.
        Contract idx = new Contract().fromBytes(new Contract().read("SPX", SecType.INDEX).toBytes(), 0, 6);
        assertEquals("INDEX-SPX", idx.toString());
        // toNiceString writes this index's type as E, where toString writes INDEX.
        assertEquals("E-SPX", idx.toNiceString());
        assertNotEquals(opt, new Contract().read("AAPL", 20241018, 230000, false));
        // A contract read from a root alone equals neither an option nor an index with that root.
        assertNotEquals(new Contract().read("AAPL"), opt);
        assertNotEquals(new Contract().read("SPX"), idx);
    }

    @Test
    void badSizesAreRefused() {
        byte[] b = new Contract().read("MSFT").toBytes();
        // A length one short of what toBytes wrote is refused.
        assertThrows(IllegalStateException.class, () -> new Contract().fromBytes(b, 0, b.length - 1));
        // A 17-letter root is refused when the bytes are written.
        assertThrows(IllegalStateException.class, () -> new Contract().read("ABCDEFGHIJKLMNOPQ").toBytes());
    }

    @Test
    void flatFileEntriesBecomeContracts() {
        // The option record is a root length byte, the root, expiration and strike as ints, and
        // the right as a character: 1+3+4+4+1=13 bytes for SPY.
        ByteBuffer opt = ByteBuffer.allocate(13).put((byte) 3).put("SPY".getBytes()).putInt(20241018).putInt(570000).put((byte) 'P');
        Entry e = new OptionEntry().newEntry().fromBytes(opt.flip());
        assertEquals("OPTION-SPY-20241018-570000-P", new Contract().read((OptionEntry) e).toString());
        // A stock record is just the root length and the root.
        Entry s = new StockEntry().newEntry().fromBytes(ByteBuffer.wrap(new byte[]{4, 'M', 'S', 'F', 'T'}));
        assertEquals("STOCK-MSFT", new Contract().read((StockEntry) s).toString());
    }
}
