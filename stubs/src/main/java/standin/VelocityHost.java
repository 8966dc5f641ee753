/*
 * Stand-in for a Velocity proxy (a host program). Usage: VelocityHost WORK PORT. Guice creates the
 * main class of each jar in WORK/plugins with a velocity-plugin.json (ProxyServer on PORT, Logger,
 * @DataDirectory); its @Subscribe methods get ProxyInitializeEvent, and at stop ProxyShutdownEvent.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityHost extends Console {
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();

    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        VelocityHost host = new VelocityHost();
        // Every method other than metaBuilder is handled as register(meta, command), so the real
        // manager's other operations have no effect here.
        CommandManager commandManager = fake(CommandManager.class, (proxy, method, arguments) -> {
            if (method.getName().equals("metaBuilder")) {
                return metaBuilder((String) arguments[0]);
            }
            for (String alias : ((CommandMeta) arguments[0]).getAliases()) {
                host.commands.put(alias, (SimpleCommand) arguments[1]);
            }
            return null;
        });
        // Every ProxyServer method other than getBoundAddress returns the command manager, unlike
        // a real proxy.
        ProxyServer server = fake(ProxyServer.class, (proxy, method, arguments) ->
                method.getName().equals("getBoundAddress") ? new InetSocketAddress(port) : commandManager);
        for (Map.Entry<URLClassLoader, String> jar : plugins(work, "velocity-plugin.json").entrySet()) {
            JsonObject description = JsonParser.parseString(jar.getValue()).getAsJsonObject();
            String id = description.get("id").getAsString();
            host.plugins.add(Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(server);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(work.toPath().resolve("plugins").resolve(id));
            }).getInstance(jar.getKey().loadClass(description.get("main").getAsString())));
        }
        fire(host.plugins, Subscribe.class, new ProxyInitializeEvent());
        host.run();
    }

    private static CommandMeta.Builder metaBuilder(String name) throws Exception {
        List<String> aliases = new ArrayList<>(List.of(name));
        return fake(CommandMeta.Builder.class, (builder, method, arguments) -> {
            if (method.getName().equals("build")) {
                return (CommandMeta) () -> aliases;
            }
            aliases.addAll(List.of((String[]) arguments[0]));
            return builder;
        });
    }

    @Override
    protected void command(String line, boolean admin) throws Exception {
        SimpleCommand command = commands.get(name(line));
        if (command == null) {
            print("Unknown command.");
        } else if (!command.hasPermission(invocation(line, admin))) {
            refuse(line);
        } else {
            command.execute(invocation(line, admin));
        }
    }

    @Override
    protected List<String> complete(String line, boolean admin) throws Exception {
        SimpleCommand command = commands.get(name(line));
        return command == null || !command.hasPermission(invocation(line, admin)) ? List.of() : command.suggest(invocation(line, admin));
    }

    @Override
    protected void stop() throws Exception {
        fire(plugins, Subscribe.class, new ProxyShutdownEvent());
    }

    private static SimpleCommand.Invocation invocation(String line, boolean admin) throws Exception {
        CommandSource source = fake(CommandSource.class, (proxy, method, arguments) ->
                method.getName().equals("hasPermission") ? admin : audience(proxy, method, arguments));
        // Any method other than source returns words(line), so alias() gets the same value as
        // arguments(), whereas real Velocity returns the alias that was typed.
        return fake(SimpleCommand.Invocation.class, (proxy, method, arguments) ->
                method.getName().equals("source") ? source : words(line));
    }
}
