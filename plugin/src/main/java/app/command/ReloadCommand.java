/*
 * Handles the reload subcommand: it asks the core to reload all configurations and sends a success
 * or failure notice. On success only, it also plays a sound if the sender is a player.
 */
package app.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public final class ReloadCommand implements SubCommand {
    private final Yupay plugin;
    private final YuPayCore core;

    public ReloadCommand(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    @Override
    public final String getName() {
        return "reload";
    }

    @Override
    public final String getPermission() {
        return "yupay.reload";
    }

    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        // The boolean returned by reloadAllConfigurations alone chooses which notice is sent.
        if (core.reloadAllConfigurations()) {
            core.getMessageManager().sendNotice(sender, "reload-success");
            // Console senders get only the notice, since a sound can only be played for a Player.
            if (sender instanceof Player) {
                SoundUtils.play((Player) sender, "ORB_PICKUP", 1.0f);
            }
        } else {
            core.getMessageManager().sendNotice(sender, "reload-failed");
        }
        return true;
    }
}
