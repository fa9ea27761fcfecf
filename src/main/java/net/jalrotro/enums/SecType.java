package net.jalrotro.enums;

public enum SecType {
    STOCK(0), OPTION(1), INDEX(2), RATE(3);

    /** Written as one byte in contracts and stream requests. */
    private final int code;

    SecType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Returns null for a code that no constant uses.
     */
    public static SecType of(byte code) {
        for (SecType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        return null;
    }
}
