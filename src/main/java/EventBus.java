import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

/**
 * Passes events from the settings to the classes that react to them, by event type.
 */
public class EventBus {
    private static final Map<EventType<?>, List<EventHandler<? extends Event>>> listeners = new HashMap<>();

    public static synchronized <T extends Event> void addListener(EventType<T> type, EventHandler<T> handler) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    /**
     * Calls every handler added for the type, in the order they were added.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Event> void fireEvent(EventType<T> type, T event) {
        List<EventHandler<? extends Event>> handlers;
        synchronized (EventBus.class) {
            handlers = new ArrayList<>(listeners.getOrDefault(type, List.of()));
        }
        for (EventHandler<? extends Event> handler : handlers) {
            ((EventHandler<T>) handler).handle(event);
        }
    }
}
