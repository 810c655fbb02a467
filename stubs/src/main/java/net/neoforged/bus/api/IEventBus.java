// Stand-in for NeoForge's event bus (not served here).
package net.neoforged.bus.api;

public interface IEventBus {

    /** Subscribes each @SubscribeEvent method of the object, by the event type it takes. */
    void register(Object target);

    <T extends Event> T post(T event);
}
