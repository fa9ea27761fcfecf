package net.jalrotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.jalrotro.enums.DataType;
import net.jalrotro.enums.RemoveReason;
import net.jalrotro.enums.ReqArg;
import net.jalrotro.enums.SecType;
import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.enums.StreamResponseType;
import net.jalrotro.terminal.Contract;
import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.io.Packet;
import net.jalrotro.terminal.net.PacketStream;
import net.jalrotro.terminal.net.PacketStream2;
import net.jalrotro.terminal.net.StreamPacket;
import net.jalrotro.terminal.types.DataRequest;

/**
 * STAND-INS, not the real services: small local replacements for the upstream servers, the
 * sign-in site and the identity API, which can't be reached from here. They speak the terminal's
 * own protocols over TLS on 127.0.0.1 (key store stubs/standin.jks, trusted by client.jks) and
 * answer from the csv files in stubs/data.
 *
 * <p>Run from the repository root: StandIns MDDS_PORT FPSS_PORT [HTTPS_PORT]. Login: any email
 * with the password "default" (free access) is let in with a bundle of FREE plans; any other
 * password is refused with DISCONNECTED INVALID_CREDENTIALS.
 */
public class StandIns {

    private static final String BUNDLE = "{\"stock\":\"FREE\",\"option\":\"FREE\",\"index\":\"FREE\",\"rate\":\"FREE\"}";

    /** The rows of each data file (key SEC-REQ_TYPE), and each file's tick fields. */
    static final Map<String, List<Row>> DATA = new LinkedHashMap<>();
    static final Map<String, List<DataType>> FORMATS = new LinkedHashMap<>();

    /** The bodies that the identity API has received, oldest first. */
    public static final List<String> UPSERTS = new CopyOnWriteArrayList<>();

    record Row(Contract con, int[] tick) {
        int date() {
            return tick[tick.length - 1];
        }
    }

    public static void main(String[] args) throws Exception {
        historical(Integer.parseInt(args[0]));
        streaming(Integer.parseInt(args[1]));
        if (args.length > 2) {
            https(Integer.parseInt(args[2]));
        }
        System.out.println("Stand-ins ready: historical " + args[0] + ", streaming " + args[1]
                + (args.length > 2 ? ", sign-in and identity API " + args[2] : ""));
    }

    static synchronized void load() throws IOException {
        if (!DATA.isEmpty()) {
            return;
        }
        try (var files = Files.list(Path.of("stubs", "data"))) {
            for (Path f : files.sorted().toList()) {
                List<String> lines = Files.readAllLines(f);
                String key = f.getFileName().toString().replace(".csv", "");
                String[] head = lines.get(0).split(",");
                List<DataType> fmt = new ArrayList<>();
                for (int i = 4; i < head.length; i++) {
                    fmt.add(DataType.valueOf(head[i].toUpperCase()));
                }
                FORMATS.put(key, fmt);
                List<Row> rows = new ArrayList<>();
                for (String line : lines.subList(1, lines.size())) {
                    String[] c = line.split(",", -1);
                    Contract con = c[1].isEmpty() ? new Contract().read(c[0], SecType.valueOf(key.split("-")[0]))
                            : new Contract().read(c[0], Integer.parseInt(c[1]), Integer.parseInt(c[2]), c[3].equals("C"));
                    int[] tick = new int[head.length - 4];
                    for (int i = 0; i < tick.length; i++) {
                        tick[i] = Integer.parseInt(c[i + 4]);
                    }
                    rows.add(new Row(con, tick));
                }
                DATA.put(key, rows);
            }
        }
    }

    static SSLContext ssl() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (var in = new FileInputStream("stubs/standin.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A login payload: a 0 byte, a short user length, the user, then the password. */
    static boolean login(byte[] data, int len) {
        ByteBuffer in = ByteBuffer.wrap(data, 0, len);
        in.get();
        int userLen = in.getShort();
        String pass = new String(data, 3 + userLen, len - 3 - userLen, StandardCharsets.UTF_8);
        return pass.equals("default");
    }

    static byte[] refusal() {
        return ByteBuffer.allocate(2).putShort(RemoveReason.INVALID_CREDENTIALS.code()).array();
    }

    /** Appends one FIT record: the count, then each value less the one in prev (if any), zigzagged. */
    public static void fit(ByteArrayOutputStream out, int[] values, int[] prev) {
        varInt(out, values.length);
        for (int i = 0; i < values.length; i++) {
            int v = values[i] - (prev == null ? 0 : prev[i]);
            varInt(out, (v << 1) ^ (v >> 31));
        }
    }

    private static void varInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    /** A TLS listener on 127.0.0.1 that serves each connection on its own thread until stop. */
    public abstract static class Server {
        private final ServerSocket socket;
        private final List<Socket> open = new CopyOnWriteArrayList<>();
        /** While set, the historical stand-in reads requests and leaves them unanswered. */
        public volatile boolean hold;

        Server(int port) throws Exception {
            load();
            socket = ssl().getServerSocketFactory().createServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        Socket s = socket.accept();
                        open.add(s);
                        new Thread(() -> {
                            try (s) {
                                serve(s);
                            } catch (Exception e) {
                                // the connection ended
                            }
                            open.remove(s);
                        }).start();
                    } catch (IOException e) {
                        // closed by stop
                    }
                }
            }).start();
        }

        abstract void serve(Socket s) throws Exception;

        /** Closes the listener and every connection. */
        public void stop() throws IOException {
            socket.close();
            for (Socket s : open) {
                s.close();
            }
        }
    }

    /** The historical server: PacketStream messages, each request answered from the data files. */
    public static Server historical(int port) throws Exception {
        return new Server(port) {
            @Override
            void serve(Socket s) throws Exception {
                PacketStream ps = new PacketStream(s.getInputStream(), s.getOutputStream());
                while (true) {
                    Packet p = ps.read();
                    if (p.clientMsg() == MessageType.CREDENTIALS) {
                        if (!login(p.data(), p.data().length)) {
                            ps.write(MessageType.DISCONNECTED, -1, ByteBuffer.wrap(refusal()));
                            return;
                        }
                        ps.write(MessageType.SESSION_TOKEN, -1, ByteBuffer.wrap(Long.toHexString(System.nanoTime()).getBytes()));
                        ps.write(MessageType.METADATA, -1, ByteBuffer.wrap(BUNDLE.getBytes()));
                    } else if (p.clientMsg() != MessageType.PING && p.clientMsg() != MessageType.VERSION && !hold) {
                        answer(ps, p.clientMsg(), p.id(), new DataRequest(new String(p.data())));
                    }
                }
            }
        };
    }

    /** The rows of the request's security (and request type, when given) that its arguments match. */
    static List<Row> select(DataRequest req) {
        List<Row> out = new ArrayList<>();
        int start = req.getInt(ReqArg.START_DATE);
        int end = req.hasArg(ReqArg.END_DATE) ? req.getInt(ReqArg.END_DATE) : start;
        DATA.forEach((key, rows) -> {
            if (!key.startsWith(req.getSecType() + "-") || req.hasArg(ReqArg.REQ) && !key.endsWith("-" + req.getType())) {
                return;
            }
            for (Row r : rows) {
                Contract c = r.con();
                if ((!req.hasArg(ReqArg.ROOT) || c.root.equalsIgnoreCase(req.getStr(ReqArg.ROOT)))
                        && (!req.hasArg(ReqArg.EXP) || c.exp == req.getInt(ReqArg.EXP))
                        && (!req.hasArg(ReqArg.STRIKE) || c.strike == req.getInt(ReqArg.STRIKE))
                        && (!req.hasArg(ReqArg.RIGHT) || c.isCall == req.getStr(ReqArg.RIGHT).toUpperCase().startsWith("C"))
                        && (start == 0 || r.date() >= start && r.date() <= end)) {
                    out.add(r);
                }
            }
        });
        return out;
    }

    /** Ticks as a HIST reply holds them: the first absolute, the others changes to the one before. */
    static byte[] ticks(List<int[]> ticks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] prev = null;
        for (int[] t : ticks) {
            fit(out, t, prev);
            prev = t;
        }
        return out.toByteArray();
    }

    /** The contract's root in four ints of ASCII, an option's expiration, strike and right, then the tick. */
    static int[] bulkInts(Contract c, int[] tick) {
        ByteBuffer b = ByteBuffer.allocate(16 + (c.isOption() ? 12 : 0) + 4 * tick.length);
        b.put(c.root.getBytes(StandardCharsets.US_ASCII)).position(16);
        if (c.isOption()) {
            b.putInt(c.exp).putInt(c.strike).putInt(c.isCall ? 1 : 0);
        }
        b.asIntBuffer().put(tick);
        int[] out = new int[b.capacity() / 4];
        b.rewind().asIntBuffer().get(out);
        return out;
    }

    static String distinct(List<Row> rows, Function<Row, Object> f) {
        return rows.stream().map(f).map(String::valueOf).collect(Collectors.toCollection(TreeSet::new))
                .stream().collect(Collectors.joining(","));
    }

    static void answer(PacketStream ps, MessageType msg, long id, DataRequest req) throws IOException {
        List<Row> rows = select(req);
        if (msg == MessageType.AT_TIME) {
            Map<Integer, Row> byDay = new LinkedHashMap<>();
            for (Row r : rows) {
                if (r.tick()[0] <= req.getInt(ReqArg.MS_OF_DAY)) {
                    byDay.put(r.date(), r);
                }
            }
            rows = new ArrayList<>(byDay.values());
        } else if (msg == MessageType.LAST && !rows.isEmpty()) {
            rows = rows.subList(rows.size() - 1, rows.size());
        }
        if (rows.isEmpty()) {
            ps.write(MessageType.ERROR, id, ByteBuffer.wrap("NO_DATA:No data for the request.".getBytes()));
            return;
        }
        Map<Contract, List<Row>> byCon = rows.stream().collect(Collectors.groupingBy(Row::con, LinkedHashMap::new, Collectors.toList()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (msg) {
            case HIST, AT_TIME, LAST -> out.write(ticks(rows.stream().map(Row::tick).toList()));
            case CONTRACT_BULK, HIST_BULK, LAST_BULK -> {
                // The bulk form that RESTServer writes down: FIT ticks of the contract's ints and the tick's.
                List<int[]> ticks = new ArrayList<>();
                byCon.forEach((c, list) -> {
                    for (Row r : msg == MessageType.HIST_BULK ? list : list.subList(list.size() - 1, list.size())) {
                        ticks.add(bulkInts(c, msg == MessageType.CONTRACT_BULK ? new int[0] : r.tick()));
                    }
                });
                out.write(ticks(ticks));
            }
            case ALL_ROOTS -> out.write(distinct(rows, r -> r.con().root).getBytes());
            case ALL_DATES, ALL_DATES_BULK -> out.write(distinct(rows, Row::date).getBytes());
            case ALL_EXPIRATIONS -> out.write(distinct(rows, r -> r.con().exp).getBytes());
            case ALL_STRIKES -> out.write(distinct(rows, r -> r.con().strike).getBytes());
            case FLAT_FILE -> {
                flatFile(ps, id, req, byCon);
                return;
            }
            default -> {
                ps.write(MessageType.ERROR, id, ByteBuffer.wrap(("INVALID_PARAMS:Unsupported request " + msg).getBytes()));
                return;
            }
        }
        ps.write(msg, id, ByteBuffer.wrap(out.toByteArray()));
    }

    /**
     * A day's file: a header (the format's DataType codes, the index length, the data length),
     * the index (per contract: a short entry length, the entry, the Location of its block), the
     * data (each contract's ticks, absolute FIT records), then FLAT_FILE_END.
     */
    static void flatFile(PacketStream ps, long id, DataRequest req, Map<Contract, List<Row>> byCon) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<Contract, List<Row>> e : byCon.entrySet()) {
            Contract c = e.getKey();
            ByteBuffer entry = ByteBuffer.allocate(1 + c.root.length() + (c.isOption() ? 9 : 0));
            entry.put((byte) c.root.length()).put(c.root.getBytes(StandardCharsets.US_ASCII));
            if (c.isOption()) {
                entry.putInt(c.exp).putInt(c.strike).put((byte) (c.isCall ? 'C' : 'P'));
            }
            long start = data.size();
            for (Row r : e.getValue()) {
                fit(data, r.tick(), null);
            }
            index.writeBytes(ByteBuffer.allocate(2).putShort((short) entry.capacity()).array());
            index.writeBytes(entry.array());
            index.writeBytes(ByteBuffer.allocate(16).putLong(start).putLong(data.size() - start).array());
        }
        List<DataType> fmt = FORMATS.get(req.getSecType() + "-" + req.getType());
        ByteBuffer head = ByteBuffer.allocate(4 + 4 * fmt.size() + 16).putInt(fmt.size());
        fmt.forEach(d -> head.putInt(d.code()));
        head.putLong(index.size()).putLong(data.size());
        ps.write(MessageType.FLAT_FILE, id, head);
        ps.write(MessageType.FLAT_FILE, id, ByteBuffer.wrap(index.toByteArray()));
        ps.write(MessageType.FLAT_FILE, id, ByteBuffer.wrap(data.toByteArray()));
        ps.write(MessageType.FLAT_FILE_END, id, ByteBuffer.allocate(0));
    }

    /**
     * The streaming server: PacketStream2 messages. After login it sends METADATA and START, and
     * PING every second. A subscription is answered with REQ_RESPONSE, CONTRACT and then the
     * contract's ticks, one every 100 ms: a record of the contract id and the values, absolute the
     * first time and changes after; a contract's first trade is followed by its OHLCVC bar.
     */
    public static Server streaming(int port) throws Exception {
        return new Server(port) {
            @Override
            void serve(Socket s) throws Exception {
                new Stream(new PacketStream2(s.getInputStream(), s.getOutputStream())).run();
            }
        };
    }

    static class Stream {
        private final PacketStream2 ps;
        private final Map<Contract, Integer> ids = new ConcurrentHashMap<>();
        private final Map<String, int[]> sent = new ConcurrentHashMap<>();
        private final Set<String> active = ConcurrentHashMap.newKeySet();
        private volatile boolean open = true;

        Stream(PacketStream2 ps) {
            this.ps = ps;
        }

        void run() throws Exception {
            StreamPacket p = new StreamPacket(0, new byte[256], -1);
            new Thread(() -> {
                while (open) {
                    try {
                        Thread.sleep(1000);
                        ps.write(StreamMsgType.PING, new byte[1], 1);
                    } catch (Exception e) {
                        open = false;
                    }
                }
            }).start();
            try {
                while (true) {
                    ps.readCopy(p);
                    handle(p.msg(), ByteBuffer.wrap(p.data(), 0, p.len()));
                }
            } finally {
                open = false;
            }
        }

        void handle(StreamMsgType msg, ByteBuffer in) throws Exception {
            switch (msg) {
                case CREDENTIALS -> {
                    if (!login(in.array(), in.limit())) {
                        ps.write(StreamMsgType.DISCONNECTED, refusal(), 2);
                        throw new IOException("refused");
                    }
                    ps.write(StreamMsgType.METADATA, BUNDLE.getBytes(), BUNDLE.length());
                    ps.write(StreamMsgType.START, new byte[0], 0);
                }
                case STOP -> {
                    active.clear();
                    synchronized (this) {
                        ids.clear();
                        sent.clear();
                    }
                    ps.write(StreamMsgType.STOP, new byte[0], 0);
                }
                case QUOTE, TRADE, OPEN_INTEREST, REMOVE_QUOTE, REMOVE_TRADE, REMOVE_OPEN_INTEREST -> {
                    int reqId = in.getInt();
                    String type = msg.name().replace("REMOVE_", "");
                    List<Row> rows = new ArrayList<>();
                    String key;
                    if (in.remaining() == 1) {
                        SecType sec = msg.name().endsWith("OPEN_INTEREST") ? SecType.OPTION : SecType.of(in.get());
                        key = type + ":" + sec;
                        rows.addAll(DATA.getOrDefault(sec + "-" + type, List.of()));
                    } else {
                        Contract c = new Contract().fromBytes(in.array(), 4, in.limit() - 4);
                        key = type + ":" + c;
                        for (Row r : DATA.getOrDefault(c.sec + "-" + type, List.of())) {
                            if (r.con().equals(c)) {
                                rows.add(r);
                            }
                        }
                    }
                    if (msg.name().startsWith("REMOVE_")) {
                        active.remove(key);
                        return;
                    }
                    StreamResponseType res = rows.isEmpty() ? StreamResponseType.ERROR : StreamResponseType.SUBSCRIBED;
                    ps.write(StreamMsgType.REQ_RESPONSE, ByteBuffer.allocate(8).putInt(reqId).putInt(res.code()).array(), 8);
                    if (!rows.isEmpty()) {
                        active.add(key);
                        new Thread(() -> send(msg, key, rows)).start();
                    }
                }
                default -> {
                }
            }
        }

        private void send(StreamMsgType msg, String key, List<Row> rows) {
            try {
                for (Row r : rows) {
                    Thread.sleep(100);
                    if (!active.contains(key) || !open) {
                        return;
                    }
                    tick(msg, r);
                }
            } catch (Exception e) {
                open = false;
            }
        }

        private synchronized void tick(StreamMsgType msg, Row r) throws IOException {
            Integer id = ids.get(r.con());
            if (id == null) {
                id = ids.size() + 1;
                ids.put(r.con(), id);
                byte[] con = r.con().toBytes();
                ps.write(StreamMsgType.CONTRACT, ByteBuffer.allocate(4 + con.length).putInt(id).put(con).array(), 4 + con.length);
            }
            int[] values = new int[r.tick().length + 1];
            values[0] = id;
            System.arraycopy(r.tick(), 0, values, 1, r.tick().length);
            int[] prev = msg == StreamMsgType.OPEN_INTEREST ? null : sent.put(msg + ":" + id, values);
            if (prev != null) {
                prev = prev.clone();
                prev[0] = 0;
            }
            write(msg, values, prev);
            if (msg == StreamMsgType.TRADE && prev == null) {
                int[] t = r.tick();
                write(StreamMsgType.OHLCVC, new int[]{id, t[0], t[4], t[4], t[4], t[4], t[2], 1, t[6], t[7]}, null);
            }
        }

        private void write(StreamMsgType msg, int[] values, int[] prev) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fit(out, values, prev);
            ps.write(msg, out.toByteArray(), out.size());
        }
    }

    /**
     * The sign-in site (POST /_functions/verify3 with "email,password": the email and FREE plans,
     * or 401 for a blank password) and the identity API (PUT /identity/user, whose body is kept in
     * UPSERTS), over HTTPS on 127.0.0.1.
     */
    public static HttpsServer https(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.createContext("/_functions/verify3", ex -> {
            String[] body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split(",", 2);
            if (body.length < 2 || body[1].isBlank()) {
                reply(ex, 401, "{\"error\":\"invalid credentials\"}");
                return;
            }
            reply(ex, 200, "{\"email\":\"" + body[0] + "\",\"stock_plan\":\"FREE\",\"option_plan\":\"FREE\","
                    + "\"index_plan\":\"FREE\",\"rate_plan\":\"FREE\"}");
        });
        server.createContext("/identity/user", ex -> {
            if (!ex.getRequestMethod().equals("PUT")) {
                reply(ex, 405, "{}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            UPSERTS.add(body);
            System.out.println("Identity API received: " + body);
            reply(ex, 200, "{}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
