package app.command;

import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * Plays the plug-in's sounds. The code names them by their old names (NOTE_PLING, NOTE_BASS,
 * ORB_PICKUP); each is resolved to the server's sound of today, or taken as is when the server
 * knows that name.
 */
public final class SoundUtils {

    private static final Map<String, String> LEGACY_NAMES = Map.of(
            "NOTE_PLING", "BLOCK_NOTE_BLOCK_PLING",
            "NOTE_BASS", "BLOCK_NOTE_BLOCK_BASS",
            "ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP");

    private static Yupay plugin;

    private SoundUtils() {
    }

    public static void init(Yupay yupay) {
        plugin = yupay;
    }

    public static void play(Player player, String name, float pitch) {
        if (player == null || (plugin != null && !plugin.getConfig().getBoolean("sounds.enabled", true))) return;
        Sound sound = resolve(name);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1.0f, pitch);
        }
    }

    /** The sound for a refused action. */
    public static void playDefault(Player player) {
        play(player, "NOTE_BASS", 0.5f);
    }

    private static Sound resolve(String name) {
        for (String candidate : new String[] {name, LEGACY_NAMES.get(name)}) {
            if (candidate == null) continue;
            try {
                return Sound.valueOf(candidate);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }
}
