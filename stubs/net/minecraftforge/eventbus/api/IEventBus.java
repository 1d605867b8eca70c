/** Stand-in for Forge's IEventBus, only the members the mod and the stand-in host use. */
package net.minecraftforge.eventbus.api;

public interface IEventBus {

    /** Registers every public {@link SubscribeEvent} instance method of the object. */
    void register(Object target);

    /** Calls the matching listeners; returns true when the event ended up cancelled. */
    boolean post(Event event);

    /** Stand-in only: drops every listener, as a fresh JVM starts with an empty bus. */
    void reset();
}
