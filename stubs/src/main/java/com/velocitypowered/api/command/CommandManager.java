/* Stand-in for the Velocity API, which is not served here: what VelocityEntry and the host call. */
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
