/* Stand-in for the Velocity API, which is not served here: what VelocityEntry and the host call. */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
