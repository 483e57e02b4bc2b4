/*
 * Routes /yupay to one of three sub-commands kept by name. registerCommands fills the map and
 * binds this object as both executor and tab completer of the plugin.yml command. onCommand and
 * onTabComplete then look up the first argument, lower-cased, and pass the remaining arguments on.
 * Permission is checked on each dispatch, help line and completion, so a sender never sees or runs
 * a sub-command they lack. An unknown or absent first argument shows the help list instead.
 */
package app.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Binds /yupay (alias /yp) to its sub-commands. Registering again replaces the executor and tab
 * completer, so a reload never stacks handlers.
 */
public final class CommandRegistrar implements CommandExecutor, TabCompleter {

    private final Yupay plugin;
    private final YuPayCore core;
    /**
     * Insertion order from registerCommands sets the order of the help lines and of the
     * first-argument completions.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public CommandRegistrar(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    public void registerCommands() {
        // Clearing first means a second call rebuilds the map from fresh instances instead of
        // keeping entries from the last registration.
        subCommands.clear();
        for (SubCommand sub : new SubCommand[] {new CodeCommand(plugin), new RefundCommand(plugin), new ReloadCommand(plugin)}) {
            subCommands.put(sub.getName(), sub);
        }
        PluginCommand command = plugin.getCommand("yupay");
        // Without the command in plugin.yml there is nothing to bind to; the map stays filled but
        // no executor or completer is set.
        if (command == null) {
            plugin.getLogger().severe("[YuPay] plugin.yml 中缺少 yupay 命令");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Names are matched lower-cased, so an upper-case sub-command name typed by a player
        // reaches the same handler.
        SubCommand sub = args.length > 0 ? subCommands.get(args[0].toLowerCase(Locale.ROOT)) : null;
        if (sub == null) {
            sendHelp(sender, label);
            return true;
        }
        if (!sender.hasPermission(sub.getPermission())) {
            core.getMessageManager().sendNotice(sender, "no-permission");
            return true;
        }
        // The sub-command gets the arguments without its own name, e.g. /yp name A 5 passes [A,
        // 5].
        return sub.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length <= 1) {
            List<String> names = new ArrayList<>();
            for (SubCommand sub : subCommands.values()) {
                if (sender.hasPermission(sub.getPermission())) names.add(sub.getName());
            }
            // With one argument the partial text filters the permitted names ignoring case; with
            // no arguments every permitted name is returned.
            return args.length == 0 ? names : CommandUtils.filterCompletions(args, names);
        }
        SubCommand sub = subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null || !sender.hasPermission(sub.getPermission())) return Collections.emptyList();
        return sub.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    private void sendHelp(CommandSender sender, String label) {
        MessageManager messages = core.getMessageManager();
        messages.sendNotice(sender, "help-header");
        for (SubCommand sub : subCommands.values()) {
            if (sender.hasPermission(sub.getPermission())) {
                // Each help line's key is built from the sub-command name, so a new sub-command
                // needs a help-<name> text, or its line renders empty and sendNotice sends
                // nothing.
                messages.sendNotice(sender, "help-" + sub.getName(), "command", label);
            }
        }
        messages.sendNotice(sender, "help-footer");
    }
}
