/*
 * Stand-in for a Bukkit server (a host program). Usage: BukkitHost WORK PORT. It loads the main
 * class of each jar in WORK/plugins with a plugin.yml, hands it its data folder, a logger, a
 * Server on PORT and its declared commands, and enables it; stop disables it.
 */
package standin;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class BukkitHost extends Console {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Every plugin's commands, by name and by alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        BukkitHost host = new BukkitHost();
        for (Map.Entry<URLClassLoader, String> jar : plugins(work, "plugin.yml").entrySet()) {
            Map<String, Object> description = new Yaml().load(jar.getValue());
            String name = (String) description.get("name");
            Map<String, PluginCommand> own = new HashMap<>();
            Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
            declared.forEach((command, properties) -> {
                PluginCommand pluginCommand = new PluginCommand();
                own.put(command, pluginCommand);
                host.commands.put(command, pluginCommand);
                for (Object alias : (List<Object>) properties.getOrDefault("aliases", List.of())) {
                    host.commands.put(alias.toString(), pluginCommand);
                }
            });
            JavaPlugin plugin = (JavaPlugin) jar.getKey().loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(() -> port, new File(work, "plugins/" + name), Logger.getLogger(name), own);
            plugin.onEnable();
            host.plugins.add(plugin);
        }
        host.run();
    }

    @Override
    protected void command(String line, boolean admin) {
        PluginCommand command = commands.get(name(line));
        if (command == null) {
            print("Unknown command.");
            return;
        }
        String rest = rest(line);
        // The executor is called directly. Unlike Bukkit, the stub checks no permission declared
        // in plugin.yml first, and a false return prints no usage message.
        command.getExecutor().onCommand(sender(admin), command, name(line), rest.isEmpty() ? new String[0] : rest.split(" "));
    }

    @Override
    protected List<String> complete(String line, boolean admin) {
        PluginCommand command = commands.get(name(line));
        // A command with no tab completer throws here, where Bukkit falls back to its default
        // completion.
        return command == null ? List.of() : command.getTabCompleter().onTabComplete(sender(admin), command, name(line), rest(line).split(" ", -1));
    }

    @Override
    protected void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    private static CommandSender sender(boolean admin) {
        return new CommandSender() {
            @Override
            public boolean hasPermission(String name) {
                return admin;
            }

            @Override
            public void sendMessage(String message) {
                print(message);
            }
        };
    }
}
