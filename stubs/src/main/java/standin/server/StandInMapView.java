// Stand-in server: a map view that renders its renderers into a 128x128 byte canvas when asked.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class StandInMapView implements MapView {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

    StandInMapView(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    /** Runs every renderer for the player, as a client showing the map would; returns the 128x128 pixels (row by row). */
    public byte[] render(Player player) {
        byte[] pixels = new byte[128 * 128];
        MapCanvas canvas = (x, y, color) -> {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) {
                pixels[y * 128 + x] = color;
            }
        };
        for (MapRenderer renderer : renderers) {
            renderer.render(this, canvas, player);
        }
        return pixels;
    }
}
