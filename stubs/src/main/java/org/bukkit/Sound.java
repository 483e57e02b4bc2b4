// Stand-in for the Bukkit API (org.bukkit.Sound): only the constants this plug-in uses (SoundUtils names them).
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP
}
