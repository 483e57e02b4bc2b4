/*
 * Holds every language's texts in memory under flattened dotted keys and renders them for a
 * sender. The constructor and reload read language.default and language.available from the plug-in
 * config, then load fills each language from its file in the data folder. A key missing in a
 * language is taken from the default language. Rendering fills placeholders and then translates &
 * colour codes; an absent key renders as an empty string, which the send methods treat as nothing
 * to send. The static helpers build clickable chat components.
 */
package app.command;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * Message texts per language. messages.yml is the default language's file; another language has
 * messages_<lang>.yml and a player sees the language of the client's locale when it is one of
 * language.available, else the default. Texts take {name} placeholders from key/value pairs.
 */
public final class MessageManager {

    private final Yupay plugin;

    /** Language code -> key -> raw text. */
    public final Map<String, Map<String, String>> languages = new LinkedHashMap<>();
    /**
     * Stored lower-cased so it matches the keys of languages.
     */
    public String defaultLanguage;

    public MessageManager(Yupay plugin) {
        this.plugin = plugin;
        // Only the settings are read here; every language's texts stay empty until load is called.
        readLanguageSettings();
    }

    private void readLanguageSettings() {
        FileConfiguration config = plugin.getConfig();
        defaultLanguage = config.getString("language.default", "zh_cn").toLowerCase(Locale.ROOT);
        languages.clear();
        // The default language is added first, so it is present even when language.available omits
        // it, and putIfAbsent below does not replace it.
        languages.put(defaultLanguage, new HashMap<>());
        for (String lang : config.getStringList("language.available")) {
            languages.putIfAbsent(lang.toLowerCase(Locale.ROOT), new HashMap<>());
        }
    }

    public String getLanguageFileName(String lang) {
        // With default zh_cn, for example, zh_cn reads messages.yml and en_us reads
        // messages_en_us.yml.
        return lang.equals(defaultLanguage) ? "messages.yml" : "messages_" + lang + ".yml";
    }

    public void load() {
        for (Map.Entry<String, Map<String, String>> entry : languages.entrySet()) {
            // Each language is emptied before reading, so keys deleted from a file disappear on
            // reload.
            entry.getValue().clear();
            File file = new File(plugin.getDataFolder(), getLanguageFileName(entry.getKey()));
            FileConfiguration yaml = null;
            if (file.exists()) {
                yaml = ConfigLoader.loadConfig(file);
            } else if (entry.getKey().equals(defaultLanguage)) {
                InputStream in = plugin.getResource("messages.yml");
                if (in != null) {
                    // The bundled resource is decoded as UTF-8 explicitly, so non-ASCII texts do
                    // not depend on the platform's default charset.
                    yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            if (yaml == null) continue;
            for (Map.Entry<String, Object> value : ConfigLoader.toMap(yaml).entrySet()) {
                Object raw = value.getValue();
                // A list value becomes one text with a line per element, e.g. [a, b] becomes a and
                // b on two lines; other values use String.valueOf.
                entry.getValue().put(value.getKey(), raw instanceof List
                        ? String.join("\n", ((List<?>) raw).stream().map(String::valueOf).toArray(String[]::new))
                        : String.valueOf(raw));
            }
        }
    }

    public void reload() {
        // Settings are re-read first so that languages added to or removed from config.yml are
        // loaded on this reload.
        readLanguageSettings();
        load();
    }

    /**
     * The client's locale when that language is loaded, else the default language.
     */
    public String getLanguage(Player player) {
        String locale = player.getLocale() == null ? "" : player.getLocale().toLowerCase(Locale.ROOT);
        Map<String, String> texts = languages.get(locale);
        // A language that is listed but has no texts counts as unavailable, so such a client
        // locale gets the default language.
        return texts != null && !texts.isEmpty() ? locale : defaultLanguage;
    }

    /**
     * Raw text of the default language, or null when the key is absent.
     */
    public String lookup(String key) {
        return text(defaultLanguage, key);
    }

    private String text(String lang, String key) {
        Map<String, String> texts = languages.get(lang);
        String value = texts != null ? texts.get(key) : null;
        // A key missing from the sender's language is looked up in the default language instead.
        if (value == null && !lang.equals(defaultLanguage)) {
            Map<String, String> fallback = languages.get(defaultLanguage);
            value = fallback != null ? fallback.get(key) : null;
        }
        return value;
    }

    private String render(String lang, String key, Object... kv) {
        String value = text(lang, key);
        if (value == null) return "";
        // Arguments are read as key, value pairs and a trailing key without a value is ignored;
        // with "amount", 5 the text "Pay {amount}" becomes "Pay 5".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            value = value.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        }
        // Colours are translated after substitution, so & codes inside placeholder values are
        // translated as well.
        return colorize(value);
    }

    private String languageOf(CommandSender sender) {
        return sender instanceof Player ? getLanguage((Player) sender) : defaultLanguage;
    }

    public String getMessage(String key, Object... kv) {
        return render(defaultLanguage, key, kv);
    }

    public String getMessage(CommandSender sender, String key, Object... kv) {
        return render(languageOf(sender), key, kv);
    }

    /**
     * Sends the text with the prefix. An empty text (absent or blanked by the owner) sends nothing.
     */
    public void send(CommandSender sender, String key, Object... kv) {
        String message = getMessage(sender, key, kv);
        if (!message.isEmpty()) {
            // The prefix is rendered in the sender's language like the message itself.
            sender.sendMessage(getMessage(sender, "prefix") + message);
        }
    }

    /**
     * Sends the text without the prefix.
     */
    public void sendNotice(CommandSender sender, String key, Object... kv) {
        String message = getMessage(sender, key, kv);
        if (!message.isEmpty()) {
            sender.sendMessage(message);
        }
    }

    public static String colorize(String text) {
        // A null text becomes an empty string instead of being passed to
        // translateAlternateColorCodes.
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * A text that runs the command when clicked.
     */
    public static TextComponent createButton(String text, String hover, String command) {
        // The text is coloured first and then parsed from legacy codes, so & colours show in the
        // button.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(colorize(text)));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(colorize(hover)).create()));
        return component;
    }

    public static void sendComponent(CommandSender sender, TextComponent component) {
        sender.spigot().sendMessage(component);
    }

    /**
     * The QR code link: opens the QR image URL when clicked.
     */
    public TextComponent buildLinkComponent(CommandSender sender, double amount, String url) {
        // Locale.US keeps a dot as the decimal separator, e.g. 5 becomes 5.00.
        String amountText = String.format(Locale.US, "%.2f", amount);
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(
                getMessage(sender, "qr-link-text", "amount", amountText)));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(getMessage(sender, "qr-link-hover", "amount", amountText)).create()));
        return component;
    }
}
