/* Stand-in for the Bukkit API, which is not served here: what BukkitEntry and the host call. */
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String name);

    void sendMessage(String message);
}
