/*
 * Builds a serializable interrupt rule from one event: the event that interrupts a routine, plus
 * the events that restore it. The factory `of` fills the restoring list with the event's paired
 * opposite. Screen, Wi-Fi, call and power events each gain exactly one restorer, and every other
 * event gets none.
 */
package app.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.schedule.EventMonitor.Event;

/** An event that interrupts a routine, with the events that restore it. */
public class Condition implements Serializable {
    public final Event event;
    /**
     * Starts empty and is mutable. `of` adds at most one entry, so any further restorers must be
     * added by the caller afterwards.
     */
    public final List<Event> uninterrupters = new ArrayList<>();

    private Condition(Event event) {
        this.event = event;
    }

    public static Condition of(Event interrupter) {
        Condition c = new Condition(interrupter);
        Event opposite = opposite(interrupter);
        if (opposite != null) {
            c.uninterrupters.add(opposite);
        }
        return c;
    }

    private static Event opposite(Event e) {
        switch (e) {
            case SCREEN_OFF: return Event.SCREEN_ON;
            case SCREEN_ON: return Event.SCREEN_OFF;
            case WIFI_CONNECTED: return Event.WIFI_DISCONNECTED;
            case WIFI_DISCONNECTED: return Event.WIFI_CONNECTED;
            case CALL_STARTED: return Event.CALL_ENDED;
            case CALL_ENDED: return Event.CALL_STARTED;
            case POWER_CONNECTED: return Event.POWER_DISCONNECTED;
            case POWER_DISCONNECTED: return Event.POWER_CONNECTED;
            // An event without a pair, such as `PERIODIC` or `DEVICE_BOOT`, gives null here, and
            // `of` then leaves `uninterrupters` empty.
            default: return null;
        }
    }
}
