/*
 * In-memory user store backed by a directory with one JSON file per user, keyed by email. init
 * must run before any other call, because the static fields are null until then. init loads every
 * non-empty file, then starts a timer that periodically rewrites every user to a file named after
 * their email plus ".txt".
 */
package net.jalrotro;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDB {
    private static final Logger logger = LogManager.getLogger(UserDB.class);

    private static File users;
    private static ConcurrentHashMap<String, User2> emailMap;

    public static void init(File root, String fileName, int autoSaveDuration) {
        users = new File(root, fileName);
        // mkdirs creates the directory if it is missing, so listFiles returns an array rather than
        // null for a fresh root.
        users.mkdirs();

        final File[] users = UserDB.users.listFiles();

        // The map starts with room for at least 32 entries.
        emailMap = new ConcurrentHashMap<>(Math.max(32, users.length));
        for (File f : users) {
            try {
                final User2 u = new User2();
                final byte[] userData = Files.readAllBytes(f.toPath());
                // Empty files are skipped. A file that fails to read or parse is logged and
                // skipped, so one bad file does not stop loading.
                if (userData.length == 0)
                    continue;

                u.deserialize(new String(userData));

                // The map key is the email exactly as stored, so lookups are case-sensitive even
                // though User2.equals ignores case.
                emailMap.put(u.email(), u);
            } catch (Exception e) {
                logger.error("Error loading user: {}", f, e);
            }
        }

        autoSave(autoSaveDuration);
    }

    private static void autoSave(int autoSaveDuration) {
        final Timer timer = new Timer();
        // The first save runs after 4 seconds, then one runs every autoSaveDuration milliseconds.
        // new Timer() uses a non-daemon thread, which keeps the JVM alive.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UserDB.save();
            }
        }, 4000, autoSaveDuration);
    }

    /**
     * synchronized so the timer and direct callers do not write the same files at once. Each
     * user's file is rewritten whole, and a failure on one user is logged before moving to the
     * next.
     */
    public static synchronized void save() {
        for (String s : emailMap.keySet()) {
            try (PrintWriter w = new PrintWriter(new FileWriter(new File(users, s + ".txt")))) {
                emailMap.get(s).serialize(w);
            } catch (Exception e) {
                logger.error("Error saving", e);
            }
        }
    }

    public static void insert(User2 u) {
        emailMap.put(u.email(), u);
    }

    public static User2 byEmail(String email) {
        return emailMap.get(email);
    }
}
