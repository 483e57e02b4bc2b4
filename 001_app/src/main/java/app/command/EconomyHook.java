package app.command;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.draridex.yupay.Yupay;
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
        RegisteredServiceProvider<Economy> provider = Bukkit.getPluginManager().getPlugin("Vault") != null
                ? Bukkit.getServicesManager().getRegistration(Economy.class) : null;
        vaultEconomy = provider != null ? provider.getProvider() : null;
        if (vaultEconomy == null) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("economy-vault-not-found"));
        } else {
            plugin.getLogger().info(core.getMessageManager().getMessage("economy-hooked", "type", "Vault"));
        }
    }

    public void hookPlayerPoints() {
        Plugin playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints");
        playerPointsApi = playerPoints instanceof PlayerPoints ? ((PlayerPoints) playerPoints).getAPI() : null;
        if (playerPointsApi == null) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("economy-playerpoints-not-found"));
        } else {
            plugin.getLogger().info(core.getMessageManager().getMessage("economy-hooked", "type", "PlayerPoints"));
        }
    }
}
