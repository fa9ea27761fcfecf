package net.jalrotro.terminal.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.io.Packet;

/**
 * The historical connection's framing. Each message: a short MessageType code, a long request id
 * (-1 for none), an int payload length, then the payload.
 */
public class PacketStream {

    private final DataInputStream in;
    private final DataOutputStream out;

    public PacketStream(InputStream in, OutputStream out) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    /** Blocks for the next message; EOFException when the other side has closed. */
    public Packet read() throws IOException {
        short code = in.readShort();
        long id = in.readLong();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Packet(MessageType.from(code), id, data);
    }

    /** Sends the buffer's bytes from 0 to its limit. */
    public synchronized void write(MessageType msg, long id, ByteBuffer data) throws IOException {
        out.writeShort(msg.code());
        out.writeLong(id);
        out.writeInt(data.limit());
        out.write(data.array(), data.arrayOffset(), data.limit());
        out.flush();
    }
}
