/*
 * Maps the two stream-response codes, held as shorts, to their constants and back.
 */
package net.jalrotro.enums;

public enum StreamResponseType {
    SUBSCRIBED(0), ERROR(1);

    private final short code;

    StreamResponseType(int code) {
        this.code = (short) code;
    }

    public short code() {
        return code;
    }

    /**
     * Returns null for a code that no constant uses.
     */
    public static StreamResponseType from(short code) {
        // Scans both constants in order; a code that neither uses gives null.
        for (StreamResponseType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
