package app.command;

import org.draridex.yupay.Yupay;

/**
 * Access to the total-levels table (yu_total_levels). The core builds it at enable; nothing reads
 * or writes the table through it yet.
 */
public final class TotalLevelsDAO {

    private final Yupay plugin;
    private final DatabaseManager database;

    public TotalLevelsDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
    }
}
