// Stand-in server: a map view that renders its renderers into a 128x128 byte canvas when asked.
package standin.server;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class StandInMapView implements MapView {
    private final int id;
    private volatile World world;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

    StandInMapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public void setWorld(World world) {
        this.world = world;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    /** Runs every renderer for the player, as a client showing the map would; returns the 128x128 pixels (row by row). */
    public byte[] render(Player player) {
        byte[] pixels = new byte[128 * 128];
        MapCanvas canvas = new MapCanvas() {
            @Override
            public MapView getMapView() {
                return StandInMapView.this;
            }

            @Override
            public void setPixel(int x, int y, byte color) {
                if (x >= 0 && y >= 0 && x < 128 && y < 128) {
                    pixels[y * 128 + x] = color;
                }
            }

            @Override
            public byte getPixel(int x, int y) {
                return x >= 0 && y >= 0 && x < 128 && y < 128 ? pixels[y * 128 + x] : 0;
            }

            @Override
            public void drawImage(int x, int y, Image image) {
                int w = image.getWidth(null);
                int h = image.getHeight(null);
                BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                argb.getGraphics().drawImage(image, 0, 0, null);
                for (int dy = 0; dy < h; dy++) {
                    for (int dx = 0; dx < w; dx++) {
                        setPixel(x + dx, y + dy, MapPalette.matchColor(new Color(argb.getRGB(dx, dy), true)));
                    }
                }
            }
        };
        for (MapRenderer renderer : renderers) {
            renderer.render(this, canvas, player);
        }
        return pixels;
    }
}
