/* Stand-in for the Bukkit API, which is not served here: what BukkitEntry and the host call. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
