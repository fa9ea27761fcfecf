package net.jalrotro.terminal.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.stubs.StandIns;
import net.jalrotro.terminal.RunningTerminal;
import net.jalrotro.terminal.api.types.MessageType;

import org.junit.jupiter.api.Test;

/** The live paths: the WebSocket, the stream socket and the streaming connection's reconnect. */
class StreamTest extends RunningTerminal {

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), for the first element matching p.
     * It rescans the whole list each time, so a match may arrive in any order. The failure message
     * shows everything received.
     */
    static <T> T await(List<T> got, Predicate<T> p) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (T x : got) {
                if (p.test(x)) {
                    return x;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing matched in: " + got);
    }

    @Test
    void webSocketSubscriptionsBringTheirTicks() throws Exception {
        // Listener callbacks add to this list on the client's threads while the test thread reads
        // it.
        List<JsonObject> got = new CopyOnWriteArrayList<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + t.ws + "/v1/events"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        got.add(JsonParser.parseString(data.toString()).getAsJsonObject());
                        // The default onText requests the next message; without that call the
                        // listener would receive no more.
                        return WebSocket.Listener.super.onText(w, data, last);
                    }
                }).join();
        // Sends four messages: a stock quote for AAPL (id 1), an option trade (id 2), the unknown
        // root ZZZ (id 3), which must get ERROR, and a STREAM with no type or contract, which must
        // produce 'Invalid WebSocket Message Received'.
        ws.sendText("{\"msg_type\":\"STREAM\",\"sec_type\":\"STOCK\",\"req_type\":\"QUOTE\",\"add\":true,\"id\":1,"
                + "\"contract\":{\"root\":\"AAPL\"}}", true).join();
        ws.sendText("{\"msg_type\":\"STREAM\",\"sec_type\":\"OPTION\",\"req_type\":\"TRADE\",\"add\":true,\"id\":2,"
                + "\"contract\":{\"root\":\"AAPL\",\"expiration\":20241018,\"strike\":230000,\"right\":\"C\"}}", true).join();
        ws.sendText("{\"msg_type\":\"STREAM\",\"sec_type\":\"STOCK\",\"req_type\":\"QUOTE\",\"add\":true,\"id\":3,"
                + "\"contract\":{\"root\":\"ZZZ\"}}", true).join();
        ws.sendText("{\"msg_type\":\"STREAM\",\"add\":true}", true).join();
        await(got, o -> o.toString().contains("\"response\":\"SUBSCRIBED\",\"req_id\":2"));
        await(got, o -> o.toString().contains("\"response\":\"ERROR\",\"req_id\":3"));
        t.await("Invalid WebSocket Message Received");
        // The quote must be AAPL's at 34200000 on 20241001, with decimal prices. The contract of a
        // stock shows only security_type and root.
        JsonObject q = await(got, o -> o.has("quote"));
        assertEquals("{\"ms_of_day\":34200000,\"bid_size\":300,\"bid_exchange\":3,\"bid\":226.5,\"bid_condition\":0,"
                + "\"ask_size\":100,\"ask_exchange\":1,\"ask\":226.55,\"ask_condition\":0,\"date\":20241001}", q.get("quote").toString());
        assertEquals("{\"security_type\":\"STOCK\",\"root\":\"AAPL\"}", q.get("contract").toString());
        // Sequence 1070 picks the option trade at 5.08 out of the ticks for id 2.
        JsonObject tr = await(got, o -> o.has("trade") && o.getAsJsonObject("trade").get("sequence").getAsInt() == 1070);
        assertEquals(5.08, tr.getAsJsonObject("trade").get("price").getAsDouble());
        assertEquals(20241018, tr.getAsJsonObject("contract").get("expiration").getAsInt());
        // The bar with count 2 spans two trades. It opens and peaks at 5.13, ends at 5.08 and has
        // volume 800, that is 500 from the 5.08 trade plus 300 from the other.
        JsonObject bar = await(got, o -> o.has("ohlc") && o.getAsJsonObject("ohlc").get("count").getAsInt() == 2);
        assertEquals("{\"ms_of_day\":34260500,\"open\":5.13,\"high\":5.13,\"low\":5.08,\"close\":5.08,\"volume\":800,"
                + "\"count\":2,\"date\":20241001}", bar.get("ohlc").toString());
        await(got, o -> o.toString().contains("\"type\":\"STATUS\",\"status\":\"CONNECTED\""));

        // STREAM_BULK carries no contract, yet MSFT trades must arrive, although no MSFT contract
        // was named.
        ws.sendText("{\"msg_type\":\"STREAM_BULK\",\"sec_type\":\"STOCK\",\"req_type\":\"TRADE\",\"add\":true,\"id\":4}", true).join();
        await(got, o -> o.has("trade") && o.getAsJsonObject("contract").get("root").getAsString().equals("MSFT"));
        // STOP must be answered by a message whose header has type STATE and state STOP.
        ws.sendText("{\"msg_type\":\"STOP\"}", true).join();
        await(got, o -> o.getAsJsonObject("header").get("type").getAsString().equals("STATE")
                && o.getAsJsonObject("header").get("state").getAsString().equals("STOP"));
        ws.abort();
    }

    /** One stream-socket message: its type, its contract's root, whether that is an option, and its payload. */
    record Msg(StreamMsgType type, String root, boolean option, byte[] data) {
        /**
         * Reads a type byte, then a contract whose length is the next byte, then a payload whose
         * size this test fixes by type: 44 for QUOTE down to 0 for START and STOP, and 4 for any
         * other type. The root is con[1] bytes from offset 2, and a contract longer than 3 plus
         * that length counts as an option.
         */
        static Msg read(DataInputStream in) throws IOException {
            StreamMsgType type = StreamMsgType.of(in.readUnsignedByte());
            byte[] con = new byte[in.readUnsignedByte()];
            in.readFully(con);
            int len = switch (type) {
                case QUOTE -> 44;
                case TRADE -> 32;
                case OHLCVC -> 36;
                case OPEN_INTEREST -> 12;
                case REQ_RESPONSE -> 8;
                case START, STOP -> 0;
                default -> 4;
            };
            byte[] data = new byte[len];
            in.readFully(data);
            return new Msg(type, new String(con, 2, con[1]), con.length > 3 + con[1], data);
        }

        /**
         * Returns payload value i as a big-endian int at byte i*4; for example, at(3) reads bytes
         * 12 to 15.
         */
        int at(int i) {
            return java.nio.ByteBuffer.wrap(data).getInt(i * 4);
        }
    }

    /**
     * Starts a thread that appends each message read until the socket closes or a read fails,
     * which ends the loop without error. Returns the list that thread fills.
     */
    static List<Msg> reader(Socket s) {
        List<Msg> got = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    got.add(Msg.read(in));
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        return got;
    }

    @Test
    void streamSocketGetsTicksPingsAndRecoversAfterAReconnect() throws Exception {
        try (Socket s = new Socket("127.0.0.1", t.stream)) {
            List<Msg> got = reader(s);
            // Sends four requests, one per line: REQ 101 for MSFT stock (ID 9), REQ 103 for
            // options with no contract (ID 10), REQ 101 for an AAPL option (ID 11) and REQ 101 for
            // AAPL stock (ID 12).
            s.getOutputStream().write(("MSG_CODE=" + MessageType.STREAM_REQ.code()
                    + "&ID=9&SEC=STOCK&REQ=101&ROOT=MSFT\nMSG_CODE=" + MessageType.STREAM_REQ.code()
                    + "&ID=10&SEC=OPTION&REQ=103\nMSG_CODE=" + MessageType.STREAM_REQ.code()
                    + "&ID=11&SEC=OPTION&REQ=101&ROOT=AAPL&EXP=20241018&STRIKE=230000&RIGHT=C\nMSG_CODE="
                    + MessageType.STREAM_REQ.code() + "&ID=12&SEC=STOCK&REQ=101&ROOT=AAPL\n").getBytes());
            Msg q = await(got, m -> m.type() == StreamMsgType.QUOTE && m.root().equals("MSFT"));
            assertEquals(34200000, q.at(0));
            assertEquals(42027, q.at(3));
            Msg oi = await(got, m -> m.type() == StreamMsgType.OPEN_INTEREST);
            assertEquals("AAPL", oi.root());
            assertEquals(1900, oi.at(1));
            await(got, m -> m.type() == StreamMsgType.PING);
            // The REQ_RESPONSE for ID 10 must carry 0 as its second int.
            await(got, m -> m.type() == StreamMsgType.REQ_RESPONSE && m.at(0) == 10 && m.at(1) == 0);

            t.fpss.stop();
            await(got, m -> m.type() == StreamMsgType.DISCONNECTED);
            got.clear();
            t.fpss = StandIns.streaming(t.fpssPort);
            t.await("[FPSS] CONNECTED", 2);
            await(got, m -> m.type() == StreamMsgType.RECONNECTED);
            Msg again = await(got, m -> m.type() == StreamMsgType.QUOTE && m.root().equals("MSFT"));
            assertEquals(34200000, again.at(0));
            await(got, m -> m.type() == StreamMsgType.QUOTE && m.root().equals("AAPL") && m.option());
            await(got, m -> m.type() == StreamMsgType.QUOTE && m.root().equals("AAPL") && !m.option());
            // At least one REQ_RESPONSE must carry -1 as its first int, not any request ID sent
            // above.
            assertTrue(got.stream().anyMatch(m -> m.type() == StreamMsgType.REQ_RESPONSE && m.at(0) == -1));
        }
    }
}
