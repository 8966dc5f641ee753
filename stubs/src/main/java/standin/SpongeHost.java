/*
 * Stand-in for a Sponge server (a host program). Usage: SpongeHost WORK PORT. It reads each jar's
 * META-INF/sponge_plugins.json in WORK/plugins with Sponge's parser, checks the entrypoint's
 * @Plugin and creates it with Guice (PluginContainer, Logger, @ConfigDir); then it fires
 * RegisterCommandEvent and StartedEngineEvent (server on PORT), and at stop StoppingEngineEvent.
 */
package standin;

import com.google.inject.Guice;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.audience.Audience;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Game;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartedEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.registry.FactoryProvider;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;

public class SpongeHost extends Console {
    /** The binding annotation of a plugin's own config folder is taken from here. */
    @ConfigDir(sharedRoot = false)
    private static Path ownConfigDir;

    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Command.Raw> commands = new HashMap<>();
    private Server server;

    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        File work = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        SpongeHost host = new SpongeHost();
        ConfigDir configDirKey = SpongeHost.class.getDeclaredField("ownConfigDir").getAnnotation(ConfigDir.class);
        // Serves CommandCompletion.of; CommandResult.success gets null, which is never read.
        Game game = fake(Game.class, (proxy, method, arguments) -> fake(FactoryProvider.class, (provider, provide, type) ->
                fake((Class<?>) type[0], (factory, make, values) -> !make.getName().equals("completion") ? null
                        : fake(CommandCompletion.class, (completion, read, none) -> read.getName().equals("completion") ? values[0] : Optional.empty()))));
        // Apart from boundAddress, every Server method returns null here, unlike a running Sponge
        // server.
        host.server = fake(Server.class, (proxy, method, arguments) ->
                method.getName().equals("boundAddress") ? Optional.of(new InetSocketAddress(port)) : null);
        for (Map.Entry<URLClassLoader, String> jar : plugins(work, "META-INF/sponge_plugins.json").entrySet()) {
            for (PluginMetadata metadata : MetadataParser.read(new StringReader(jar.getValue())).metadata()) {
                Class<?> entrypoint = jar.getKey().loadClass(metadata.entrypoint());
                Plugin marker = entrypoint.getAnnotation(Plugin.class);
                if (marker == null || !marker.value().equals(metadata.id())) {
                    throw new IllegalStateException(entrypoint + " carries no @Plugin(\"" + metadata.id() + "\")");
                }
                Logger logger = LogManager.getLogger(metadata.id());
                // Every method of this container returns null, whereas a real Sponge container
                // returns the plugin's metadata, instance and logger.
                PluginContainer container = fake(PluginContainer.class, (proxy, method, arguments) -> null);
                host.plugins.add(Guice.createInjector(binder -> {
                    binder.bind(Game.class).toInstance(game);
                    binder.requestStaticInjection(Sponge.class);
                    binder.bind(PluginContainer.class).toInstance(container);
                    binder.bind(Logger.class).toInstance(logger);
                    binder.bind(Path.class).annotatedWith(configDirKey).toInstance(work.toPath().resolve("config").resolve(metadata.id()));
                }).getInstance(entrypoint));
            }
        }
        // The register call stores the command under its primary alias and extra aliases only,
        // with no "pluginid:alias" form as real Sponge adds, and returns null where Sponge returns
        // a command mapping.
        fire(host.plugins, Listener.class, fake(RegisterCommandEvent.class, (proxy, method, arguments) -> {
            host.commands.put((String) arguments[2], (Command.Raw) arguments[1]);
            for (String alias : (String[]) arguments[3]) {
                host.commands.put(alias, (Command.Raw) arguments[1]);
            }
            return null;
        }));
        fire(host.plugins, Listener.class, host.engineEvent(StartedEngineEvent.class));
        host.run();
    }

    private Object engineEvent(Class<?> type) throws Exception {
        return fake(type, (proxy, method, arguments) -> method.getName().equals("engine") ? server : null);
    }

    @Override
    protected void command(String line, boolean admin) throws Exception {
        Command.Raw command = commands.get(name(line));
        if (command == null) {
            print("Unknown command.");
        } else if (!command.canExecute(cause(admin))) {
            refuse(line);
        } else {
            command.process(cause(admin), arguments(line));
        }
    }

    @Override
    protected List<String> complete(String line, boolean admin) throws Exception {
        Command.Raw command = commands.get(name(line));
        return command == null || !command.canExecute(cause(admin)) ? List.of()
                : command.complete(cause(admin), arguments(line)).stream().map(CommandCompletion::completion).toList();
    }

    @Override
    protected void stop() throws Exception {
        fire(plugins, Listener.class, engineEvent(StoppingEngineEvent.class));
    }

    private static CommandCause cause(boolean admin) throws Exception {
        Audience audience = fake(Audience.class, Console::audience);
        // Only hasPermission and audience are answered; subject, root, cause and every other
        // method return null, unlike a real CommandCause.
        return fake(CommandCause.class, (proxy, method, arguments) ->
                method.getName().equals("hasPermission") ? admin : method.getName().equals("audience") ? audience : null);
    }

    private static ArgumentReader.Mutable arguments(String line) throws Exception {
        return fake(ArgumentReader.Mutable.class, (proxy, method, arguments) -> method.getName().equals("remaining") ? rest(line) : null);
    }
}
