// Stand-in server: the console, which has every permission.
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

final class StandInConsole extends StandInSender implements ConsoleCommandSender {
    StandInConsole(StandInServer server) {
        super(server);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // Grants every node, even default-false ones, unlike CraftBukkit's console.
        return true;
    }
}
