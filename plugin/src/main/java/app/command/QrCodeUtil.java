/*
 * Encodes a string into a QR module matrix with ZXing (margin 1, UTF-8) and shows it in one of two
 * ways. renderText turns it into lines of text, one line per matrix row. getMapId creates a new
 * Bukkit map whose only renderer paints the matrix, scaled by a whole number and centred, onto the
 * 128×128 canvas. createMapItem then wraps a map id returned by getMapId into a FILLED_MAP item.
 * Failures return "" or -1 instead of throwing.
 */
package app.command;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * 二维码：聊天栏文字二维码与地图二维码
 */
public final class QrCodeUtil {

    /**
     * Side length, in pixels, of a Bukkit map canvas.
     */
    private static final int MAP_SIZE = 128;

    private QrCodeUtil() {
    }

    /**
     * 生成二维码矩阵（静区 1 格）。size 为期望的边长（模块数），小于二维码本身时取最小尺寸。
     */
    private static BitMatrix encode(String content, int size) throws Exception {
        return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.MARGIN, 1, EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /**
     * 文字二维码：每一行模块一行文本，黑色模块为 blackChar，白色为等长空格
     */
    public static String renderText(String content, int size, String blackChar) {
        try {
            BitMatrix matrix = encode(content, size);
            // The white cell has the same length as blackChar so that every column lines up. A
            // two-character blackChar gives two spaces.
            String white = " ".repeat(blackChar.length());
            StringBuilder sb = new StringBuilder();
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Rows are joined with '\n', with no trailing newline.
                if (y > 0) {
                    sb.append('\n');
                }
                for (int x = 0; x < matrix.getWidth(); x++) {
                    sb.append(matrix.get(x, y) ? blackChar : white);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any encoding failure yields an empty string, which callers must handle.
            return "";
        }
    }

    /**
     * 创建绘有二维码的地图
     *
     * @return 地图 ID，失败时为 -1
     */
    @SuppressWarnings("deprecation")
    public static int getMapId(String content) {
        try {
            // The matrix is requested at the full 128-pixel size. Its width is then used to decide
            // any further scaling.
            BitMatrix matrix = encode(content, MAP_SIZE);
            // 以整数倍放大并居中，未覆盖的部分为白色
            int scale = Math.max(1, MAP_SIZE / matrix.getWidth());
            // For example, a 25-wide matrix gives scale 5 and offset (128 - 125) / 2 = 1. A matrix
            // 128 or more wide gives scale 1 and offset 0.
            int offset = (MAP_SIZE - matrix.getWidth() * scale) / 2;
            boolean[] dark = new boolean[MAP_SIZE * MAP_SIZE];
            for (int y = 0; y < MAP_SIZE; y++) {
                for (int x = 0; x < MAP_SIZE; x++) {
                    // floorDiv rounds negative values down. The left margin, where x < offset,
                    // therefore maps to mx < 0 and stays white. Plain division would turn -1/5
                    // into 0 and repeat the first column there.
                    int mx = Math.floorDiv(x - offset, scale);
                    int my = Math.floorDiv(y - offset, scale);
                    dark[y * MAP_SIZE + x] = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight()
                            && matrix.get(mx, my);
                }
            }
            // The palette colours are looked up once, outside render, which the renderer then
            // calls each time it draws.
            byte black = MapPalette.matchColor(0, 0, 0);
            byte white = MapPalette.matchColor(255, 255, 255);
            // The map belongs to the first loaded world. If no world is loaded, get(0) throws, and
            // the method returns -1.
            MapView view = Bukkit.createMap(Bukkit.getWorlds().get(0));
            // The renderers are iterated over a copy because removeRenderer changes the view's
            // list. Removing the existing renderers keeps anything else from drawing over the QR
            // code.
            for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
                view.removeRenderer(renderer);
            }
            view.addRenderer(new MapRenderer() {
                @Override
                public void render(MapView map, MapCanvas canvas, Player player) {
                    // The whole canvas is repainted from the precomputed dark array on each call.
                    // Pixel i lies at column i % 128 and row i / 128.
                    for (int i = 0; i < dark.length; i++) {
                        canvas.setPixel(i % MAP_SIZE, i / MAP_SIZE, dark[i] ? black : white);
                    }
                }
            });
            return view.getId();
        } catch (Exception e) {
            Bukkit.getLogger().warning("[YuPay] 地图二维码生成失败: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 绑定到指定地图的 FILLED_MAP 物品，地图不存在时为 null
     */
    @SuppressWarnings("deprecation")
    public static ItemStack createMapItem(int mapId) {
        // Returns null when no map has that id, for example a -1 from a failed getMapId.
        MapView view = Bukkit.getMap(mapId);
        if (view == null) {
            return null;
        }
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        item.setItemMeta(meta);
        return item;
    }
}
