package app.command;

import org.draridex.yupay.Yupay;

/**
 * Access to the player-language table (yu_player_lang). The core builds it at enable; the
 * language a player sees comes from the client's locale, so nothing reads the table yet.
 */
public final class PlayerLangDAO {

    private final Yupay plugin;
    private final DatabaseManager database;

    public PlayerLangDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
    }
}
