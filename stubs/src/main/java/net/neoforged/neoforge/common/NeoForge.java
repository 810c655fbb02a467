// Stand-in for NeoForge (not served here): the game's event bus, new for each run of the server.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /**
     * Not final here, unlike NeoForge's bus.
     */
    public static IEventBus EVENT_BUS = new EventBus();
}
