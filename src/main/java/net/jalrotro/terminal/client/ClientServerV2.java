package net.jalrotro.terminal.client;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.jalrotro.enums.ReqArg;
import net.jalrotro.terminal.App;
import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.types.CallbackCache;
import net.jalrotro.terminal.types.DataRequest;
import net.jalrotro.terminal.types.Version;

public class ClientServerV2 {

    private static volatile ServerSocket server;
    private static Socket api;
    private static OutputStream out;
    private static BufferedReader in;
    private static final ByteBuffer header = ByteBuffer.allocate(20);
    private static volatile String lastIP;

    /**
     * Initializes the server to run on the specified port. If the port is already in use the method will attempt to terminate the other instance by connecting as a client
     * sending a termination signal to the other instance.
     *
     * @param port The port the server will listen for connections on
     * @throws IOException Occurs if the server socket cannot be created
     */
    public static void init(int port) throws IOException {

        server = new ServerSocket();
        boolean attemptSuccessful = false;
        try {
            server.bind(new InetSocketAddress("0.0.0.0", port));
        } catch (BindException e) {
            // Attempt graceful shutdown
            App.logger.warn("Existing terminal instance found. Attempting to terminate it -->  ");
            try {
                Socket s = new Socket("0.0.0.0", port);
                PrintWriter pw = new PrintWriter(s.getOutputStream());
                pw.println("MSG_CODE=" + MessageType.KILL.code());
                pw.flush();
                s.close();
                // Now we wait for the old instance to release the port
                for (int i = 0; i < 50; i++) {
                    try {
                        Thread.sleep(100);
                        server.close();
                        server = new ServerSocket();
                        // The below line tries to bind to a port. If it's still in use it will throw an exception and avoid setting attemptSuccessful to true
                        server.bind(new InetSocketAddress("0.0.0.0", port));
                        attemptSuccessful = true;
                        break;
                    } catch (Exception e1) {
                        // The previous terminal is not ready to die and we haven't given up on it
                    }
                }
                if (!attemptSuccessful) {
                    throw new ConnectException(""); // The terminal was unable to be shut down within 5 seconds
                }
                App.logger.info("Termination successful.");
            } catch (Exception x) {
                x.printStackTrace();
                App.logger.error("An instance of the Theta Terminal is already running or the port " + port + " is in use or this terminal was unable to terminate the old one. Please terminate any existing instances of the Theta Terminal or python scripts.");
                System.exit(1);
            }
        }

        new Thread(ClientServerV2::handleConnections).start();
    }

    public static synchronized void sendMsg(MessageType type, long id, short latency,
                                            short error, byte fmtLen, ByteBuffer data) throws IOException {
        if (out == null || type == MessageType.SESSION_TOKEN || type == MessageType.CREDENTIALS) {
            return;
        }

        header.clear();
        header.putShort(type.code());
        header.putLong(id);
        header.putShort(latency);
        header.putShort(error);
        header.put((byte) 0);
        header.put(fmtLen);
        header.putInt(data.limit());

        out.write(header.array());

        out.write(data.array(), 0, data.limit());
        out.flush();

        data.clear();


    }

    public static void handleMessages() {

        boolean isFirst = true; //used for checking if the client is using an updated version of the API

        try {
            while (api != null) {
                String s = in.readLine();
                if (s == null) {
                    return;
                }
                DataRequest d = new DataRequest(s);

                if (isFirst && d.getMsgType() != MessageType.KILL) {
                    //executing the code block for the first request of the client
                    App.logger.warn("You are using the Python API! Consider using the REST or WebSocket API for better performance and more features: https://docs.vendor.example. These APIs can be used in any language.");
                    isFirst = false;
                    //if - statement will detect if the API is out of date by checking if the arguments contain the version or not
                    if (d.hasArg(ReqArg.VERSION)) {
                        Version apiVersion = new Version(d.getStr(ReqArg.VERSION));
                        Version minVersion = new Version(App.MIN_PYTHON_VERSION);
                        if (apiVersion.compareTo(minVersion) < 0) {
                            App.logger.info("--------------------------------------------------------------------------------------------------\n");
                            App.logger.info("Your API (v" + d.getStr(ReqArg.VERSION) + ") is out of date! Please update your Python API to the latest version: " + App.MIN_PYTHON_VERSION);
                            App.logger.info("This API will still run, but may not function as expected.");
                            App.logger.info("To upgrade, type one of the following inside your terminal:");
                            App.logger.info("  python -m pip install --upgrade jalrotro");
                            App.logger.info("  pip install jalrotro\n");
                            App.logger.info("--------------------------------------------------------------------------------------------------");
                        }
                    } else { //otherwise, alert the user that their API is out of date
                        App.logger.info("--------------------------------------------------------------------------------------------------\n");
                        App.logger.info("Your API is out of date! Please update your Python API to the latest version: " + App.MIN_PYTHON_VERSION);
                        App.logger.info("This API will still run, but may not function as expected.");
                        App.logger.info("To upgrade, type one of the following inside your terminal:");
                        App.logger.info("  python -m pip install --upgrade jalrotro");
                        App.logger.info("  pip install jalrotro\n");
                        App.logger.info("--------------------------------------------------------------------------------------------------");
                    }
                }
                //conditional to prevent a version query from interfering with getting the historical data
                if (!d.hasArg(ReqArg.VERSION)) {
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
                    } else if (!App.getMdds().isConnected()) {

                        sendMsg(MessageType.ERROR, d.getId(), (short) 0, (short) 1, (byte) 0, ByteBuffer.wrap("Disconnected from Theta Data.".getBytes()));
                    } else {

                        CallbackCache.putReq(d.getId(), d);
                        App.getMdds().write(d, false);
                    }
                }
            }

        } catch (IOException e) {
            if (e instanceof SocketException) {
                App.logger.error("Lost connection to API client.");
            } else {
                App.logger.error(e);
                e.printStackTrace();
            }
        }

    }

    private static void handleConnections() {
        while (App.getMdds() == null || !App.getMdds().isConnected()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                App.logger.error(e);
                e.printStackTrace();
            }
        }
        while (true) {
            try {
                api = server.accept();
                if (!singleIPCheck(api)) {
                    continue;
                }
                in = new BufferedReader(new InputStreamReader(api.getInputStream()));
                out = new BufferedOutputStream(api.getOutputStream());
                handleMessages();
                synchronized (ClientServerV2.class) {
                    out = null;
                }
                api.close();
            } catch (IOException e) {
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

        if (lastIP == null) {
            lastIP = s.getInetAddress().getHostName();
            return true;
        }

        if (App.DISABLE_IP_LIM) { // IP limit disabled, accept any client
            return true;
        }

        if (!lastIP.equals(s.getInetAddress().getHostName())) {
            s.close();
            App.logger.warn("Closing HTTP connection because the IP " + s.getInetAddress().getHostName() + " differs from the accept IP of " + lastIP);
            return false;
        } else {
            return true;
        }
    }

}
