/* Stand-in for the Velocity API, which is not served here: what VelocityEntry and the host call. */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
