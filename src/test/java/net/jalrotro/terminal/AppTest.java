/*
 * Runs the terminal as a separate process through TerminalProcess and checks its console output.
 * It covers login to both servers, the help and unknown-command replies, and the messages for a
 * refused password. It also checks that a second start ends the first process and connects again.
 */
package net.jalrotro.terminal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void startsLogsInAndServesTheConsole() throws Exception {
        try (TerminalProcess t = new TerminalProcess("default")) {
            t.awaitLogin();
            t.input("help");
            t.await("help: Lists the commands.");
            t.input("foo");
            t.await("Unknown Command. Type help for a list of commands.");
        }
    }

    @Test
    void refusedLoginIsReportedWithThePasswordHint() throws Exception {
        try (TerminalProcess t = new TerminalProcess("wrong")) {
            t.await("[MDDS] Disconnected from server: INVALID_CREDENTIALS");
            t.await("[FPSS] Disconnected from server: INVALID_CREDENTIALS");
            t.await("Your password might contain invalid characters");
        }
    }

    @Test
    void aSecondStartEndsTheFirstAndLogsIn() throws Exception {
        try (TerminalProcess t = new TerminalProcess("default")) {
            t.awaitLogin();
            Process first = t.proc;
            // start replaces proc with a new process on the same home and ports, and the first
            // process must exit within 20 s.
            t.start();
            assertTrue(first.waitFor(20, TimeUnit.SECONDS));
            // The count is 2 because the first process already printed one CONNECTED line for each
            // server, in the same shared list.
            t.await("[MDDS] CONNECTED", 2);
            t.await("[FPSS] CONNECTED", 2);
        }
    }
}
