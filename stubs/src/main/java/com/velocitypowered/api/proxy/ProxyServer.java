/* Stand-in for the Velocity API, which is not served here: what VelocityEntry and the host call. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

import java.net.InetSocketAddress;

public interface ProxyServer {
    CommandManager getCommandManager();

    InetSocketAddress getBoundAddress();
}
