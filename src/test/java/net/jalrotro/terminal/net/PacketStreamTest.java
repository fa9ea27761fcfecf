/*
 * Writes packets into a byte array and reads them back. PacketStream packets carry a MessageType,
 * an id and the data. PacketStream2 packets carry a StreamMsgType and a given length of data, and
 * are read into one reused StreamPacket whose 256-byte array must grow. Reading past the last
 * packet throws EOFException in both cases.
 */
package net.jalrotro.terminal.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.io.Packet;

import org.junit.jupiter.api.Test;

class PacketStreamTest {

    @Test
    void packetsRoundTripUpToTheBufferLimitAndUnknownCodesReadAsNull() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketStream w = new PacketStream(InputStream.nullInputStream(), out);
        // The buffer is not flipped, so its position sits at 6 after the puts. The packet read
        // back must still hold all six bytes.
        ByteBuffer filled = ByteBuffer.allocate(6).putShort((short) 7).putInt(9);
        w.write(MessageType.VERSION, -1, filled);
        w.write(MessageType.HIST, 42, ByteBuffer.wrap("abc".getBytes()));
        // The 14 zero bytes after the two packets are read as one more packet. The byte at offset
        // 1 into them is set to 99, which must give a null clientMsg; the stream then ends with
        // EOFException.
        byte[] bytes = Arrays.copyOf(out.toByteArray(), out.size() + 14);
        bytes[out.size() + 1] = 99;

        PacketStream r = new PacketStream(new ByteArrayInputStream(bytes), OutputStream.nullOutputStream());
        Packet a = r.read();
        assertEquals(MessageType.VERSION, a.clientMsg());
        assertEquals(-1, a.id());
        assertArrayEquals(filled.array(), a.data());
        Packet b = r.read();
        assertEquals(42, b.id());
        assertEquals("abc", new String(b.data()));
        assertNull(r.read().clientMsg());
        assertThrows(EOFException.class, r::read);
    }

    @Test
    void streamPacketsRoundTripIntoAReusedPacketThatGrows() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketStream2 w = new PacketStream2(InputStream.nullInputStream(), out);
        byte[] big = new byte[1000];
        big[999] = 5;
        // The length given is 1, so only one of the three bytes makes up the packet, and len reads
        // back as 1.
        w.write(StreamMsgType.PING, new byte[]{1, 2, 3}, 1);
        w.write(StreamMsgType.QUOTE, big, big.length);

        PacketStream2 r = new PacketStream2(new ByteArrayInputStream(out.toByteArray()), OutputStream.nullOutputStream());
        // The 256-byte array is smaller than the 1000-byte QUOTE, so readCopy must grow it. Byte
        // 999 checks that the tail was copied.
        StreamPacket p = new StreamPacket(0, new byte[256], -1);
        r.readCopy(p);
        assertEquals(StreamMsgType.PING, p.msg());
        assertEquals(1, p.len());
        r.readCopy(p);
        assertEquals(StreamMsgType.QUOTE, p.msg());
        assertEquals(1000, p.len());
        assertEquals(5, p.data()[999]);
        assertThrows(EOFException.class, () -> r.readCopy(p));
    }
}
