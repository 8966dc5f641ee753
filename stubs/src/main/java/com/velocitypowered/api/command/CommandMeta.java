/* Stand-in for the Velocity API, which is not served here: what VelocityEntry and the host call. */
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    /** The command's name and its aliases. */
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        CommandMeta build();
    }
}
