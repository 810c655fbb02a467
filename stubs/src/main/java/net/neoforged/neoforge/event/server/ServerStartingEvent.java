// Stand-in for NeoForge (not served here): the server is starting.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/**
 * No getServer here, unlike NeoForge.
 */
public class ServerStartingEvent extends Event {
}
