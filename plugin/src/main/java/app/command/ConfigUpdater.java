package app.command;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.Yupay;

/**
 * Brings a data-folder YAML file up to the bundled version: a missing file is written from the
 * bundled resource; an older one gets the keys it lacks, keeps the owner's values and takes the
 * new version number.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    public static void update(Yupay plugin, File file, String resource, String versionKey, int version, MessageManager messages) {
        if (!file.exists()) {
            plugin.saveResource(resource, false);
            return;
        }
        FileConfiguration current = ConfigLoader.loadConfig(file);
        if (current.getInt(versionKey, 0) >= version) {
            return;
        }
        InputStream in = plugin.getResource(resource);
        if (in == null) {
            return;
        }
        YamlConfiguration bundled;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.getLogger().warning("[YuPay] 读取内置 " + resource + " 失败: " + e.getMessage());
            return;
        }
        int added = 0;
        for (Map.Entry<String, Object> entry : ConfigLoader.toMap(bundled).entrySet()) {
            if (!current.contains(entry.getKey())) {
                current.set(entry.getKey(), entry.getValue());
                added++;
            }
        }
        current.set(versionKey, version);
        try {
            current.save(file);
            // messages.yml is updated before any language is loaded, so its own notice falls back.
            String text = messages != null
                    ? messages.getMessage("log-config-updated", "file", file.getName(), "count", added, "version", version)
                    : "";
            if (text.isEmpty()) {
                text = "[YuPay] " + file.getName() + " 已更新到版本 " + version + "，补齐 " + added + " 项";
            }
            plugin.getLogger().info(text);
        } catch (IOException e) {
            plugin.getLogger().warning("[YuPay] 保存 " + file.getName() + " 失败: " + e.getMessage());
        }
    }
}
