/*
 * Runs a TCP server that serves one stream client at a time. It reads newline-delimited text
 * requests and turns them into subscribe or unsubscribe calls on App's stream client, while other
 * threads push binary frames back through sendMsg. init binds the port, retrying for about five
 * seconds, then starts a thread that waits for the stream client to connect and loops over
 * accepted sockets. For each socket that thread filters by IP, installs the in and out streams and
 * api, starts a one-second ping timer, and runs handleMessages until the client goes away. The
 * static api, out and pinger fields are shared between that thread, the timer and outside senders.
 * writeLock serializes frame writes and connection teardown, and a null api means no client is
 * attached.
 */
package net.jalrotro.terminal.client;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.jalrotro.Tick;
import net.jalrotro.enums.ReqArg;
import net.jalrotro.enums.ReqType;
import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.terminal.App;
import net.jalrotro.terminal.Contract;
import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.types.DataRequest;

public class ClientStreamServer {

    /**
     * Replaced by a new socket on each bind retry in init.
     */
    private static ServerSocket server;
    /**
     * Non-null only while a client is being served; sendMsg treats null as "drop the message", and
     * a failed write sets it back to null.
     */
    private static Socket api;

    private static DataOutputStream out;
    private static BufferedReader in;

    /**
     * Fillers for frames that carry no real contract or tick, such as pings and the raw-bytes
     * variant of sendMsg.
     */
    private static final Contract DUMMY_CONTRACT = new Contract(true).read("DUMMY");
    private static final Tick DUMMY_TICK = new Tick(1);

    /**
     * Held for a whole frame so concurrent senders and the ping timer cannot interleave bytes, and
     * held during teardown so that clearing api waits for a frame that is being written.
     */
    private static final Object writeLock = new Object();

    /**
     * Host name of the first client ever accepted, kept for the life of the process.
     */
    private static volatile String lastIP;

    /**
     * A new Timer is created for each connection and cancelled when that connection ends or a
     * write fails.
     */
    private static Timer pinger;

    /**
     * Initializes the server to run on the specified port. If the port is already in use the method
     * keeps retrying to bind for a few seconds before giving up.
     *
     * @param port The port the server will listen for connections on
     * @throws IOException Occurs if the server socket cannot be created or configured
     */
    public static void init(int port) throws IOException {

        server = new ServerSocket();
        // Set before bind, since a receive buffer above 64 KiB must be requested before binding to
        // apply to the sockets this server accepts.
        server.setReceiveBufferSize(1024 * 1024 * 4);
        boolean attemptSuccessful = false;
        try {
            server.bind(new InetSocketAddress("0.0.0.0", port));

        } catch (BindException e) {

            try {

                // Up to 50 tries, 100 ms apart, or about five seconds in total. Each try closes
                // the socket and rebinds a fresh one with the same 4 MiB buffer, and any failure
                // just moves on to the next try.
                for (int i = 0; i < 50; i++) {
                    try {
                        Thread.sleep(100);
                        server.close();
                        server = new ServerSocket();
                        server.setReceiveBufferSize(1024 * 1024 * 4);
                        server.bind(new InetSocketAddress("0.0.0.0", port));
                        attemptSuccessful = true;
                        break;
                    } catch (Exception e1) {
                        // The previous terminal is not ready to die and we haven't given up on it
                    }
                }
                if (!attemptSuccessful) {
                    // The ConnectException only routes control into the catch below, which logs
                    // the message and exits with status 1.
                    throw new ConnectException(""); // The terminal was unable to be shut down
                    // within 5 seconds
                }

            } catch (Exception x) {
                x.printStackTrace();
                App.logger.error(
                        "An instance of the Theta Terminal is already running or the port "
                                + port
                                + " is in use or this terminal was unable to terminate the old one. Please terminate any existing instances of the Theta Terminal or python scripts.");
                System.exit(1);
            }
        }

        // Accepting runs on its own thread so that init returns as soon as the port is bound.
        new Thread(ClientStreamServer::handleConnections).start();
    }

    /**
     * Frame layout: one byte of type code, one byte holding the low eight bits of the contract
     * length, the contract bytes, then each int of the tick as four big-endian bytes. For example,
     * a two-int tick with a 5-byte contract takes 1 + 1 + 5 + 8 = 15 bytes.
     */
    public static void sendMsg(StreamMsgType type, Contract con, Tick t) {
        synchronized (writeLock) {
            if (api == null) {
                return;
            }
            try {
                out.write(type.code());
                byte[] conBytes = con.toBytes();
                out.write(conBytes.length);
                out.write(conBytes);
                int[] toWrite = t.data();
                for (int i : toWrite) {
                    out.writeInt(i);
                }

                if (type == StreamMsgType.PING) {
                    out.flush();
                }

            } catch (IOException e) {
                pinger.cancel();
                api = null;
            }
        }
    }

    /**
     * Uses the same type and contract header with the dummy contract, then the caller's bytes from
     * offset for length bytes, with no length prefix for that payload.
     */
    public static void sendMsg(StreamMsgType type, byte[] data, int offset, int length) {
        synchronized (writeLock) {
            if (api == null) {
                return;
            }
            try {
                out.write(type.code());
                byte[] conBytes = DUMMY_CONTRACT.toBytes();
                out.write(conBytes.length);
                out.write(conBytes);
                out.write(data, offset, length);

                if (type == StreamMsgType.PING) {
                    out.flush();
                }

            } catch (IOException e) {
                pinger.cancel();
                api = null;
            }
        }
    }

    /**
     * Reads one request per line until end of stream or until api is cleared. A line that fails to
     * parse as a DataRequest is logged and skipped without ending the connection.
     */
    public static void handleMessages() {

        try {
            while (api != null) {
                String s = in.readLine();
                if (s == null) {
                    return;
                }
                DataRequest d;
                try {
                    d = new DataRequest(s, true);
                } catch (Exception e) {
                    App.logger.error("Error parsing request: " + s);
                    continue;
                }

                // Any request that carries VERSION is dropped completely, whatever its message
                // type.
                if (d.hasArg(ReqArg.VERSION)) {
                    // Version messages are ignored
                } else {
                    // Gives the shutdown log task up to one second, then exits the JVM with status
                    // 0.
                    if (d.getMsgType() == MessageType.KILL) {
                        ExecutorService exec = Executors.newFixedThreadPool(1);
                        exec.submit(() -> {
                            App.logger.error("Shutting down...");
                        });
                        try {
                            exec.awaitTermination(1, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            App.logger.error("error", e);
                        }
                        System.exit(0);
                    } else if (!App.getStreamClient().isConnected()) {

                        // While the stream client is disconnected, requests are only logged and
                        // dropped, and the API client gets no reply.
                        App.logger.info("Disconnected from Theta Data.");
                    } else {

                        // Only STREAM_REQ and STREAM_REMOVE are accepted; STREAM_REMOVE becomes
                        // the boolean remove flag passed to each stream call below.
                        if (d.getMsgType() != MessageType.STREAM_REQ
                                && d.getMsgType() != MessageType.STREAM_REMOVE) {
                            App.logger.error(
                                    "Stream server requests must use MessageType.STREAM_REQ");
                            continue;
                        }

                        // A TRADE request with no ROOT subscribes to or removes the full trade
                        // stream for the security type, and the request id is narrowed to int.
                        if (d.getStr(ReqArg.ROOT) == null
                                && ReqType.from(d.getInt(ReqArg.REQ)) == ReqType.TRADE) {
                            App.getStreamClient()
                                    .requestFullTrade(
                                            d.getSecType(),
                                            (int) d.getId(),
                                            d.getMsgType() == MessageType.STREAM_REMOVE);
                            continue;
                        }

                        if (d.getStr(ReqArg.ROOT) == null
                                && ReqType.from(d.getInt(ReqArg.REQ)) == ReqType.OPEN_INTEREST) {
                            App.getStreamClient()
                                    .requestFullOpenInt(
                                            (int) d.getId(),
                                            d.getMsgType() == MessageType.STREAM_REMOVE);
                            continue;
                        }

                        // buildContract returns an error message, or null once getContract is
                        // ready to use.
                        String err = d.buildContract();

                        if (err != null) {
                            App.logger.error(err);
                            continue;
                        }

                        // Only QUOTE and TRADE lead to a stream call; any other request type is
                        // ignored without a log message.
                        if (d.getType() == ReqType.QUOTE) {
                            App.getStreamClient()
                                    .requestQuote(
                                            d.getContract(),
                                            (int) d.getId(),
                                            d.getMsgType() == MessageType.STREAM_REMOVE);
                        } else if (d.getType() == ReqType.TRADE) {
                            App.getStreamClient()
                                    .requestTrade(
                                            d.getContract(),
                                            (int) d.getId(),
                                            d.getMsgType() == MessageType.STREAM_REMOVE);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A SocketException is the normal way a client disconnects, so it is not logged.
            if (!(e instanceof SocketException)) {
                App.logger.error("error", e);
            }
        }
    }

    private static void handleConnections() {
        // Polls every 100 ms and accepts no clients until the stream client exists and reports
        // being connected.
        while (App.getStreamClient() == null || !App.getStreamClient().isConnected()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                App.logger.error(e);
                e.printStackTrace();
            }
        }
        while (true) {
            try {
                // The next accept happens only after handleMessages returns, so at most one client
                // is served at a time.
                Socket s = server.accept();

                if (!singleIPCheck(s)) {
                    continue;
                }

                // Nagle's algorithm stays on, so small frames may be combined before they are
                // sent.
                s.setTcpNoDelay(false);

                in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                out = new DataOutputStream(s.getOutputStream());
                // api is assigned after in and out, so a sender that finds api non-null writes to
                // this connection's stream.
                api = s;
                startPinging();

                handleMessages();
                // Clearing api under writeLock lets any frame being written finish first; sends
                // after this point return early.
                synchronized (writeLock) {
                    pinger.cancel();
                    api = null;
                }
                s.close();
            } catch (IOException e) {
                // Any IOException from accept or close ends the accept thread through a
                // RuntimeException, and no later clients are accepted.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Accepts only connections from the IP of the first client, unless the IP limit is disabled;
     * other connections are closed.
     *
     * @throws IOException When an error occurs closing a rejected connection
     */
    private static boolean singleIPCheck(Socket s) throws IOException {

        // The first client's host name is pinned for good, so reconnects must come from the same
        // host. getHostName may perform a reverse DNS lookup.
        if (lastIP == null) {
            lastIP = s.getInetAddress().getHostName();
            return true;
        }

        // This check comes after lastIP is recorded, so the first client still sets it even when
        // the limit is disabled.
        if (App.DISABLE_IP_LIM) { // IP limit disabled, accept any client
            return true;
        }

        if (!lastIP.equals(s.getInetAddress().getHostName())) {
            s.close();
            App.logger.warn(
                    "Closing HTTP connection because the IP "
                            + s.getInetAddress().getHostName()
                            + " differs from the accept IP of "
                            + lastIP);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends a control frame made of the type, the dummy contract and the dummy tick; like other
     * non-ping frames, it is not flushed.
     */
    public static void sendMsg(StreamMsgType type) {
        sendMsg(type, DUMMY_CONTRACT, DUMMY_TICK);
    }

    /**
     * The first ping fires one second after the connection starts and then every second. The Timer
     * thread is not a daemon, so it keeps running until cancel is called.
     */
    private static void startPinging() {

        // Ping the client every second
        pinger = new Timer();
        pinger.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // sendMsg already handles IOException itself, so this catch only sees
                        // other exceptions, and it stops the pings when one occurs.
                        try {
                            ClientStreamServer.sendMsg(
                                    StreamMsgType.PING, ClientStreamServer.DUMMY_CONTRACT, ClientStreamServer.DUMMY_TICK);

                        } catch (Exception e) {
                            App.logger.error(e);
                            e.printStackTrace();
                            pinger.cancel();
                        }
                    }
                },
                1000,
                1000);
    }
}
