/*
 * Stand-in for a BungeeCord proxy (a host program). Usage: BungeeHost WORK PORT. bungeecord-api's
 * own PluginManager loads and enables the jars in WORK/plugins and dispatches the console's lines,
 * given a ProxyServer with one listener on PORT; stop disables the plugins.
 */
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class BungeeHost extends Console {
    private PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        File pluginsFolder = new File(args[0], "plugins");
        int port = Integer.parseInt(args[1]);
        BungeeHost host = new BungeeHost();
        Logger logger = Logger.getLogger("BungeeCord");
        ListenerInfo listener = new ListenerInfo(new InetSocketAddress(port), "A Minecraft Proxy", 1, 60, List.of("lobby"),
                false, Map.of(), "GLOBAL_PING", false, false, port, false, false);
        ProxyConfig config = fake(ProxyConfig.class, (proxy, method, arguments) -> method.getName().equals("getListeners") ? List.of(listener) : null);
        ProxyServer server = fake(ProxyServer.class, (proxy, method, arguments) -> {
            switch (method.getName()) {
                case "getLogger":
                    return logger;
                case "getPluginManager":
                    return host.pluginManager;
                case "getPluginsFolder":
                    return pluginsFolder;
                case "getConfig":
                    return config;
                case "getDisabledCommands":
                    return List.of();
                case "getTranslation":
                    // Every key but no_permission comes back as the key itself, unlike BungeeCord,
                    // which looks each key up in its message bundle.
                    return arguments[0].equals("no_permission") ? "§cYou do not have permission to execute this command!" : arguments[0];
                default:
                    // All other ProxyServer calls answer null or zero, e.g. getScheduler, where a
                    // real proxy returns working objects.
                    return null;
            }
        });
        ProxyServer.setInstance(server);
        host.pluginManager = new PluginManager(server);
        host.pluginManager.detectPlugins(pluginsFolder);
        host.pluginManager.loadPlugins();
        host.pluginManager.enablePlugins();
        host.run();
    }

    @Override
    protected void command(String line, boolean admin) throws Exception {
        if (!pluginManager.dispatchCommand(sender(admin), line)) {
            print("Unknown command.");
        }
    }

    @Override
    protected List<String> complete(String line, boolean admin) throws Exception {
        List<String> offered = new ArrayList<>();
        pluginManager.dispatchCommand(sender(admin), line, offered);
        return offered;
    }

    @Override
    protected void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    private static CommandSender sender(boolean admin) throws Exception {
        return fake(CommandSender.class, (proxy, method, arguments) -> {
            if (method.getName().equals("hasPermission")) {
                return admin;
            }
            if (method.getName().equals("sendMessage")) {
                Object message = arguments[0];
                print(message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : message.toString());
            }
            return null;
        });
    }
}
