package net.jalrotro.terminal.dev;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A contract's entry in a flat file's index. Its bytes start with the root: a length byte, then
 * the ASCII root; an option's entry goes on as OptionEntry says.
 */
public abstract class Entry {

    protected String root;

    /** A new, empty entry of the same kind. */
    public abstract Entry newEntry();

    /** Fills this entry from the buffer's bytes between its position and limit. */
    public Entry fromBytes(ByteBuffer in) {
        byte[] r = new byte[in.get()];
        in.get(r);
        root = new String(r, StandardCharsets.US_ASCII);
        return this;
    }

    public String getRoot() {
        return root;
    }
}
