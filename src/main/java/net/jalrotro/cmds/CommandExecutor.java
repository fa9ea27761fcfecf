/*
 * Keeps a shared table of console commands keyed by lower-case name and runs them from a
 * background thread that reads standard input line by line. Subclasses supply the action and a
 * help description. register adds them to the table, startReading dispatches each typed line to
 * the matching entry, and helpList prints every name with its description. Because the table is a
 * concurrent map, commands can be registered before or after reading starts.
 */
package net.jalrotro.cmds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CommandExecutor{

    private static final Logger logger = LogManager.getLogger(CommandExecutor.class);

    public static ConcurrentHashMap<String, CommandExecutor> cmds = new ConcurrentHashMap<>();

    protected abstract void process(String alias, String[] params);

    protected abstract String description();

    public static void startReading(){
        new Thread(() -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            while(true) {
                try {
                    String line = r.readLine();
                    if (line == null) {
                        return; // end of input
                    }
                    // Input is lower-cased and split on single spaces, so "Help  X" gives alias
                    // "help" and parameters ["", "x"]; an empty line yields alias "" and falls
                    // through to the unknown-command warning.
                    String[] args = line.toLowerCase().split(" ");
                    if (cmds.containsKey(args[0])) {
                        cmds.get(args[0]).process(args[0], Arrays.copyOfRange(args, 1, args.length));
                    } else{
                        logger.warn("Unknown Command. Type help for a list of commands.");
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from a command's process is logged, and the
                    // loop keeps reading.
                    logger.error("Error parsing command: ", e);
                }
            }
        }).start();
    }

    public static void register(String cmd, CommandExecutor exec){
        // Keys are lower-cased to match the lower-cased input; a second registration under the
        // same name replaces the first.
        cmds.put(cmd.toLowerCase(),exec);
    }

    public static void helpList(){
        // Order follows the map's iteration and is not sorted.
        for(String s:cmds.keySet()){
            System.out.println(s+": "+cmds.get(s).description());
        }
    }

}
