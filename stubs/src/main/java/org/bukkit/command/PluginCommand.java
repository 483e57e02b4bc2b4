// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): only the members this plug-in and the stand-in server call.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            // Bukkit throws CommandException here, not IllegalStateException.
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        CommandExecutor exec = executor;
        // Bukkit sets the owning plug-in as the executor by default and wraps anything onCommand
        // throws in CommandException. Here a null executor counts as failure, and exceptions pass
        // up unchanged.
        boolean success = exec != null && exec.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** The tab completer's answer (null without one); the plug-in sets its completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
