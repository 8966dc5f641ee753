/*
 * Bukkit plugin entry that wires the shared UpnpCore into the server lifecycle and the /upnp
 * command. On enable it builds the core over the plugin data folder, makes itself the executor and
 * tab completer, then starts mapping the server's own port. On disable it stops the core, which
 * closes every mapping the core recorded.
 */
package quanotix.upnp;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitEntry extends JavaPlugin implements CommandExecutor, TabCompleter {

    private UpnpCore core;

    @Override
    public void onEnable() {
        core = new UpnpCore(getDataFolder().toPath(), msg -> getLogger().info(msg), msg -> getLogger().severe(msg));
        
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // registration is skipped rather than failing enable.
        PluginCommand cmd = getCommand("upnp");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
        
        core.start(getServer().getPort());
    }

    @Override
    public void onDisable() {
        if (core != null) {
            core.stop();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quanotix.upnp.admin")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }
        core.handleCommand(args, sender::sendMessage);
        // Returning true on both paths keeps Bukkit from printing the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("quanotix.upnp.admin")) {
            return Collections.emptyList();
        }
        return core.tabComplete(args);
    }
}
