/*
 * Holds a tick as a fixed-length int array whose element 0 is read as the time. serialize writes
 * the length followed by each int, and deserialize reads that format back. The read and readID
 * variants fill the array either by copying from an int array or by adding deltas to existing or
 * previous values. write emits the first n ints into a ByteBuffer.
 */
package net.jalrotro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Tick implements Cloneable {
    private final int[] data;

    private static final int DEFAULT_CAPACITY = 8;

    public Tick(int capacity) {
        data = new int[capacity];
    }

    /**
     * The argument array is copied, so later changes by the caller do not reach this tick.
     */
    public Tick(int[] data) {
        this.data = new int[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    public Tick serialize(DataOutputStream os) throws IOException {
        os.writeInt(data.length);
        for (int datum : data)
            os.writeInt(datum);
        return this;
    }

    public Tick readID(int... firstData) {
        // Skips firstData[0]; the rest is copied into data
        System.arraycopy(firstData, 1, this.data, 0, data.length);
        return this;
    }

    public static Tick deserialize(DataInputStream is) throws IOException {
        final int capacity = is.readInt();
        if (capacity < 0)
            throw new IOException("Invalid tick capacity: " + capacity);
        // The array starts with at most DEFAULT_CAPACITY slots and doubles as values arrive, so a
        // large length prefix allocates memory only as far as ints are actually present. For
        // example, a capacity of 20 grows the array 8, then 16, then 20. The 2L keeps the doubling
        // from overflowing int.
        int[] values = new int[Math.min(capacity, DEFAULT_CAPACITY)];
        for (int i = 0; i < capacity; i++) {
            if (i == values.length)
                values = Arrays.copyOf(values, (int) Math.min(capacity, 2L * values.length));
            values[i] = is.readInt();
        }
        return new Tick(values);
    }

    public Tick read(int... firstData) {
        System.arraycopy(firstData, 0, this.data, 0, data.length);
        return this;
    }

    /**
     * Delta decoding that skips firstData[0] and adds firstData[i] to data[i-1] for i from 1 to
     * len-1. For example, data [100,5] with firstData [9,3,2] and len 3 becomes [103,7].
     */
    public Tick readID(int[] firstData, int len) {
        for (int i = 1; i < len; i++) {
            data[i-1] = firstData[i] + data[i-1];
        }
        return this;
    }

    public Tick read(boolean keepDate, int... firstData) {
        // With keepDate set, one fewer int is copied, so the last element keeps its current value.
        if (keepDate) {
            if (data.length-1 >= 0) {
                System.arraycopy(firstData, 0, this.data, 0, data.length - 1);
            }
        } else {
            System.arraycopy(firstData, 0, this.data, 0, data.length);
        }
        return this;
    }

    /**
     * Sets the first len elements to the delta plus prev's value. It then copies prev's values
     * from index len onward, taking firstData.length - len of them. For example, with a firstData
     * length of 4 and len 2, data[0..1] are sums and data[2..3] come from prev.
     */
    public Tick read(int[] firstData, Tick prev, int len) {
        for (int i = 0; i < len; i++) {
            data[i] = firstData[i] + prev.data[i];
        }
        if (len != -1 && len != 0) {
            if (firstData.length - len >= 0) {
                System.arraycopy(prev.data, len, this.data, len, firstData.length - len);
            }
        }
        return this;
    }

    public void write(ByteBuffer buff, int size) {
        for (int i = 0; i < size; i++)
            buff.putInt(data[i]);
    }

    public void put(int key, int value) {
        // The key wraps modulo capacity; with capacity 8, key 10 lands in slot 2. A negative key
        // gives a negative index and throws.
        data[key % data.length] = value;
    }

    public int time() {
        return data[0];
    }

    public int capacity() {
        return data.length;
    }

    public int[] data() {
        // This returns the internal array itself, so writes to it change this tick.
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tick))
            return false;
        return Arrays.equals(data, ((Tick) o).data);
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }

    @Override
    public Tick clone() {
        return new Tick(data.clone());
    }
}
