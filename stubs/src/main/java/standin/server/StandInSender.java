// Stand-in server: a command sender whose messages are printed with its name.
package standin.server;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.command.CommandSender;

abstract class StandInSender implements CommandSender {
    final StandInServer server;

    StandInSender(StandInServer server) {
        this.server = server;
    }

    /** Messages reach this sender (an offline player gets none). */
    boolean receives() {
        return true;
    }

    String label() {
        return getName();
    }

    @Override
    public void sendMessage(String message) {
        if (receives() && message != null) {
            server.print("[" + label() + "] " + message);
        }
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                // Prints a plain-text description built by describe rather than handing the
                // component to a client.
                if (receives()) {
                    StringBuilder text = new StringBuilder();
                    describe(text, component);
                    server.print("[" + label() + "] " + text);
                }
            }
        };
    }

    /** Plain text, then each click and hover action in braces, so a button's command can be copied. */
    static void describe(StringBuilder out, BaseComponent c) {
        if (!(c instanceof TextComponent)) {
            out.append(c.toPlainText());
            return;
        }
        out.append(((TextComponent) c).getText());
        ClickEvent click = c.getClickEvent();
        if (click != null) {
            out.append(" {click ").append(click.getAction().name().toLowerCase()).append(": ").append(click.getValue()).append('}');
        }
        HoverEvent hover = c.getHoverEvent();
        if (hover != null) {
            StringBuilder text = new StringBuilder();
            for (Content content : hover.getContents()) {
                if (content instanceof Text) {
                    Object value = ((Text) content).getValue();
                    text.append(value instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) value) : String.valueOf(value));
                }
            }
            out.append(" {hover: ").append(text).append('}');
        }
        if (c.getExtra() != null) {
            for (BaseComponent extra : c.getExtra()) {
                describe(out, extra);
            }
        }
    }
}
