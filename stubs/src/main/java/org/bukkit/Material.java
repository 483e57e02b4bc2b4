// Stand-in for the Bukkit API (org.bukkit.Material): only the constants this plug-in uses.
package org.bukkit;

public enum Material {
    AIR,
    DIAMOND,
    FILLED_MAP
}
