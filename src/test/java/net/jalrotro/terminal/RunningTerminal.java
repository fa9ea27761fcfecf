package net.jalrotro.terminal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class whose tests share one logged-in terminal. */
public abstract class RunningTerminal {

    protected static TerminalProcess t;

    @BeforeAll
    static void startTerminal() throws Exception {
        t = new TerminalProcess("default");
        t.awaitLogin();
    }

    @AfterAll
    static void stopTerminal() throws Exception {
        t.close();
    }
}
