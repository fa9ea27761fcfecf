/*
 * Checks Config.load. A missing file is created, parent folder included, with defaults whose ports
 * depend on the line, and loading it again gives the same values. Keys missing from an existing
 * file fall back to their defaults, or to null where none exists.
 */
package net.jalrotro.terminal.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void aMissingFileIsWrittenWithTheLinesPorts() throws Exception {
        File f = Files.createTempDirectory("cfg").resolve("sub/config_2.properties").toFile();
        Config.load(f, 2);
        assertTrue(f.exists());
        assertEquals(25512, Config.getInt("HTTP_PORT"));
        assertEquals(11002, Config.getInt("CLIENT_PORT"));
        assertEquals(16, Config.getInt("HTTP_CONCURRENCY"));
        Config.load(f, 2);
        assertEquals(25512, Config.getInt("HTTP_PORT"));
        assertTrue(new File(Config.workingDir()).isDirectory());
    }

    @Test
    void keysMissingFromTheFileFallBackToDefaultsOrNull() throws Exception {
        Path f = Files.createTempFile("config", ".properties");
        // Spaces around a value are trimmed, so " 8080 " reads as 8080.
        Files.writeString(f, "HTTP_PORT= 8080 \nMDDS_REGION=MDDS_EU_HOSTS\n");
        Config.load(f.toFile(), 0);
        assertEquals(8080, Config.getInt("HTTP_PORT"));
        assertEquals(1000, Config.getInt("RECONNECT_WAIT"));
        // MDDS_REGION names another key, MDDS_EU_HOSTS, which is absent from this file and gives
        // null.
        assertNull(Config.getStr(Config.getStr("MDDS_REGION")));
        assertEquals("DEFAULT", Config.getStr("FILE_DIR"));
    }
}
