// Stand-in for Forge 47's IEventBus; EventBus implements it.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    void register(Object target);

    /** True when a listener cancelled the event. */
    boolean post(Event event);
}
