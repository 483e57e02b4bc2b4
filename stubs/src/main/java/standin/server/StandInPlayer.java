// Stand-in server: a player (offline-mode UUID), online after joining.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer extends StandInSender implements Player {
    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory = new StandInInventory();
    volatile boolean online;
    volatile boolean op;
    private volatile String locale = "en_us";

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        super(server);
        this.name = name;
        this.uuid = uuid;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    boolean receives() {
        return online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public String getLocale() {
        return locale;
    }

    /** For tests: the client's language, e.g. "zh_cn". */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public Location getLocation() {
        // Always the first world at 0, 64, 0, whatever has happened to the player; a real server
        // gives the player's actual position.
        return new Location(server.getWorlds().get(0), 0, 64, 0);
    }

    /**
     * Does nothing here, whereas a real server sends the sound to the client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
