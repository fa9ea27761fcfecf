package net.jalrotro.terminal.dev;

import java.nio.ByteBuffer;

/** Where a contract's block lies in a flat file's data: a long start and a long size, in bytes. */
public record Location(long start, long size) {

    /** Reads a Location at the buffer's position. */
    public static Location to(ByteBuffer in) {
        return new Location(in.getLong(), in.getLong());
    }
}
