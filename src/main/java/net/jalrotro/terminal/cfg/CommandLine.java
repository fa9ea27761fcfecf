/*
 * Turns the launch arguments into credentials, a config file, a line number and a log directory,
 * then points log4j at a bundled configuration. The constructor sets a default log directory
 * property, runs parseArgs, and replaces that property with the parsed directory only if parsing
 * returns normally. Its finally block reconfigures logging whether or not parsing threw.
 * Credentials come from exactly one source: plain positional arguments, a "creds=" positional,
 * --creds-file, or the console. Conflicting sources are rejected with a ParseException.
 */
package net.jalrotro.terminal.cfg;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.jalrotro.terminal.App;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.core.selector.ContextSelector;

public class CommandLine {

    /**
     * Built once and shared by parseArgs and printUsage, so the help text always lists the options
     * that are actually parsed.
     */
    private static final Options options = configureOptions();
    private static final HelpFormatter formatter = new HelpFormatter();

    private static final String homeDir = System.getProperty("user.home");

    private final String[] argsFromMain;
    private final Console console;

    private String username;
    private String password;
    private File configFile;

    private File logDirectory;

    /**
     * Stays 0 when no line is given, which selects config_0.properties, and any non-zero value
     * conflicts with --config.
     */
    private int line;

    /**
     * This constructor optionally allows a Console object to be used instead of the default
     * acquired from calling System.console().
     */
    public CommandLine (String[] args, Console console) throws IOException, ParseException{
        argsFromMain = args;
        this.console = console;

        System.setProperty("td.logDir", Path.of(homeDir, "JalroTro", "ThetaTerminal", "logs").toString());
        // Default log directory, kept if argument parsing fails
        try {
            parseArgs();
            // Reached only when parseArgs returns, and parseArgs always assigns logDirectory as
            // its last step, so it is non-null here.
            System.setProperty("td.logDir", logDirectory.getAbsolutePath());
        } finally {
            try {
                // The finally block runs even when parseArgs throws, so logging is reconfigured
                // before the exception reaches the caller. Both the default context and App's
                // class-loader context get the same file, so loggers looked up through either one
                // use it.
                URI log4jConfigFile = App.class.getClassLoader().getResource("no-auto-load-log4j2.xml").toURI();
                Log4jContextFactory factory = (Log4jContextFactory) LogManager.getFactory();
                ContextSelector ctxSelector = factory.getSelector();
                ctxSelector.getContext(null,null,false).setConfigLocation(log4jConfigFile);
                ctxSelector.getContext(App.class.getName(), App.class.getClassLoader(), false).setConfigLocation(log4jConfigFile);
            } catch (URISyntaxException e){
                // Only URISyntaxException is caught here; any other failure while configuring
                // logging propagates out of the constructor.
                System.out.printf("ERROR CONFIGURING LOGGING: %s; please report this to support@vendor.example%n", e.getMessage());
            }

        }
    }

    /**
     * System.console() is null without an interactive terminal, and in that case any path that
     * needs console credentials throws a ParseException.
     */
    public CommandLine(String[] args) throws IOException, ParseException{
        this(args, System.console());
    }


    public static void printUsage(){
        final String newline = System.lineSeparator();
        formatter.printHelp( 120, "java -jar ThetaTerminal.jar [options] [username password] [line]", "See: https://docs.vendor.example/Articles/Performance-And-Tuning/Launch-Arguments.html" + newline + newline + "options:", options, newline + "Note: A subscription is required to use the ThetaTerminal");
    }

    /**
     * Only help has a short name (-h); config, log-directory and creds-file are long-only and each
     * takes one argument.
     */
    private static Options configureOptions() {
        Options options = new Options();

        options.addOption(Option.builder("h")
                .required(false)
                .hasArg(false)
                .desc("Print usage")
                .longOpt("help")
                .build());
        options.addOption(Option.builder()
                .required(false)
                .hasArg()
                .argName("config.properties")
                .desc("Configuration file; will use config_0.properties if not set")
                .longOpt("config")
                .build());
        options.addOption(Option.builder()
                .required(false)
                .hasArg()
                .argName("log_directory")
                .desc("Directory to store log files; defaults to JalroTro directory")
                .longOpt("log-directory")
                .build());
        options.addOption(Option.builder()
                .required(false)
                .hasArg()
                .argName("creds.txt")
                .desc("A 2-line text file containing username and password, each on their own line")
                .longOpt("creds-file")
                .build());
        return options;
    }

    /**
     * DefaultParser splits the arguments into options and positionals, and the branches below are
     * chosen by how many positionals there are. For example, "--log-directory /tmp/l 2" leaves one
     * positional, so line becomes 2, credentials come from the console, and the config file
     * resolves to config_2.properties under the home directory.
     */
    private void parseArgs() throws IOException, ParseException{
        CommandLineParser cmdParser = new DefaultParser();
        org.apache.commons.cli.CommandLine cmdLine = cmdParser.parse(options, argsFromMain);

        // System.exit does not return, so none of the result fields are set and the caller never
        // sees this object.
        if (cmdLine.hasOption("h"))
        {
            CommandLine.printUsage();
            System.exit(0);
        }
        String config = cmdLine.getOptionValue("config");
        String logDir = cmdLine.getOptionValue("log-directory");
        String creds = cmdLine.getOptionValue("creds-file");
        String[] remainingArgs = cmdLine.getArgs();

        // With no positionals, the console is used only when --creds-file is absent; that file is
        // read further down.
        if (remainingArgs.length == 0)
        {
            if (creds == null)
            {
                getCredsFromConsole();
            }
        }
        else if (remainingArgs.length == 1)
        {
            // There are multiple combinations possible here:
            //   * A single credentials file
            //   * A line
            if (remainingArgs[0].startsWith("creds=")){
                // fields[1] is only the text between the first and second '=', so "creds=a.txt"
                // reads a.txt.
                String[] fields = remainingArgs[0].split("=");
                readCredsFile(new File(fields[1]));
            } else {
                try {
                    // A non-numeric value such as "abc" is rethrown as an IOException rather than
                    // a ParseException.
                    line = Integer.parseInt(remainingArgs[0]);
                } catch (NumberFormatException e) {
                    throw new IOException(e);
                }
                if (creds == null){
                    getCredsFromConsole();
                }
            }
        }
        else if (remainingArgs.length == 2)
        {
            // Any of these combinations are now possible:
            //   * creds=file.txt line
            //   * username password
            if (remainingArgs[0].startsWith("creds=")){
                String[] fields = remainingArgs[0].split("=");
                readCredsFile(new File(fields[1]));
                try {
                    line = Integer.parseInt(remainingArgs[1]);
                } catch (NumberFormatException e) {
                    throw new IOException(e);
                }
            } else {
                // Two plain arguments are taken as username and password, and line stays 0.
                username = remainingArgs[0];
                password = remainingArgs[1];
            }
        } else{
            // username password line, the only possible combination
            username = remainingArgs[0];
            // Any positionals beyond the third are ignored.
            password = remainingArgs[1];
            try {
                line = Integer.parseInt(remainingArgs[2]);
            } catch (NumberFormatException e) {
                throw new IOException(e);
            }
        }

        // This check runs after the positionals are handled, so it also catches a "creds="
        // positional combined with --creds-file, because the positional has already set username.
        if (creds != null)
        {
            if (username != null || password != null)
            {
                throw new ParseException(String.format("A credentials file was specified (%s), and a username and password also provided; please use one or the other", creds));
            }
            readCredsFile(new File(creds));
        }

        // The test is line != 0, so an explicit line of 0 together with --config is accepted.
        if (config != null && line != 0)
        {
            throw new ParseException("A config file and line were specified. Please favor using the --config argument over lines");
        }
        if (config == null){
            config = Path.of(homeDir, "JalroTro", "ThetaTerminal", "config_" + line + ".properties").toString();
        }
        if (logDir == null){
            logDir = Path.of(homeDir, "JalroTro", "ThetaTerminal", "logs").toString();
        }
        configFile = new File(config);
        logDirectory = new File(logDir);
    }

    /**
     * Only the first two lines are used, and they are taken exactly as read, with no trimming. A
     * file of fewer than two lines is rejected, and any lines after the second are ignored.
     */
    private void readCredsFile (File credsFile) throws IOException {
        List<String> lines = Files.readAllLines(credsFile.toPath());
        if (lines.size() < 2)
        {
            throw new IOException("Incorrect number of lines in creds file. The username and password must be on their own lines.");
        }
        username = lines.get(0);
        password = lines.get(1);
    }

    /**
     * The username is required: an empty or whitespace-only entry, or null from readLine at end of
     * input, throws a ParseException.
     */
    private void getCredsFromConsole() throws ParseException {
        if (console == null) {
            throw new ParseException("No console to read the username and password from; pass them as arguments or with --creds-file");
        }
        System.out.println("Please provide your username (email) and press (ENTER). Leave blank for free access.");
        username = console.readLine();
        if (username == null || username.isBlank()){
            throw new ParseException("You must provide an email even for free accounts");
        }
        System.out.println("Please provide your password and press (ENTER). Leave blank for free access.");
        // The java.io.Console class doesn't display the password as the user types it
        password = new String(console.readPassword());
        // A blank password is replaced with the literal "default", so callers always receive a
        // non-blank password.
        if (password.isBlank()){
            password = "default";
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public File getConfigFile() {
        return configFile;
    }

    public File getLogDirectory() {
        return logDirectory;
    }

    public int getLine() {
        return line;
    }
}
