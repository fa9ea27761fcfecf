/*
 * Starts the MDDS and FPSS servers from StandIns on free ports and writes a config file and a
 * credentials file into a new temporary home. It then launches App.main in a child JVM pointed at
 * them. A reader thread per process adds each output line to one shared list, which await polls.
 * input writes to the process's standard input, get sends HTTP requests to its REST port, and
 * close ends the process and both servers.
 */
package net.jalrotro.terminal;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalrotro.stubs.StandIns;

/**
 * The stand-ins on free ports, and a terminal process (App.main) that logs in to them with its own
 * home folder, config file and credentials file, as a user starts it.
 */
public class TerminalProcess implements AutoCloseable {

    /**
     * These fields are set before the constructor body runs, so the config file can name every
     * port.
     */
    public final int http = freePort(), ws = freePort(), client = freePort(), stream = freePort();
    public final int mddsPort = freePort(), fpssPort = freePort();
    public StandIns.Server mdds, fpss;
    public final Path home;
    public Process proc;
    /**
     * CopyOnWriteArrayList lets reader threads add lines while await streams over the list without
     * a lock.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public TerminalProcess(String password) throws Exception {
        mdds = StandIns.historical(mddsPort);
        fpss = StandIns.streaming(fpssPort);
        home = Files.createTempDirectory("home");
        // The host keys point the terminal at the local MDDS and FPSS servers. The trailing empty
        // string ends the file with a newline.
        Files.writeString(home.resolve("config.properties"), String.join("\n", "HTTP_PORT=" + http,
                "WS_PORT=" + ws, "CLIENT_PORT=" + client, "STREAM_PORT=" + stream,
                "MDDS_NJ_HOSTS=127.0.0.1:" + mddsPort, "FPSS_NJ_HOSTS=127.0.0.1:" + fpssPort, ""));
        // The credentials file holds the email on its first line and the password on its second.
        Files.writeString(home.resolve("creds.txt"), "user@example.com\n" + password + "\n");
        start();
    }

    /** Starts one more terminal with the same home and settings. */
    public void start() throws IOException {
        // user.home is set to the temporary folder for the child. The class path is Surefire's
        // when that property exists, else this JVM's. redirectErrorStream merges stderr into the
        // lines that await reads.
        proc = new ProcessBuilder("java", "-Duser.home=" + home, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                App.class.getName(), "--config", home.resolve("config.properties").toString(),
                "--creds-file", home.resolve("creds.txt").toString()).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        // Each start adds its own reader thread, and lines from every process started here go into
        // the one list, which is why await takes a count.
        new Thread(() -> {
            try {
                for (String l; (l = r.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (IOException e) {
                // the process has ended
            }
        }).start();
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is then closed so the terminal
     * can bind it.
     */
    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 20 s until count lines of the output hold the text. */
    public void await(String text, int count) throws InterruptedException {
        // 200 tries 100 ms apart give the 20 s limit.
        for (int i = 0; i < 200; i++) {
            if (lines.stream().filter(l -> l.contains(text)).count() >= count) {
                return;
            }
            Thread.sleep(100);
        }
        // On timeout the failure message lists every line collected so far.
        fail("No line with '" + text + "' in:\n" + String.join("\n", lines));
    }

    public void await(String text) throws InterruptedException {
        await(text, 1);
    }

    public void awaitLogin() throws InterruptedException {
        // The exact host and port must appear, so only a connection to this object's servers
        // counts.
        await("[MDDS] CONNECTED: [127.0.0.1:" + mddsPort + "]");
        await("[FPSS] CONNECTED: [127.0.0.1:" + fpssPort + "]");
    }

    public void input(String line) throws IOException {
        OutputStream in = proc.getOutputStream();
        in.write((line + "\n").getBytes());
        in.flush();
    }

    public HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws IOException {
        // destroy asks the process to end without waiting for it to exit.
        proc.destroy();
        mdds.stop();
        fpss.stop();
    }
}
