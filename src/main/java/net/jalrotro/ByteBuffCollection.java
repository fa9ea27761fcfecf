/*
 * Treats an ordered list of ByteBuffers as one byte sequence without merging them into a single
 * array. Each buffer is expected to be flipped, with position 0 and its data ending at its limit;
 * add flips a buffer that is not and logs a warning with the caller's stack. concat builds a new
 * collection whose list holds the same buffer objects as its inputs. size, writeTo and toString
 * walk the list in insertion order and read each buffer's backing array from index 0 up to its
 * limit.
 */
package net.jalrotro;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ByteBuffCollection {
    private static final Logger logger = LogManager.getLogger(ByteBuffCollection.class);
    private final List<ByteBuffer> buffers;

    public ByteBuffCollection() {
        this.buffers = new ArrayList<>();
    }

    public ByteBuffCollection(ByteBuffer bb) {
        this();
        add(bb);
    }

    private ByteBuffCollection(List<ByteBuffer> buffers) {
        this.buffers = new ArrayList<>(buffers);
    }

    public ByteBuffCollection add(ByteBuffer bb) {
        // A non-zero position means the buffer was written to but not flipped. flip moves the
        // limit to the current position and resets the position to 0; for example, after 10 bytes
        // are put, the limit becomes 10.
        if (bb.position() != 0) {
            String stackTrace = String.join("\n",
                    Stream.of(Thread.currentThread().getStackTrace()).map(StackTraceElement::toString).toList());
            logger.warn("Passed non-flipped ByteBuffer: {}", stackTrace);
            bb.flip();
        }
        buffers.add(bb); return this;
    }

    public static ByteBuffCollection concat(ByteBuffCollection bbc1, ByteBuffCollection bbc2) {
        // The check is by identity only, so two distinct collections that hold the same buffers
        // are still accepted.
        if (bbc1 == bbc2)
            throw new IllegalArgumentException("bbc1 and bbc2 are the same");
        // The new collection refers to the same buffer objects as both inputs, so later changes to
        // a buffer's contents show in all three collections.
        return new ByteBuffCollection(Stream.concat(bbc1.buffers.stream(), bbc2.buffers.stream()).toList());
    }

    public static ByteBuffCollection concat(ByteBuffCollection bbc, ByteBuffer bb) {
        // The buffer is appended without the flip check that add performs.
        return new ByteBuffCollection(Stream.concat(bbc.buffers.stream(), Stream.of(bb)).toList());
    }

    public long size() {
        long ret = 0;
        // This sums limits, not remaining bytes, so the total matches what writeTo writes.
        for (ByteBuffer bb : buffers)
            ret += bb.limit();
        return ret;
    }

    public long writeTo(OutputStream outputStream) throws IOException {
        Preconditions.checkNotNull(outputStream, "OutputStream cannot be null");
        long count = 0;
        for (ByteBuffer bb : buffers) {
            // Writing starts at array index 0 whatever the buffer's position, which is why add
            // insists on flipped buffers.
            outputStream.write(bb.array(), 0, bb.limit());
            count += bb.limit();
        }
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ByteBuffer bb : buffers) {
            sb.append(new String(bb.array(), 0, bb.limit()));
        }
        return sb.toString();
    }
}
