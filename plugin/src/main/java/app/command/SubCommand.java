package app.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * One sub-command of /yupay: its name, the permission the dispatcher checks, and its handling of
 * the arguments after the name.
 */
public interface SubCommand {

    String getName();

    String getPermission();

    boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Completions for the arguments after the name; none unless the sub-command offers some.
     */
    default List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
