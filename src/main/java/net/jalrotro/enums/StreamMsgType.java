package net.jalrotro.enums;

public enum StreamMsgType {
    CREDENTIALS(0), SESSION_TOKEN(1), PING(10), ERROR(11), DISCONNECTED(12), RECONNECTED(13),
    METADATA(14), CONTRACT(20), QUOTE(21), TRADE(22), OPEN_INTEREST(23), OHLCVC(24), START(30),
    STOP(31), REQ_RESPONSE(40), REMOVE_QUOTE(51), REMOVE_TRADE(52), REMOVE_OPEN_INTEREST(53);

    /** Written as one byte on the streaming connection and the stream socket. */
    private final int code;

    StreamMsgType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Returns null for a code that no constant uses.
     */
    public static StreamMsgType of(int code) {
        for (StreamMsgType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
