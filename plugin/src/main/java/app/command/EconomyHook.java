package app.command;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PlayerPointsChangedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Finds the economy that rewards are paid in: Vault's Economy service or the PlayerPoints API. A
 * missing economy plug-in is logged and leaves its field null.
 */
public final class EconomyHook {

    public final Yupay plugin;
    public final YuPayCore core;
    public String economyType;
    public Economy vaultEconomy;
    public PlayerPointsAPI playerPointsApi;

    public EconomyHook(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    public void hookVault() {
        vaultEconomy = findVault();
        if (vaultEconomy == null) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("economy-vault-not-found"));
        } else {
            plugin.getLogger().info(core.getMessageManager().getMessage("economy-hooked", "type", "Vault"));
        }
    }

    public void hookPlayerPoints() {
        playerPointsApi = findPlayerPoints();
        if (playerPointsApi == null) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("economy-playerpoints-not-found"));
        } else {
            plugin.getLogger().info(core.getMessageManager().getMessage("economy-hooked", "type", "PlayerPoints"));
        }
    }

    private static Economy findVault() {
        RegisteredServiceProvider<Economy> provider = Bukkit.getPluginManager().getPlugin("Vault") != null
                ? Bukkit.getServicesManager().getRegistration(Economy.class) : null;
        return provider != null ? provider.getProvider() : null;
    }

    private static PlayerPointsAPI findPlayerPoints() {
        Plugin playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints");
        return playerPoints instanceof PlayerPoints ? ((PlayerPoints) playerPoints).getAPI() : null;
    }

    /**
     * Gives the amount in the named economy (vault or playerpoints): the hooked one, else the one
     * installed (the core hooks only the type config.yml names; a redeem code may name the other).
     * Points are whole numbers and fire PlayerPointsChangedEvent.
     *
     * @return false when that economy is not there (or the type names none)
     */
    public static boolean give(UUID uuid, String type, double amount, String reason) {
        YuPayCore core = YuPayCore.getInstance();
        if ("vault".equalsIgnoreCase(type)) {
            Economy economy = core.getVaultEconomy() != null ? core.getVaultEconomy() : findVault();
            if (economy == null) return false;
            economy.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount);
            return true;
        }
        if ("playerpoints".equalsIgnoreCase(type)) {
            PlayerPointsAPI points = core.getPlayerPointsAPI() != null ? core.getPlayerPointsAPI() : findPlayerPoints();
            if (points == null) return false;
            int given = (int) Math.round(amount);
            if (given > 0 && points.give(uuid, given)) {
                Bukkit.getPluginManager().callEvent(new PlayerPointsChangedEvent(uuid, given, reason));
            }
            return true;
        }
        return false;
    }
}
