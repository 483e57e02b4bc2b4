// Stand-in for the Bukkit API (org.bukkit.map.MapPalette): a coarse matchColor (white or dark gray by brightness).
package org.bukkit.map;

public final class MapPalette {
    public static final byte WHITE = 32;
    public static final byte DARK_GRAY = 44;

    private MapPalette() {
    }

    public static byte matchColor(int r, int g, int b) {
        return (r + g + b) / 3 >= 128 ? WHITE : DARK_GRAY;
    }
}
