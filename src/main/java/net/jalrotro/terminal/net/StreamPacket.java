package net.jalrotro.terminal.net;

import net.jalrotro.enums.StreamMsgType;

/**
 * One message of the streaming connection, reused by the ring buffer: only the first len bytes
 * of data belong to the message.
 */
public class StreamPacket {

    private int code;
    private byte[] data;
    private int len;

    public StreamPacket(int code, byte[] data, int len) {
        this.code = code;
        this.data = data;
        this.len = len;
    }

    /** Refills this packet, growing its buffer when the payload does not fit. */
    void fill(int code, int len) {
        this.code = code;
        this.len = len;
        if (data.length < len) {
            data = new byte[Math.max(len, data.length * 2)];
        }
    }

    public StreamMsgType msg() {
        return StreamMsgType.of(code);
    }

    public byte[] data() {
        return data;
    }

    public int len() {
        return len;
    }
}
