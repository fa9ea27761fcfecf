package net.jalrotro.terminal.net;

import java.nio.ByteBuffer;

import net.jalrotro.Tick;

/**
 * Reads ticks in the FIT encoding. A record is a varint field count, then that many zigzag
 * varints (7 bits a byte, low bits first, the top bit set on every byte but the last; zigzag maps
 * 0, -1, 1, -2 ... to 0, 1, 2, 3 ...). A block of records is read as absolute values until
 * isFirst(true) says that its first tick has been read: the records after it are changes to the
 * tick before them (a historical reply's ticks). Flat-file blocks hold absolute records only.
 */
public class FITReader {

    private ByteBuffer in;
    private Tick last;
    private boolean pastFirst;

    public void open(byte[] data) {
        open(data, data.length);
    }

    public void open(byte[] data, int len) {
        in = ByteBuffer.wrap(data, 0, len);
        last = null;
        pastFirst = false;
    }

    /** True once the block's first tick is read: the next records are changes to the last tick. */
    public void isFirst(boolean pastFirst) {
        this.pastFirst = pastFirst;
    }

    /** The next tick, or null at the end of the block. */
    public Tick readTick() {
        if (!in.hasRemaining()) {
            return null;
        }
        Tick t = new Tick(readVarInt());
        int[] d = t.data();
        for (int i = 0; i < d.length; i++) {
            d[i] = readZigZag() + (pastFirst ? last.data()[i] : 0);
        }
        last = t;
        return t;
    }

    /** The tick that readTick returned last. */
    public Tick peek() {
        return last;
    }

    /** Reads one record's values as they stand into out and returns their count. */
    public int readChanges(int[] out) {
        int n = readVarInt();
        for (int i = 0; i < n; i++) {
            out[i] = readZigZag();
        }
        return n;
    }

    private int readZigZag() {
        int v = readVarInt();
        return (v >>> 1) ^ -(v & 1);
    }

    private int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            v |= (b & 0x7F) << shift;
            if (b >= 0) {
                return v;
            }
        }
    }
}
