/*
 * Starts the terminal process: it parses the command line, loads configuration, asks any copy
 * already running on this machine to shut down, then brings up the local servers and opens the two
 * upstream client connections on separate threads. The clients live in static volatile fields that
 * the getters expose to the rest of the program and that the reconnect handlers replace when a
 * connection drops. A shutdown hook closes the clients and servers, and a console reader accepts
 * typed commands once setup finishes. Any setup failure prints an error banner and exits with
 * status 1.
 */
package net.jalrotro.terminal;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jalrotro.Utils;
import net.jalrotro.cmds.CommandExecutor;
import net.jalrotro.cmds.HelpCommand;
import net.jalrotro.terminal.cfg.CommandLine;
import net.jalrotro.terminal.cfg.Config;
import net.jalrotro.terminal.client.ClientServerV2;
import net.jalrotro.terminal.client.ClientStreamServer;
import net.jalrotro.terminal.http.RESTServer;
import net.jalrotro.terminal.http.WSEvents;
import net.jalrotro.terminal.http.WSServer;
import net.jalrotro.terminal.net.FPSSClient;
import net.jalrotro.terminal.net.MDDSClient;

import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class App {

  public static final Logger logger = LogManager.getLogger(App.class);
  public static final String VERSION = "1.8.4";
  public static final String MIN_PYTHON_VERSION = "0.9.11";
  public static final String REV = "B";
  public static final File ROOT_DIR = new File(Config.workingDir());

  /**
   * Written by the connection threads and reconnect handlers and read from other threads, hence
   * volatile. Both stay null until the first connect threads assign them.
   */
  private static volatile MDDSClient mdds;
  private static volatile FPSSClient fpss;
  private static RESTServer restServer;
  private static WSServer wsServer;
  private static WSEvents wsEvents;

  public static volatile boolean DISABLE_IP_LIM = false;

  public static void main(String... args) throws Exception {
    CommandLine cmdLine = null;
    try {
      cmdLine = new CommandLine(args);
    } catch (ParseException | IOException e) {
      System.err.println("Failed to parse command line arguments: " + e.getMessage());
      CommandLine.printUsage();
      // Exiting here keeps cmdLine from being used as null below.
      System.exit(1);
    }

    Utils.logBuildInfo();
    logger.info("Starting Theta Terminal v" + VERSION + " Revision " + REV + "...");
    logger.info("Using {} as the log directory", cmdLine.getLogDirectory().getAbsolutePath());
    logger.info("Using {} as the config file", cmdLine.getConfigFile().getAbsolutePath());
    // Config must be loaded before any Config lookup below, including the port used for the
    // shutdown request.
    Config.load(cmdLine.getConfigFile(), cmdLine.getLine());
    // If the terminal is already running on this device, shut it down before starting another instance.
    try {
      int http_port = Config.getInt("HTTP_PORT");
      // A GET to the local shutdown endpoint on the configured HTTP port. If nothing listens
      // there, the connection fails and the catch below only logs it at debug level.
      URL url = new URL(String.format("http://127.0.0.1:%s/v2/system/terminal/shutdown", http_port));
      byte[] shutdown_bytes;
      try (var in = url.openConnection().getInputStream()) {
        shutdown_bytes = in.readAllBytes();
      }
      /// time to wait for terminal to shutdown
      if (new String(shutdown_bytes).equals("TBD")) {
        Thread.sleep(2000);
      }
    } catch (Exception e) {
      logger.debug("Error trying to shutdown other terminals", e);
    }

    try {
      setupServers();
      // Create connection to MDDS
      final CommandLine finalCmdLine = cmdLine;
      // MDDS and FPSS connect in parallel and off the main thread, so a slow or missing server
      // does not hold up the servers or the console.
      new Thread(() -> {
        try {
          connectFirstMDDSClient(finalCmdLine.getUsername(), finalCmdLine.getPassword());
        } catch (IOException e) {
          logger.error("Error creating connection to MDDS", e);
        }
      }).start();
      new Thread(() -> {
        try {
          connectFirstStreamClient(finalCmdLine.getUsername(), finalCmdLine.getPassword());
        } catch (IOException e) {
          logger.error("Error creating connection to FPSS", e);
        }
      }).start();

      // The hook null-checks the clients because the connect threads may not have assigned them
      // yet. The servers need no check, since the hook is registered only after setupServers
      // returned.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        logger.warn("Shutting down terminal");
        if (mdds != null) {
          mdds.close();
        }
        if (fpss != null) {
          fpss.close();
        }
        restServer.shutdown();
        wsServer.shutdown();
      }));
      CommandExecutor.register("help", new HelpCommand());
      CommandExecutor.startReading();

    } catch (Exception e) {
      System.err.println(
          "ERROR INITIALIZING THETA TERMINAL. PLEASE CONTACT SUPPORT " +
          "on https://support.example or https://chat.example");
      System.out.println("PLEASE INCLUDE THE OUTPUT BELOW:");
      System.out.println("----------------ERROR OUTPUT----------------");
      e.printStackTrace();
      System.out.println("----------------ERROR OUTPUT----------------");
      // The short pause gives the printed output time to appear before exit.
      try { Thread.sleep(1000); } catch (Exception eb) {}
      System.exit(1);
    }
  }

  private static void setupServers() throws Exception {
    ClientServerV2.init(Config.getInt("CLIENT_PORT"));
    int httpCon = Config.getInt("HTTP_CONCURRENCY");
    if (httpCon > 32) {
      logger.warn("You are using an HTTP_CONCURRENCY value that is higher than the recommended limit of 32. This may cause excessive memory usage.");
    }
    // Binds on all interfaces. Concurrency is raised to at least 1, so a configured 0 or negative
    // value becomes 1, while values above 32 are kept and only warned about.
    restServer = new RESTServer("0.0.0.0", Config.getInt("HTTP_PORT"), Math.max(1, httpCon));
    try {
      // A failure here is logged and not rethrown, so the terminal still starts without the stream
      // server.
      ClientStreamServer.init(Config.getInt("STREAM_PORT"));
    } catch (Exception e) {
      logger.error("Unable to start stream server. This is okay as long as you are making historical requests.");
    }
    wsServer = new WSServer();
  }

  private static void connectFirstMDDSClient(String username, String password) throws IOException {
    // MDDS_REGION holds the name of another config key whose value is a comma-separated host list;
    // if that key has no value, the MDDS_NJ_HOSTS list is used.
    String hosts = Config.getStr(Config.getStr("MDDS_REGION"));
    if (hosts == null) {
      hosts = Config.getStr("MDDS_NJ_HOSTS"); // default region
    }
    MDDSClient mddsClient = new MDDSClient(1000, Config.getInt("HTTP_CONCURRENCY"), hosts.split(","));
    // The client is published before login, so getMdds returns it even when no server was found.
    App.setMdds(mddsClient);

    // Login and the version message are sent only when the constructor reached a server.
    if(mddsClient.foundServer()) {
      mddsClient.login(username, password);
      // Send version
      mddsClient.sendVersion();
    }
  }

  private static void connectFirstStreamClient(String username, String password) throws IOException {
    // Same two-step host lookup as for MDDS, using the FPSS keys; the field is assigned directly.
    String hosts = Config.getStr(Config.getStr("FPSS_REGION"));
    if (hosts == null) {
      hosts = Config.getStr("FPSS_NJ_HOSTS"); // default region
    }
    fpss = new FPSSClient(hosts.split(","));
    if(fpss.foundServer()) {
      fpss.login(username, password);
    }
  }

  public static void setMdds(MDDSClient c) {
    mdds = c;
  }

  public static MDDSClient getMdds() {
    return mdds;
  }

  public static FPSSClient getStreamClient() {
    return fpss;
  }

  public static RESTServer getRestServer() {
    return restServer;
  }

  public static WSServer getWSServer() {
    return wsServer;
  }

  public static void setWSEvents(WSEvents events) {
    wsEvents = events;
  }

  public static WSEvents getWsEvents() {
    return wsEvents;
  }

  public static void handleInvoluntaryDisconnectMDDS(MDDSClient old) {
    // The wait is configured in milliseconds, so 5000 logs as 5 seconds.
    logger.info("[MDDS] Connection lost... Attempting to reconnect every " + (Config.getInt("RECONNECT_WAIT")/1000) + " seconds");
    String hosts = Config.getStr(Config.getStr("MDDS_REGION"));
    if (hosts == null) {
      hosts = Config.getStr("MDDS_NJ_HOSTS"); // default region
    }
    // The replacement client is built from the old one and published right away, before it is
    // connected.
    mdds = new MDDSClient(Config.getInt("HTTP_CONCURRENCY"), old);
    ExecutorService exec = Executors.newFixedThreadPool(1);
    // Blocks the calling thread until an attempt succeeds. Each attempt runs on a one-thread
    // executor and gets 30 seconds; a false result, an exception or a timeout leads to a
    // RECONNECT_WAIT sleep and another attempt. A timed-out attempt is not cancelled, so the next
    // one queues behind it on the single worker.
    while (true) {
      final Future<Boolean> future = exec.submit(() -> {
        if (mdds.findAndConnectToServer()) {
          mdds.login(old);
          return true;
        }
        return false;
      });
      try {
        if (future.get(30, TimeUnit.SECONDS)) {
          // Shutting down the executor on success lets its worker thread end.
          exec.shutdown();
          return;
        }
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
        // failed attempt; retry after the reconnect wait
      }
      try {
        Thread.sleep(Config.getInt("RECONNECT_WAIT"));
      } catch (InterruptedException e) {
        logger.error("Interrupt", e);
      }
    }
  }

  /**
   * Works like handleInvoluntaryDisconnectMDDS, but the new client is given the host list and logs
   * in without arguments.
   */
  public static void handleInvoluntaryDisconnectFPSS(FPSSClient old) {
    logger.info("[FPSS] Connection lost... Attempting to reconnect every " + (Config.getInt("RECONNECT_WAIT")/1000) + " seconds");
    String hosts = Config.getStr(Config.getStr("FPSS_REGION"));
    if (hosts == null) {
      hosts = Config.getStr("FPSS_NJ_HOSTS"); // default region
    }
    fpss = new FPSSClient(old, hosts.split(","));
    ExecutorService exec = Executors.newFixedThreadPool(1);
    while (true) {
      final Future<Boolean> future = exec.submit(() -> {
        if (fpss.findAndConnectToServer()) {
          fpss.login();
          return true;
        }
        return false;
      });
      try {
        if (future.get(30, TimeUnit.SECONDS)) {
          exec.shutdown();
          return;
        }
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
        // failed attempt; retry after the reconnect wait
      }
      try {
        Thread.sleep(Config.getInt("RECONNECT_WAIT"));
      } catch (InterruptedException e) {
        logger.error("Interrupt", e);
      }
    }
  }

}
