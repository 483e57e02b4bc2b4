// Stand-in for the Bukkit API (org.bukkit.map.MapPalette): the base colour constants and a coarse matchColor.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    public static final byte TRANSPARENT = 0;
    public static final byte LIGHT_GREEN = 4;
    public static final byte LIGHT_BROWN = 8;
    public static final byte GRAY_1 = 12;
    public static final byte RED = 16;
    public static final byte PALE_BLUE = 20;
    public static final byte GRAY_2 = 24;
    public static final byte DARK_GREEN = 28;
    public static final byte WHITE = 32;
    public static final byte LIGHT_GRAY = 36;
    public static final byte BROWN = 40;
    public static final byte DARK_GRAY = 44;
    public static final byte BLUE = 48;
    public static final byte DARK_BROWN = 52;

    private MapPalette() {
    }

    /** Coarse stand-in: transparent, white or dark gray by brightness. */
    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) {
            return TRANSPARENT;
        }
        int brightness = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
        return brightness >= 128 ? WHITE : DARK_GRAY;
    }

    public static byte matchColor(int r, int g, int b) {
        return matchColor(new Color(r, g, b));
    }
}
