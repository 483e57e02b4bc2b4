// Stand-in for the Bukkit API (org.bukkit.command.PluginCommandYamlParser): builds a plug-in's commands from its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            // Bukkit skips, with an error, any command or alias whose name contains a colon, and
            // it also reads the description key. This stub keeps such names and ignores
            // description.
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> props = entry.getValue() == null ? Map.of() : entry.getValue();
            Object aliases = props.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List) {
                for (Object o : (List<?>) aliases) {
                    aliasList.add(o.toString());
                }
            } else if (aliases != null) {
                aliasList.add(aliases.toString());
            }
            command.setAliases(aliasList);
            if (props.get("usage") != null) {
                command.setUsage(props.get("usage").toString());
            }
            if (props.get("permission") != null) {
                command.setPermission(props.get("permission").toString());
            }
            if (props.get("permission-message") != null) {
                command.setPermissionMessage(props.get("permission-message").toString());
            }
            commands.add(command);
        }
        return commands;
    }
}
