/*
 * Static helpers: logging build info from git.properties, converting between day counts and
 * yyyyMMdd integers relative to TimeUtils.JAN_1ST_1883, the current millisecond of the New York
 * day, string cleanup for traces and lists, extracting the host part of a socket address, and a
 * hostname lookup cached after its first success.
 */
package net.jalrotro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneRules;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
    private static final Logger logger = LogManager.getLogger(Utils.class);
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final ZoneRules rules = ZoneId.of("America/New_York").getRules();
    /**
     * The cache is not synchronized, so concurrent first calls may each compute the hostname.
     */
    private static String hostname = null;

    /**
     * Orders files by their names read as integers; a non-numeric name throws
     * NumberFormatException.
     */
    public static final Comparator<File> COMPARE = (o1, o2) -> Integer.parseInt(o1.getName()) - Integer.parseInt(o2.getName());

    public static void logBuildInfo() {
        // If git.properties is absent, input is null, load throws, and the catch below logs it.
        try (InputStream input = Utils.class.getClassLoader().getResourceAsStream("git.properties")) {
            final Properties properties = new Properties();
            properties.load(input);
            logger.info("JAR BUILT BY {} ({}) at {}", properties.get("git.build.user.name"), properties.get("git.build.user.email"), properties.get("git.build.time"));
            final boolean isDirty = Boolean.parseBoolean(properties.getProperty("git.dirty"));
            final String branch = properties.getProperty("git.branch");
            // A clean build of main logs only the branch and commit; any other build also shows
            // the dirty marker when it applies.
            if ("main".equals(branch) && !isDirty) {
                logger.warn("BRANCH: {} COMMIT: {}", branch, properties.getProperty("git.commit.id.full"));
            } else {
                logger.warn("BRANCH: {} {} COMMIT: {}", branch, isDirty ? "!DIRTY!" : "", properties.getProperty("git.commit.id.full"));
            }
        } catch (Exception e) {
            logger.error("ERROR GETTING BUILD INFORMATION", e);
        }
    }

    /** Add the specified number of days to January 1st 1883 and return the resulting date as yyyyMMdd */
    public static int toFmtDays(int nDays) {
        // toNDays undoes this conversion, so toNDays(toFmtDays(n)) returns n.
        return Integer.parseInt(TimeUtils.JAN_1ST_1883.plusDays(nDays).format(DATE_FMT));
    }

    /** Return the number of days from January 1st 1883 to the given yyyyMMdd date */
    public static int toNDays(int date) {
        // The int must print as an 8-digit yyyyMMdd; anything else throws DateTimeParseException.
        return (int)(LocalDate.parse(date + "", DATE_FMT).toEpochDay() - TimeUtils.JAN_1ST_1883.toEpochDay());
    }

    public static int currentDayMS() {
        // UTC minus 4 hours during daylight saving time, minus 5 otherwise, reduced modulo
        // 86,400,000. For example, 14:00 UTC in summer gives 10:00, which is 36,000,000. floorMod
        // keeps the result non-negative.
        if (rules.isDaylightSavings(Instant.now()))
            return (int) Math.floorMod(System.currentTimeMillis() - 14400000L, 86400000L);
        else
            return (int) Math.floorMod(System.currentTimeMillis() - 14400000L - 3600000L, 86400000L);
    }

    public static String getTrace(Exception e) {
        // Replacing commas puts each stack frame on its own line, and also splits any comma inside
        // a frame.
        return e + "e" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n") + "\n";
    }

    public static String removeBrackets(String s) {
        // For example, "[1, 2]" becomes "1,2".
        return s.replace("[","").replace("]","").replaceAll(" ", "");
    }

    public static String getIP(SocketAddress s) {
        if (!s.toString().contains(":"))
            return null;
        // Returns the text between the first character and the last colon, which drops a leading
        // slash and the port. Without a colon it returns null.
        return s.toString().substring(1, s.toString().lastIndexOf(':'));
    }

    public static String getHostname() {
        if (hostname != null)
            return hostname;

        // Windows reads the COMPUTERNAME variable; other systems run the hostname command and take
        // its first line. A failure, including empty output, is logged at debug and falls through
        // to the InetAddress lookup, and finally to "unknown".
        final String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("win")) {
                hostname = System.getenv("COMPUTERNAME");
            } else {
                final Process process = Runtime.getRuntime().exec("hostname");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    hostname = reader.readLine().trim();
                } finally {
                    process.destroy();
                }
            }
        } catch (Exception e) {
            logger.debug("Error running hostname", e);
        }
        if (hostname != null)
            return hostname;

        try {
            final InetAddress addr = InetAddress.getLocalHost();

            hostname = addr.getHostName();
        } catch (Exception e) {
            logger.error("Error getting hostname", e);
        }

        if (hostname == null)
            hostname = "unknown";
        return hostname;
    }
}
