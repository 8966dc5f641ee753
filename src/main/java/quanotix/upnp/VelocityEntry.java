/*
 * Velocity entry that creates UpnpCore over the plugin data directory at construction and starts
 * it when the proxy initializes. Initialization registers a SimpleCommand named upnp with the
 * alias unpn. The command adapts Velocity invocations and section-coded legacy text to the core's
 * string arguments and reply callback. Initialization then starts mapping the proxy's bound port,
 * and proxy shutdown stops the core and closes its mappings.
 */
package quanotix.upnp;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

public class VelocityEntry {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final ProxyServer server;
    private final UpnpCore core;

    @Inject
    public VelocityEntry(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.core = new UpnpCore(dataDirectory, logger::info, logger::error);
    }

    @Subscribe
    public void onProxyInit(ProxyInitializeEvent event) {
        CommandManager cm = server.getCommandManager();
        SimpleCommand cmd = new SimpleCommand() {
            @Override
            public void execute(SimpleCommand.Invocation invocation) {
                core.handleCommand(invocation.arguments(), msg -> invocation.source().sendMessage(LEGACY.deserialize(msg)));
            }

            @Override
            public List<String> suggest(SimpleCommand.Invocation invocation) {
                String[] args = invocation.arguments();
                // Velocity passes no arguments when nothing has been typed after the command, so
                // an empty first word is substituted to make the core list every subcommand
                // instead of returning nothing.
                return core.tabComplete(args.length == 0 ? new String[]{""} : args);
            }

            @Override
            public boolean hasPermission(SimpleCommand.Invocation invocation) {
                // This is the only permission gate, since Velocity does not run execute or suggest
                // for a source that fails it.
                return invocation.source().hasPermission("quanotix.upnp.admin");
            }
        };

        CommandMeta meta = cm.metaBuilder("upnp")
            .aliases("unpn")
            .build();
        cm.register(meta, cmd);

        core.start(server.getBoundAddress().getPort());
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        core.stop();
    }
}
