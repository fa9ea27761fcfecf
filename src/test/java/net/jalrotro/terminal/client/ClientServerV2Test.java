/*
 * Talks to the running terminal's client port: requests are KEY=VALUE lines, answers a binary
 * header plus payload. It checks the old-version warning, a stock history answer of ticks, and a
 * root list sent as text. It also checks bulk answers that put each contract before its tick, an
 * error answer for a date without data, and finally that KILL ends the terminal. All tests share
 * one terminal from RunningTerminal.
 */
package net.jalrotro.terminal.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import net.jalrotro.terminal.RunningTerminal;
import net.jalrotro.terminal.api.types.MessageType;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Only the kill test has an Order, Integer.MAX_VALUE, so it runs after the others and they still
 * find the terminal running.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientServerV2Test extends RunningTerminal {

    /** One answer: its 20-byte header's type, id, error and field count, then the payload. */
    record Answer(short type, long id, short error, byte fmtLen, byte[] data) {
        /**
         * The header is a 2-byte type, 8-byte id, 2 skipped bytes, 2-byte error, 1 skipped byte,
         * 1-byte field count and 4-byte payload length: 2+8+2+2+1+1+4=20. All are read big-endian.
         */
        static Answer read(DataInputStream in) throws IOException {
            short type = in.readShort();
            long id = in.readLong();
            in.readShort();
            short error = in.readShort();
            in.readByte();
            byte fmtLen = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Answer(type, id, error, fmtLen, data);
        }

        /**
         * The wrapped buffer is big-endian like the DataInputStream reads above, and a trailing
         * partial int would be dropped by the division.
         */
        int[] ints() {
            int[] out = new int[data.length / 4];
            java.nio.ByteBuffer.wrap(data).asIntBuffer().get(out);
            return out;
        }
    }

    /**
     * Each request goes out as one text line ending in a newline.
     */
    static void send(Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + "\n").getBytes());
        out.flush();
    }

    @Test
    void histRequestIsAnsweredWithTicksAndListsAsText() throws Exception {
        try (Socket s = new Socket("127.0.0.1", t.client)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // An old API version makes the terminal print a warning on its console, which is read
            // from the process output rather than the socket.
            send(s, "MSG_CODE=" + MessageType.VERSION.code() + "&VERSION=0.9.1");
            t.await("Your API (v0.9.1) is out of date!");
            send(s, "MSG_CODE=" + MessageType.HIST.code() + "&ID=5&SEC=STOCK&REQ=101&ROOT=MSFT&START_DATE=20241002");
            Answer a = Answer.read(in);
            assertEquals(MessageType.HIST.code(), a.type());
            assertEquals(5, a.id());
            // Each tick is eleven ints, so 33 ints are three ticks. Ints 22 to 33 are the last
            // tick, which ends with the requested date.
            assertEquals(11, a.fmtLen());
            int[] ticks = a.ints();
            assertEquals(33, ticks.length);
            assertArrayEquals(new int[]{36000000, 800, 7, 42028, 0, 800, 1, 42029, 0, 8, 20241002},
                    java.util.Arrays.copyOfRange(ticks, 22, 33));
            // ALL_ROOTS is answered with text, the roots joined by commas, rather than ints.
            send(s, "MSG_CODE=" + MessageType.ALL_ROOTS.code() + "&ID=6&SEC=OPTION");
            a = Answer.read(in);
            assertEquals(MessageType.ALL_ROOTS.code(), a.type());
            assertEquals("AAPL,SPY", new String(a.data()));
        }
    }

    @Test
    void bulkRequestIsOneHistAnswerOfContractsWithTheirTicksAndTheNextRequestGetsItsOwn() throws Exception {
        try (Socket s = new Socket("127.0.0.1", t.client)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // A bulk request is answered with the HIST type, not HIST_BULK.
            send(s, "MSG_CODE=" + MessageType.HIST_BULK.code() + "&ID=8&SEC=OPTION&REQ=101&ROOT=SPY&EXP=20241018&START_DATE=20241002");
            Answer a = Answer.read(in);
            assertEquals(MessageType.HIST.code(), a.type());
            assertEquals(8, a.id());
            // Each row is 18 ints, seven for the contract and eleven for its tick as in a stock
            // answer. 54 ints are three rows, and 36 to 54 is the last.
            assertEquals(18, a.fmtLen());
            int[] ints = a.ints();
            assertEquals(3 * 18, ints.length);
            assertArrayEquals(new int[]{1397774592, 0, 0, 0, 20241018, 570000, 1,
                    36000000, 200, 3, 827, 0, 400, 3, 829, 0, 8, 20241002}, java.util.Arrays.copyOfRange(ints, 36, 54));
            send(s, "MSG_CODE=" + MessageType.CONTRACT_BULK.code() + "&ID=9&SEC=OPTION&REQ=201&ROOT=AAPL&START_DATE=20241001");
            a = Answer.read(in);
            assertEquals(MessageType.HIST.code(), a.type());
            assertEquals(9, a.id());
            // A contract list is seven ints per row with no tick. Here two rows come back,
            // differing in their last two fields.
            assertEquals(7, a.fmtLen());
            assertArrayEquals(new int[]{1094799436, 0, 0, 0, 20241018, 230000, 1, 1094799436, 0, 0, 0, 20241018, 220000, 0}, a.ints());
        }
    }

    @Test
    void aDateWithoutDataIsAnErrorAndTheSameAddressIsServedAgain() throws Exception {
        try (Socket s = new Socket("127.0.0.1", t.client)) {
            // This date gives an ERROR answer that carries the request's id. The payload is the
            // ErrorMsg name, a colon and the message text.
            send(s, "MSG_CODE=" + MessageType.HIST.code() + "&ID=7&SEC=STOCK&REQ=101&ROOT=AAPL&START_DATE=20241009");
            Answer a = Answer.read(new DataInputStream(s.getInputStream()));
            assertEquals(MessageType.ERROR.code(), a.type());
            assertEquals(7, a.id());
            assertEquals(1, a.error());
            assertEquals("NO_DATA:No data for the request.", new String(a.data()));
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void killLineEndsTheTerminal() throws Exception {
        try (Socket s = new Socket("127.0.0.1", t.client)) {
            // KILL needs no ID or other pair, and the terminal process must exit within 10 s.
            send(s, "MSG_CODE=" + MessageType.KILL.code());
            assertTrue(t.proc.waitFor(10, TimeUnit.SECONDS));
        }
    }
}
