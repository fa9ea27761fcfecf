package net.jalrotro.terminal.cfg;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Properties;

import net.jalrotro.terminal.App;

/**
 * The terminal's settings: a properties file per line (config_0.properties, config_1.properties,
 * ...). Keys missing from the file take their defaults.
 */
public class Config {

    private static final Properties defaults = new Properties();
    private static Properties props = new Properties(defaults);

    static {
        defaults.setProperty("HTTP_PORT", "25510");
        defaults.setProperty("WS_PORT", "25520");
        defaults.setProperty("CLIENT_PORT", "11000");
        defaults.setProperty("STREAM_PORT", "10000");
        defaults.setProperty("HTTP_CONCURRENCY", "16");
        defaults.setProperty("MDDS_REGION", "MDDS_NJ_HOSTS");
        defaults.setProperty("MDDS_NJ_HOSTS", "nj-a.vendor.example:12000,nj-b.vendor.example:12000");
        defaults.setProperty("FPSS_REGION", "FPSS_NJ_HOSTS");
        defaults.setProperty("FPSS_NJ_HOSTS", "nj-a.vendor.example:20000,nj-b.vendor.example:20000");
        defaults.setProperty("RECONNECT_WAIT", "1000");
        defaults.setProperty("FPSS_QUEUE_DEPTH", "1000");
        defaults.setProperty("FILE_DIR", "DEFAULT");
    }

    /** The terminal's folder in the user's home; made when missing. */
    public static String workingDir() {
        File dir = Path.of(System.getProperty("user.home"), "JalroTro", "ThetaTerminal").toFile();
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Reads the file, or writes one with the defaults where it is missing. The defaults written for
     * line N have every port moved up by N, so that terminals of several lines can run side by side.
     */
    public static void load(File file, int line) throws IOException {
        props = new Properties(defaults);
        if (!file.exists()) {
            for (String key : defaults.stringPropertyNames()) {
                props.setProperty(key, key.endsWith("_PORT")
                        ? String.valueOf(Integer.parseInt(defaults.getProperty(key)) + line)
                        : defaults.getProperty(key));
            }
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (Writer w = new FileWriter(file)) {
                props.store(w, "Terminal settings for line " + line);
            }
            App.logger.info("Wrote a new config file with the defaults: {}", file.getAbsolutePath());
            return;
        }
        try (Reader r = new FileReader(file)) {
            props.load(r);
        }
    }

    public static int getInt(String key) {
        return Integer.parseInt(props.getProperty(key).trim());
    }

    /** Null for a key that neither the file nor the defaults hold. */
    public static String getStr(String key) {
        String s = props.getProperty(key);
        return s == null ? null : s.trim();
    }
}
