/*
 * Tests that run in a fixed order on one server and data folder, so each relies on the state the
 * earlier ones leave. Before the plug-in starts, prepare writes an older config and a one-key
 * English message file. The tests then check the created files and tables, the config update,
 * command help and permissions, per-player language, reload of edited messages, and a second start
 * on the same folder.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.internal.YuPayCore;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

/**
 * Start, commands, reload, the config update rule and per-player language, on the stand-in server
 * with the packaged jar (Yupay -> LibraryLoader -> YuPayCore).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleIT extends PluginTestBase {

    /** An owner's config.yml of an older version: a key missing, a value changed. */
    @Override
    protected void prepare(File dataFolder) throws Exception {
        // Version 12 with only pay.min-amount set: the update must raise the version and add the
        // missing keys while keeping the owner's 5.
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                "config-version: 12\npay:\n  min-amount: 5\n");
        // A language file holding one translated key, to check that the key is kept and the rest
        // is filled from messages.yml.
        Files.writeString(new File(dataFolder, "messages_en_us.yml").toPath(),
                "no-permission: '&cYou may not do that.'\n");
    }

    @Test
    @Order(1)
    void enableMakesFilesTablesAndTheCommand() throws Exception {
        assertTrue(new File(dataFolder, "messages.yml").isFile());
        Set<String> tables = new HashSet<>();
        // Opens the SQLite file directly, beside the plug-in, and lists its tables from
        // sqlite_master.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "data.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        // On failure, the message prints the tables actually found.
        assertTrue(tables.containsAll(List.of("yu_payments", "yu_total_levels", "yu_banned_players", "yu_player_lang",
                "yu_redeem_codes", "yu_redeem_logs", "yu_refund_logs", "yu_refund_requests")), tables.toString());
        assertTrue(server.getPluginManager().isPluginEnabled("YuPay"));
    }

    @Test
    @Order(2)
    void olderConfigGetsMissingKeysAndKeepsTheOwnersValues() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        // 13 is the version the update writes.
        assertEquals(13, config.getInt("config-version"));
        assertEquals(5.0, config.getDouble("pay.min-amount"));
        // A key the older file lacked, filled with its default.
        assertEquals("sqlite", config.getString("database.type"));
        // The core reads the kept value, not the default.
        assertEquals(5.0, YuPayCore.getInstance().getMinAmount());
    }

    @Test
    @Order(3)
    void dispatchHelpAndPermissions() {
        String help = run("yp");
        assertTrue(help.contains("/yp code") && help.contains("/yp refund") && help.contains("/yp reload"), help);
        // Run as a player without admin rights: help lists /yupay code but leaves out the reload
        // line.
        String playerHelp = run("as Steve yupay nothing");
        assertTrue(playerHelp.contains("/yupay code") && !playerHelp.contains("/yupay reload"), playerHelp);
        // Alex's client is en_us, and messages_en_us.yml translates this one.
        assertTrue(run("as Alex yupay reload").contains("You may not do that."));
        // With nothing typed after the command, this player is offered only code.
        assertEquals(List.of("code"), server.tabComplete(player("Steve"), "yupay "));
    }

    @Test
    @Order(4)
    void playerSeesTheLanguageOfTheClientElseTheDefault() {
        // The language file was filled from messages.yml at load, keeping its own translation.
        YamlConfiguration english = YamlConfiguration.loadConfiguration(new File(dataFolder, "messages_en_us.yml"));
        assertTrue(english.contains("reload-success"));
        ((StandInPlayer) player("Steve")).setLocale("fr_fr");
        // Falls back to the no-permission text of the default message file.
        assertTrue(run("as Steve yupay reload").contains("你没有权限执行此操作。"));
    }

    @Test
    @Order(5)
    void reloadShowsEditedMessages() throws Exception {
        File messages = new File(dataFolder, "messages.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(messages);
        // {missing} has no value to fill, so the message shows it literally.
        yaml.set("reload-success", "&a已重载 {missing}");
        yaml.save(messages);
        assertTrue(run("yupay reload").contains("已重载 {missing}"));
    }

    @Test
    @Order(6)
    void secondStartOnTheSameFolder() {
        // Stops and starts again on the same run folder; server is replaced, so later calls use
        // the new instance.
        server.stop();
        assertFalse(server.getPluginManager().isPluginEnabled("YuPay"));
        server = StandInServer.start(runDir.toFile());
        assertTrue(server.getPluginManager().isPluginEnabled("YuPay"));
        // The message edited in the previous test survives the restart.
        assertTrue(run("yupay reload").contains("已重载"));
    }
}
