package net.jalrotro.cmds;

/** The console's help: lists every registered command with its description. */
public class HelpCommand extends CommandExecutor {

    @Override
    protected void process(String alias, String[] params) {
        helpList();
    }

    @Override
    protected String description() {
        return "Lists the commands.";
    }
}
