/*
 * Maps the historical connection's message codes to constants and back; PacketStream writes code()
 * as a short before each message and turns the short it reads back into a constant through from.
 */
package net.jalrotro.terminal.api.types;

public enum MessageType {
    CREDENTIALS(0), SESSION_TOKEN(1), VERSION(2), PING(3), ERROR(4), DISCONNECTED(5),
    RECONNECTED(6), METADATA(7), KILL(8), HIST(100), AT_TIME(101), LAST(102), HIST_BULK(103),
    LAST_BULK(104), CONTRACT_BULK(105), ALL_ROOTS(110), ALL_DATES(111), ALL_DATES_BULK(112),
    ALL_EXPIRATIONS(113), ALL_STRIKES(114), FLAT_FILE(120), FLAT_FILE_END(121), STREAM_REQ(130),
    STREAM_REMOVE(131);

    private final short code;

    MessageType(int code) {
        this.code = (short) code;
    }

    public short code() {
        return code;
    }

    /**
     * Returns null for a code that no constant uses.
     */
    public static MessageType from(int code) {
        // Scans every constant in order; the codes are distinct, so the first match is the only
        // one: 113 gives ALL_EXPIRATIONS.
        for (MessageType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
