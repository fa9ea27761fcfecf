package net.jalrotro.terminal.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalrotro.enums.StreamMsgType;

/**
 * The streaming connection's framing. Each message: a StreamMsgType code byte, an int payload
 * length, then the payload.
 */
public class PacketStream2 {

    private final DataInputStream in;
    private final DataOutputStream out;

    public PacketStream2(InputStream in, OutputStream out) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    /** Blocks for the next message and reads it into p; EOFException when the other side has closed. */
    public void readCopy(StreamPacket p) throws IOException {
        int code = in.readUnsignedByte();
        int len = in.readInt();
        p.fill(code, len);
        in.readFully(p.data(), 0, len);
    }

    public synchronized void write(StreamMsgType msg, byte[] data, int len) throws IOException {
        out.writeByte(msg.code());
        out.writeInt(len);
        out.write(data, 0, len);
        out.flush();
    }
}
