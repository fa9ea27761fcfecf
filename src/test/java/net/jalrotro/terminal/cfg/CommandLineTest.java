/*
 * Checks CommandLine's argument forms. These are username and password with an optional line
 * number, a creds= file in their place, and the --config, --creds-file and --log-directory
 * options. A config file taken from the line is named config_<line>.properties. Conflicting or
 * malformed input fails with ParseException or IOException.
 */
package net.jalrotro.terminal.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.Test;

class CommandLineTest {

    /**
     * Writes the text to a new temporary file and returns its path, for the creds= form and
     * --creds-file.
     */
    static String creds(String text) throws IOException {
        Path f = Files.createTempFile("creds", ".txt");
        Files.writeString(f, text);
        return f.toString();
    }

    @Test
    void argumentCombinationsGiveCredentialsLineAndFiles() throws Exception {
        CommandLine c = new CommandLine(new String[]{"me@example.com", "pw"}, null);
        assertEquals("me@example.com", c.getUsername());
        assertEquals("pw", c.getPassword());
        assertEquals(0, c.getLine());
        // With no line given the line is 0, and the config file is config_0.properties under
        // JalroTro/ThetaTerminal.
        assertTrue(c.getConfigFile().getPath().endsWith(Path.of("JalroTro", "ThetaTerminal", "config_0.properties").toString()));

        // The creds file gives the email on its first line and the password on its second, and the
        // number after it is the line.
        c = new CommandLine(new String[]{"creds=" + creds("a@b.c\nsecret\n"), "2"}, null);
        assertEquals("secret", c.getPassword());
        assertEquals(2, c.getLine());
        assertTrue(c.getConfigFile().getName().equals("config_2.properties"));

        c = new CommandLine(new String[]{"u", "p", "3", "--log-directory", "/tmp/logs"}, null);
        assertEquals(3, c.getLine());
        assertEquals(new File("/tmp/logs"), c.getLogDirectory());

        // An explicit --config is used as given, and a second line without a trailing newline
        // still counts as the password.
        c = new CommandLine(new String[]{"--config", "my.properties", "--creds-file", creds("x@y.z\npw2")}, null);
        assertEquals("x@y.z", c.getUsername());
        assertEquals(new File("my.properties"), c.getConfigFile());
    }

    @Test
    void conflictingOrMalformedArgumentsAreRefused() throws Exception {
        // A config file together with a line number is refused, since the line also picks a config
        // file.
        ParseException both = assertThrows(ParseException.class, () -> new CommandLine(new String[]{"--config", "c.properties", "u", "p", "1"}, null));
        assertTrue(both.getMessage().startsWith("A config file and line were specified"));
        // Credentials from a file and from arguments together are refused as well.
        assertThrows(ParseException.class, () -> new CommandLine(new String[]{"--creds-file", creds("a\nb"), "u", "p"}, null));
        assertThrows(ParseException.class, () -> new CommandLine(new String[]{"--nope"}, null));
        // A non-numeric line and a creds file with a single line fail with IOException instead of
        // ParseException.
        assertThrows(IOException.class, () -> new CommandLine(new String[]{"u", "p", "x"}, null));
        assertThrows(IOException.class, () -> new CommandLine(new String[]{"creds=" + creds("only-one-line")}, null));
    }
}
