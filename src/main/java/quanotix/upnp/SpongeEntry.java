/*
 * Sponge entry that builds UpnpCore from injected services and drives it from engine lifecycle
 * events. The core, and with it config.json, is loaded as soon as the plugin is constructed, but
 * mapping only starts once the server reports its bound port. Stopping the engine stops the core.
 * The command is registered as a raw command, so arguments arrive as a single string that is split
 * here before reaching the core.
 */
package quanotix.upnp;

import com.google.inject.Inject;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Server;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartedEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

@Plugin("quanotix-upnp")
public class SpongeEntry {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final PluginContainer container;
    private final UpnpCore core;

    @Inject
    public SpongeEntry(PluginContainer container, Logger logger, @ConfigDir(sharedRoot = false) Path configDir) {
        this.container = container;
        this.core = new UpnpCore(configDir, logger::info, logger::error);
    }

    @Listener
    public void onServerStarted(StartedEngineEvent<Server> event) {
        // When the engine exposes no bound address the port falls back to 25565.
        int port = event.engine().boundAddress().map(InetSocketAddress::getPort).orElse(25565);
        core.start(port);
    }

    @Listener
    public void onServerStopping(StoppingEngineEvent<Server> event) {
        core.stop();
    }

    @Listener
    public void onRegisterCommands(RegisterCommandEvent<Command.Raw> event) {
        Command.Raw rawCmd = new Command.Raw() {
            @Override
            public CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) {
                // Trimming first means blank input gives zero arguments, which the core treats as
                // status; otherwise runs of whitespace separate words, so "add  25565 UDP" yields
                // three args.
                String raw = arguments.remaining().trim();
                String[] args = raw.isEmpty() ? new String[0] : raw.split("\\s+");
                core.handleCommand(args, msg -> cause.audience().sendMessage(LEGACY.deserialize(msg)));
                return CommandResult.success();
            }

            @Override
            public List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) {
                // The -1 limit keeps a trailing empty string, so "add 25565 " becomes add, 25565
                // and an empty third part, and the core offers TCP, UDP and BOTH; empty input
                // becomes one empty part and lists every subcommand.
                String[] parts = arguments.remaining().split("\\s+", -1);
                List<CommandCompletion> out = new ArrayList<>();
                for (String s : core.tabComplete(parts)) {
                    out.add(CommandCompletion.of(s));
                }
                return out;
            }

            @Override
            public boolean canExecute(CommandCause cause) {
                // This is the only permission gate, since process never tests permission itself.
                return cause.hasPermission("quanotix.upnp.admin");
            }

            @Override
            public Optional<Component> shortDescription(CommandCause cause) {
                return Optional.of(LEGACY.deserialize("Manage UPnP port forwarding"));
            }

            @Override
            public Optional<Component> extendedDescription(CommandCause cause) {
                return Optional.empty();
            }

            @Override
            public Component usage(CommandCause cause) {
                return LEGACY.deserialize("/upnp [status|retry|reload|close|add|remove]");
            }
        };

        // Registers upnp under this plugin's container, with unpn as an alias.
        event.register(container, rawCmd, "upnp", "unpn");
    }
}
