// Stand-in for Forge's IEventBus: dispatch by event type, priority and cancel.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Posts the event to every listener of its type; true when it ended cancelled. */
    boolean post(Event event);
}
