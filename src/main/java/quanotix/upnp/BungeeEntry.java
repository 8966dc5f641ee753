/*
 * BungeeCord entry that runs UpnpCore against the proxy's listening port and exposes its commands.
 * The port comes from the first listener bound to an InetSocketAddress, falling back to 25565. It
 * is handed to core.start only after both command names are registered. Disabling stops the core
 * and closes its mappings.
 */
package quanotix.upnp;

import java.net.InetSocketAddress;
import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

public class BungeeEntry extends Plugin {
    private UpnpCore core;

    @Override
    public void onEnable() {
        core = new UpnpCore(getDataFolder().toPath(), msg -> getLogger().info(msg), msg -> getLogger().severe(msg));

        int port = 25565;
        for (ListenerInfo info : getProxy().getConfig().getListeners()) {
            if (info.getSocketAddress() instanceof InetSocketAddress) {
                port = ((InetSocketAddress) info.getSocketAddress()).getPort();
                break;
            }
        }

        getProxy().getPluginManager().registerCommand(this, new ProxyCmd("upnp"));
        // A second ProxyCmd under the name unpn shares the same core, so either name runs
        // identical handlers.
        getProxy().getPluginManager().registerCommand(this, new ProxyCmd("unpn"));

        core.start(port);
    }

    @Override
    public void onDisable() {
        if (core != null) {
            core.stop();
        }
    }

    private class ProxyCmd extends Command implements TabExecutor {
        /**
         * The permission given to the superclass lets the proxy gate execute, which is why execute
         * has no check of its own; tab completion still checks explicitly.
         */
        public ProxyCmd(String name) { super(name, "quanotix.upnp.admin"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            core.handleCommand(args, msg -> sender.sendMessage(TextComponent.fromLegacy(msg)));
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            if (!sender.hasPermission("quanotix.upnp.admin")) {
                return Collections.emptyList();
            }
            return core.tabComplete(args);
        }
    }
}
