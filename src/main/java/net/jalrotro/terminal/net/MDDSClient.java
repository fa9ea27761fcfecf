/*
 * Keeps a TLS connection to one of several host:port servers, logs in over it, and routes every
 * incoming packet to either the REST server or the client server. The constructor installs a trust
 * store and retries findAndConnectToServer until a host accepts; each successful connect starts a
 * reader thread that calls processMessage for each packet. REST requests register their id in
 * restRequests or restRequestsV2 before writing, and a reply with that id is removed from the map
 * and handled on the executor, while unregistered ids are forwarded as ticks or raw data. METADATA
 * marks the session live and starts pinging; a failed read schedules a reconnect.
 */
package net.jalrotro.terminal.net;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.jalrotro.enums.RemoveReason;
import net.jalrotro.terminal.App;
import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.client.ClientServerV2;
import net.jalrotro.terminal.flatfiles.FileBuilder;
import net.jalrotro.terminal.fpss.Interp3;
import net.jalrotro.terminal.io.Packet;
import net.jalrotro.terminal.types.CallbackCache;
import net.jalrotro.terminal.types.DataRequest;
import net.jalrotro.terminal.types.ErrorMsg;

public class MDDSClient {

    
    /**
     * Created by startPinging on each METADATA packet; its own task cancels it once perms is null
     * or a ping cannot be written.
     */
    private Timer pinger;
    /**
     * The host:port entry of the current connection, set by findAndConnectToServer, cleared on
     * DISCONNECTED and shown in the CONNECTED log line.
     */
    private String host;
    private String pass;
    /**
     * Tried in list order; an entry without a colon and numeric port fails parsing, is logged by
     * the generic catch, and the next entry is tried.
     */
    private final List<String> hosts;
    /**
     * Filled by a SESSION_TOKEN packet; the second constructor copies this array reference into
     * the replacement client.
     */
    private byte[] token;
    private String user;
    /**
     * Reason from the latest DISCONNECTED packet; handleInvoluntaryDisconnect uses it to skip
     * reconnecting or pick the delay, and it stays null if none arrived.
     */
    private RemoveReason last;
    /**
     * Bundle text from METADATA; volatile because the ping timer thread reads it. Together with
     * token it makes isVerified true.
     */
    private volatile String perms;
    private final AtomicBoolean isConnected = new AtomicBoolean();
    /**
     * Set only once the first constructor's connect loop has succeeded.
     */
    private final AtomicBoolean foundServer = new AtomicBoolean();
    /**
     * Output buffer reused by every sendTicks call; starts at 32 MiB (33554432 = 32 × 1024 × 1024)
     * and is replaced by a doubled one on overflow.
     */
    private ByteBuffer data = ByteBuffer.allocate(33554432);
    private SSLSocket client;
    /**
     * Volatile because it is replaced on connect and read by the reader thread, the ping timer and
     * callers of write.
     */
    private volatile PacketStream ch;
    
    
    /**
     * Pending REST request ids for the first reply format; key and value are both the id, so the
     * map works as a concurrent set. An entry is removed when its reply is dispatched.
     */
    private final ConcurrentHashMap<Long, Long> restRequests = new ConcurrentHashMap<>();
    /**
     * Same as restRequests for the V2 reply format; every reply branch checks this map first, so
     * an id present in both is answered as V2.
     */
    private final ConcurrentHashMap<Long, Long> restRequestsV2 = new ConcurrentHashMap<>();
    private final ExecutorService exec;
    /**
     * Static so it survives replacement clients; once any client receives METADATA, the password
     * hint on DISCONNECTED is no longer logged.
     */
    private static final AtomicBoolean madeConnect = new AtomicBoolean();
    private final int reconnectWait;
    /**
     * Installs the trust store before any socket exists, then blocks until some host accepts,
     * sleeping reconnectWait ms between full passes over the host list. The pool is capped at 32
     * threads, so concurrency 50 gives 32; an interrupted sleep is only logged and the loop goes
     * on.
     */
    public MDDSClient(int reconnectWait, int concurrency, String... hostnames) throws IOException {
        createTrust();
        this.hosts = Arrays.asList(hostnames);
        this.exec = Executors.newFixedThreadPool(Math.min(32, concurrency));
        this.reconnectWait = reconnectWait;
        if (!findAndConnectToServer()) {
            App.logger.error("[MDDS] Unable to connect to any listed query-based servers. Please ensure you are not trying to use the test server and there is no scheduled maintenance. Theta Terminal will attempt to connect to an available server every " + reconnectWait + "ms...");
            while (!findAndConnectToServer()) {
                try {
                    Thread.sleep(reconnectWait);
                } catch (Exception e) {
                    App.logger.debug("interrupt", e);
                }
            }
        }
        foundServer.set(true);
    }
    
    /**
     * Carries over the host list, session token and reconnect wait, and shuts down the old
     * client's pool after building a new one. It opens no socket; ch is only set once
     * findAndConnectToServer succeeds on this instance.
     */
    public MDDSClient(int concurrency, MDDSClient old) {
        this.hosts = old.hosts;
        this.token = old.getToken();
        this.reconnectWait = old.reconnectWait;
        this.exec = Executors.newFixedThreadPool(Math.min(32, concurrency));
        old.exec.shutdown();
    }
    
    /**
     * Returns true on the first host that connects and starts a reader thread for it, recording
     * that entry in host; returns false after every entry has failed.
     */
    public boolean findAndConnectToServer() {
        for (String s : hosts) {
            try {
                String[] t = s.split(":");
                connect(t[0], Integer.parseInt(t[1]));
                startMessageProcessing();
                host = s;
                return true;
            } catch (IOException e) {
                App.logger.debug("Involuntary disconnect: ", e);
                // A SocketException caused by NoSuchAlgorithmException means the JVM lacks the TLS
                // algorithm the server requires, so an extra hint is logged.
                if (e instanceof SocketException && e.getCause() instanceof NoSuchAlgorithmException) {
                    App.logger.error("Java does not recognize encryption the algorithm. Please try using a newer version of java.", e);
                }
            } catch (Exception e) {
                App.logger.error("ERROR", e);
                App.logger.error("Unable to connect to: " + s + " because of the exception above. Attempting to connect to another server...");
            }
        }
        return false;
    }
    
    /**
     * No-delay is set before connecting, the connect times out after 2000 ms, and the handshake is
     * forced here so TLS errors surface during connect rather than on the first read. On failure
     * the socket is closed and the exception rethrown so the caller moves to the next host.
     */
    private void connect(String hostname, int port) throws IOException {
        client = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        client.setTcpNoDelay(true);
        try {
            client.connect(new InetSocketAddress(hostname, port), 2000);
            client.setReceiveBufferSize(1_048_576);
            client.startHandshake();
            ch = new PacketStream(client.getInputStream(), client.getOutputStream());
        } catch (IOException e) {
            client.close();
            throw e;
        }
    }
    
    /**
     * The CREDENTIALS payload is a zero byte, a two-byte big-endian username length, the username
     * bytes, then the password bytes with no length, running to the end. For user "ab" and
     * password "xyz" that is 1 + 2 + 2 + 3 = 8 bytes. Credentials are kept so login(MDDSClient)
     * can replay them on a new client.
     */
    public void login(String user, String pass) {
        this.user = user;
        this.pass = pass;
        byte[] userBytes = user.getBytes();
        byte[] passBytes = pass.getBytes();
        
        App.logger.info("[MDDS] Attempting login as " + user);
        var out = ByteBuffer.allocate(1 + 2 + userBytes.length + passBytes.length);
        out.put((byte) 0);
        out.putShort((short) userBytes.length);
        out.put(userBytes);
        out.put(passBytes);
        write(MessageType.CREDENTIALS, out.flip());
    }
    
    public void login(MDDSClient old) {
        login(old.user, old.pass);
    }
    
    /**
     * Sends, as JSON preceded by a four-byte length, every system property whose key starts with
     * "java." or "os." and does not contain "path", plus terminal.version formatted as
     * VERSION-REV.
     */
    public void sendVersion() {
        Properties systemProperties = System.getProperties();
        Map<String, String> versionMap = systemProperties.entrySet().stream()
                .filter(entry -> {
                    String key = entry.getKey().toString();
                    return (key.startsWith("java.") || key.startsWith("os."))
                            && (!key.contains("path"));
                }).collect(Collectors.toMap(
                        e -> e.getKey().toString(),
                        e -> e.getValue().toString()
                ));
        versionMap.put("terminal.version", String.format("%s-%s", App.VERSION, App.REV));
        Gson gson = new Gson();
        String json = gson.toJson(versionMap);
        byte[] jsonBytes = json.getBytes();
        var out = ByteBuffer.allocate(4 + jsonBytes.length);
        out.putInt(jsonBytes.length);
        out.put(jsonBytes);
        
        write(MessageType.VERSION, out);
    }
    
    /**
     * Uses id -1 for messages not tied to a request.
     */
    public boolean write(MessageType msg, ByteBuffer data) {
        return write(msg, -1, data);
    }
    
    /**
     * Any IOException closes the socket and returns false instead of throwing; the ping task
     * relies on that false result to stop itself.
     */
    public boolean write(MessageType msg, long id, ByteBuffer data) {
        try {
            ch.write(msg, id, data);
        } catch (IOException e) {
            close();
            return false;
        }
        return true;
    }
    
    public boolean write(MessageType msg, String s) {
        return write(msg, -1, ByteBuffer.wrap(s.getBytes()));
    }
    
    /**
     * The request is sent as the bytes of its string form. The id is registered before writing so
     * a quick reply cannot arrive before its entry exists.
     */
    public boolean write(DataRequest req, boolean isREST) {
        if (isREST) {
            restRequests.put(req.getId(), req.getId());
        }
        return write(req.getMsgType(), req.getId(), ByteBuffer.wrap((req + "").getBytes()));
    }
    
    public boolean writeV2(DataRequest req, boolean isREST) {
        if (isREST) {
            restRequestsV2.put(req.getId(), req.getId());
        }
        return write(req.getMsgType(), req.getId(), ByteBuffer.wrap((req + "").getBytes()));
    }

    public void close() {
        try {
            client.close();
        } catch (Exception e) {
            App.logger.warn("", e);
        }
    }
    
    /**
     * Runs processMessage for each packet on a single thread, so messages are handled in arrival
     * order; slow REST replies are pushed to exec. Any exception closes the socket, runs
     * disconnect handling once and ends the thread.
     */
    private void startMessageProcessing() {
        
        new Thread(() -> {
            while (true) {
                try {
                    Packet p = ch.read();
                    processMessage(p);
                } catch (IOException e) {
                    // Server closed the connection
                    close();
                    handleInvoluntaryDisconnect();
                    return;
                } catch (Exception e) {
                    App.logger.debug("ERROR", e);
                    App.logger.error("An unexpected error has occurred. Attempting to reconnect to Theta Data...");
                    close();
                    handleInvoluntaryDisconnect();
                    return;
                }
            }
        }).start();
        
    }
    
    /**
     * A null packet or message type is logged and dropped; message types not listed in the switch
     * are ignored.
     */
    private void processMessage(Packet p) throws Exception {
        if (p == null || p.clientMsg() == null) {
            App.logger.error("Null packet msg");
            return;
        }
        switch (p.clientMsg()) {
            // A chunk that fails to parse reports a terminal parse error for its id and discards
            // the partially built file.
            case FLAT_FILE -> {
                try {
                    FileBuilder.handleIncomingData(p);
                } catch (Exception e) {
                    try {App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");} catch (Exception ignored) {}
                    try{
                        FileBuilder.nuke(p.id());
                    }catch(Exception i){
                        App.logger.debug("Error nuking: ",i);
                    }
                }
                
            }
            // nuke runs after the finish attempt whether or not it succeeded, so the file state
            // for that id is always released.
            case FLAT_FILE_END -> {
                try {
                    App.getRestServer().sendMsgTxt(MessageType.FLAT_FILE_END, p.id(), FileBuilder.handleFinish(p));
                } catch (Exception e) {
                    try {App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");} catch (Exception ignored) {}
                }
                try{
                    FileBuilder.nuke(p.id());
                }catch(Exception e){
                    App.logger.debug("Error nuking: ",e);
                }
            }
            case PING -> {
                // Do nothing. The act of reading this packet is enough to indicate that we are still connected.
            }
            // The same pattern is used for every data reply below: if either map holds the id, a
            // task on exec checks again, removes the entry and answers in the V2 format first,
            // otherwise the V1 format; ids in neither map go through sendTicks. Any failure in the
            // task is reported as a terminal parse error for that id.
            case CONTRACT_BULK -> {
                if (restRequestsV2.get(p.id()) != null || restRequests.get(p.id()) != null) {
                    exec.submit(() -> {
                        try {
                            if (restRequestsV2.get(p.id()) != null) {
                                restRequestsV2.remove(p.id());
                                App.getRestServer().sendContractBulkV2(p.id(), p.data());
                            } else if (restRequests.get(p.id()) != null) {
                                restRequests.remove(p.id());
                                App.getRestServer().sendContractBulk(p.clientMsg(), p.id(), p.data());
                            } else {
                                App.logger.error("Cannot find requests callback information for: " + p.id());
                            }
                        } catch (Exception e) {
                            App.logger.error("ERROR", e);
                    
                            try {App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");} catch (Exception x) { x.printStackTrace(); }
                        }
                    });
                } else {
                    sendTicks(p);
                }
            }
            case HIST_BULK -> {
                if (restRequestsV2.get(p.id()) != null || restRequests.get(p.id()) != null) {
                    exec.submit(() -> {
                        try {
                            if (restRequestsV2.get(p.id()) != null) {
                                restRequestsV2.remove(p.id());
                                // Passes true here and false in the LAST_BULK branch.
                                App.getRestServer().sendMsgBulkHistV2(p.id(), p.data(), true);
                            } else if (restRequests.get(p.id()) != null) {
                                restRequests.remove(p.id());
                                App.getRestServer().sendMsgBulkHist(p.clientMsg(), p.id(), p.data());
                            } else {
                                App.logger.error("Cannot find requests callback information for: " + p.id());
                            }
                        } catch (Exception e2) {
                            App.logger.error("ERROR", e2);
                            try{App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");}catch(Exception e){e.printStackTrace();}
                        }
                    });
                } else {
                    sendTicks(p);
                }
            }
            case LAST_BULK -> {
                if (restRequestsV2.get(p.id()) != null || restRequests.get(p.id()) != null) {
                    exec.submit(() -> {
                        try {
                            if (restRequestsV2.get(p.id()) != null) {
                                restRequestsV2.remove(p.id());
                                App.getRestServer().sendMsgBulkHistV2(p.id(), p.data(), false);
                            } else if (restRequests.get(p.id()) != null) {
                                restRequests.remove(p.id());
                                App.getRestServer().sendMsgBulk(p.clientMsg(), p.id(), p.data());
                            } else {
                                App.logger.error("Cannot find requests callback information for: " + p.id());
                            }
                        } catch (Exception e2) {
                            App.logger.error("ERROR", e2);
                            try{App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");}catch(Exception x){App.logger.debug("LAST_BULK",x);}
                        }
                    });
                } else {
                    sendTicks(p);
                }
            }
            // These replies are read as comma-separated text; for a non-REST id the raw bytes are
            // forwarded with all header fields zero.
            case ALL_STRIKES, ALL_EXPIRATIONS, ALL_ROOTS, ALL_DATES, ALL_DATES_BULK -> {
                if (restRequestsV2.get(p.id()) != null || restRequests.get(p.id()) != null) {
                    exec.submit(() -> {
                        try {
                            if (restRequestsV2.get(p.id()) != null) {
                                restRequestsV2.remove(p.id());
                                App.getRestServer().sendMsgV2(p.clientMsg(), p.id(), new String(p.data()).split(","));
                            } else if (restRequests.get(p.id()) != null) {
                                restRequests.remove(p.id());
                                App.getRestServer().sendMsg(p.clientMsg(), p.id(), new String(p.data()).split(","));
                            } else {
                                App.logger.error("Cannot find requests callback information for: " + p.id());
                            }
                        } catch (Exception e) {
                            App.logger.error("ERROR", e);
                            try{App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");}catch(Exception x){App.logger.debug("",x);}
                        }
                    });
                } else {
                    ClientServerV2.sendMsg(p.clientMsg(), p.id(), (short) 0, (short) 0, (byte) 0, ByteBuffer.wrap(p.data()));
                }
            }
            case AT_TIME, HIST, LAST -> {
                if (restRequestsV2.get(p.id()) != null || restRequests.get(p.id()) != null) {
                    exec.submit(() -> {
                        try {
                            if (restRequestsV2.get(p.id()) != null) {
                                restRequestsV2.remove(p.id());
                                // The flag is true for AT_TIME and HIST and false for LAST.
                                App.getRestServer().sendMsgV2(p.id(), p.data(), p.clientMsg() != MessageType.LAST);
                            } else if (restRequests.get(p.id()) != null) {
                                restRequests.remove(p.id());
                                App.getRestServer().sendMsg(p.clientMsg(), p.id(), p.data());
                            } else {
                                App.logger.error("Cannot find requests callback information for: " + p.id());
                            }
                        } catch (Exception e2) {
                            App.logger.error("ERROR", e2);
                            try{App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");}catch(Exception x){x.printStackTrace();}
                        }
                    });
                } else {
                    sendTicks(p);
                }
            }
            // The payload is "NAME:message", where NAME must match an ErrorMsg constant;
            // "GENERAL:bad date" yields GENERAL with "bad date". An unknown NAME throws
            // IllegalArgumentException, and the whole text is then sent with GENERAL. The V2
            // branch keeps everything after the first colon, while the V1 branch keeps only the
            // piece between the first and second colons.
            case ERROR -> {
                // ERROR indicates that the server did not process the request correctly.
                try {
                    String info = new String(p.data());
                    App.logger.debug("ERROR for request: " + p.id() + " info: " + info);
                    if (restRequestsV2.get(p.id()) != null) {
                        exec.submit(() -> {
                            try {
                                try {
                                    restRequestsV2.remove(p.id());
                                    App.getRestServer().sendErrorV2(ErrorMsg.valueOf(info.substring(0, info.indexOf(":"))), p.id(), info.substring(info.indexOf(":") + 1));
                                } catch (IllegalArgumentException e) {
                                    App.getRestServer().sendErrorV2(ErrorMsg.GENERAL, p.id(), info);
                                }
                            } catch (Exception e2) {
                                App.logger.error("ERROR", e2);
                                try{App.getRestServer().sendError(ErrorMsg.TERMINAL_PARSE,p.id(),"Please check your terminal log and send the error to support.");}catch(Exception x){App.logger.debug("",x);}
                            }
                        });
                        // Returning keeps the V1 branch below from also answering this id.
                        return;
                    }
                    
                    if (restRequests.get(p.id()) != null) {
                        exec.submit(() -> {
                            try {
                                try {
                                    restRequests.remove(p.id());
                                    App.getRestServer().sendError(ErrorMsg.valueOf(info.split(":")[0]), p.id(), info.split(":")[1]);
                                } catch (IllegalArgumentException e) {
                                    App.getRestServer().sendError(ErrorMsg.GENERAL, p.id(), info);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        });
                    } else {
                        // For a non-REST id the error text is forwarded raw, with the second short
                        // set to 1 where data forwards use 0.
                        ClientServerV2.sendMsg(MessageType.ERROR, p.id(), (short) 0, (short) 1, (byte) 0, ByteBuffer.wrap(p.data()));
                    }
                } catch (Exception e) {
                    App.logger.error("ERROR", e);
                }
            }
            // The first two payload bytes give the reason code. The socket is not closed here;
            // reconnect handling starts when the reader thread's next read fails.
            case DISCONNECTED -> {
                last = RemoveReason.from(ByteBuffer.wrap(p.data()).getShort());
                App.logger.warn("[MDDS] Disconnected from server: " + last);
                if (!madeConnect.get() && (last == RemoveReason.INVALID_CREDENTIALS || last == RemoveReason.GENERAL_VALIDATION_ERROR)) {
                    // Shown only while no client has ever reached METADATA, when the reason points
                    // at rejected credentials.
                    App.logger.warn("Your password might contain invalid characters. Try resetting it at https://vendor.example > sign out > log in > forgot password.");
                }
                host = null;
            }
            // This packet confirms the login: both flags are set, the bundle is stored, and a new
            // ping timer starts.
            case METADATA -> {
                madeConnect.set(true);
                isConnected.set(true);
                perms = new String(p.data());
                App.logger.info("[MDDS] CONNECTED: [" + host + "], Bundle: " + perms);
                startPinging();
            }
            case SESSION_TOKEN -> {
                token = p.data();
            }
            case RECONNECTED -> App.logger.info(new String(p.data()));
        }
    }

    // Forwards tick data of a request that is not a REST request to the client server.
    private void sendTicks(Packet p) throws Exception {
        // Clearing resets position and limit, so the previous call's ticks are overwritten.
        data.clear();
        
        // Stays -1 unless addTicks returns, which makes the check after the loop throw.
        byte size = -1;
        
        for (int i = 0; i < 256; i++) {
            // Each retry starts a fresh, larger buffer, so addTicks rewrites the whole payload
            // from the beginning. The grown buffer is kept for later calls and never shrinks. Only
            // a BufferOverflowException leads to a retry with more room; any other failure stops
            // the loop. After a failure, size is still -1.
            try {
                size = Interp3.addTicks(data, p.data());
                break;
            } catch (BufferOverflowException e) {
                // Each overflow doubles the capacity, so 32 MiB becomes 64 MiB and then 128 MiB.
                data = ByteBuffer.allocate(Math.min(data.capacity() * 2, Integer.MAX_VALUE));
            } catch (Exception e) {
                App.logger.info("An invalid message has been encountered. Please contact JalroTro support. Starting DEBUG...");
                App.logger.info("Request: " + CallbackCache.getReq(p.id()));
                App.logger.info("Length: " + p.data().length);
                App.logger.info("END DEBUG");
                ClientServerV2.sendMsg(MessageType.ERROR, p.id(), (short) 0, (short) 0, (byte) 0, ByteBuffer.wrap("Unexpected Error: Try making this request again.".getBytes()));
                break;
            }
        }
        
        // The exception propagates to the reader thread, which closes the socket and runs
        // disconnect handling, so a tick payload that cannot be parsed ends the connection.
        if (size < 0) {
            throw new Exception("Negative tick size.");
        } else {
            try {
                // flip sets the limit to the bytes addTicks wrote and rewinds to zero, so only
                // this payload is sent.
                ClientServerV2.sendMsg(MessageType.HIST, p.id(), (short) 0, (short) 0, size, data.flip());
            } catch (NullPointerException e) {
                App.logger.info("REQ_ID: " + p.id() + "REST IDS: " + restRequests);
                throw e;
            }
        }
    }
    
    /**
     * The first ping goes out after 2000 ms and then every 1000 ms; a one-byte zero payload is
     * enough because the server only needs to see traffic.
     */
    private void startPinging() {
        pinger = new Timer();
        pinger.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (perms == null) {
                        pinger.cancel();
                        return;
                    }
                    if (!write(MessageType.PING, ByteBuffer.allocate(1))) {
                        pinger.cancel();
                    }
                } catch (Exception e) {
                    pinger.cancel();
                }
            }
        }, 2000L, 1000L);
    }

    /**
     * Tells the REST server the connection is gone, then schedules a reconnect through App with
     * this client as the old one: after 20 s if the last reason was TOO_MANY_REQUESTS, otherwise
     * after 2 s, including when no DISCONNECTED packet arrived. ACCOUNT_ALREADY_CONNECTED skips
     * the reconnect.
     */
    private void handleInvoluntaryDisconnect() {
        App.getRestServer().handleConnectionLost();
        isConnected.set(false);
        
        if (last == RemoveReason.ACCOUNT_ALREADY_CONNECTED) {
            return;
        }
    
        MDDSClient old = this;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                App.handleInvoluntaryDisconnectMDDS(old);
            }
        }, last == RemoveReason.TOO_MANY_REQUESTS ? 20_000 : 2_000);
    }

    /**
     * Copies the bundled client.jks resource into the root directory on every call, overwriting
     * any existing file, and points the JVM-wide trust store properties at it. The constructor
     * runs this before creating any socket, so the default SSL factory sees these settings. The
     * 250 ms pause happens only when the file did not exist before.
     */
    private static void createTrust() throws IOException {
        File f = new File(App.ROOT_DIR, "client.jks");
        boolean exists = f.exists();
        f.createNewFile();
        try (InputStream in = App.class.getClassLoader().getResource("client.jks").openStream()) {
            Files.write(f.toPath(), in.readAllBytes());
        }
        if (!exists) {
            try {
                Thread.sleep(250);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.setProperty("javax.net.ssl.trustStore", f.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
    
    public byte[] getToken() {
        return token;
    }
    
    /**
     * True only after both SESSION_TOKEN and METADATA packets have arrived.
     */
    public boolean isVerified() {
        return token != null && perms != null;
    }
    
    public String getUser() {
        return user;
    }
    public boolean foundServer() {
        return foundServer.get();
    }
    
    public boolean isConnected() {
        return isConnected.get();
    }
    
    
    public String getPerms() {
        return perms;
    }

    /**
     * Prints the first five lines of a CSV file at a fixed path; it uses no client state.
     */
    public static void main(String[] args) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(new File("C:\\Users\\jdoe\\JalroTro\\ThetaTerminal\\downloads\\STOCK-TRADE_QUOTE-20241001.csv")));
        for (int i = 0; i < 5; i++) {
            System.out.println(br.readLine());
        }
    }
}
