package app.schedule;

/**
 * Watches the events that routines wait for.
 */
public class EventMonitor {

    public enum Event {
        PERIODIC, ONE_SHOT, EMPTY, REFRESH_BASE_ROUTINES, DEVICE_BOOT, SCREEN_ON, SCREEN_OFF, CALL_STARTED,
        CALL_ENDED, WIFI_CONNECTED, WIFI_DISCONNECTED, INTENSIVE_DATA_TRANSFER_ON, INTENSIVE_DATA_TRANSFER_OFF,
        HAS_RECENT_LOCATION, LACKS_RECENT_LOCATION, HAS_FRESH_LOCATION_OR_WIFI_IP, LACKS_FRESH_LOCATION_OR_WIFI_IP,
        POWER_CONNECTED, POWER_DISCONNECTED;

        public boolean isTimeBased() {
            return this == PERIODIC || this == ONE_SHOT;
        }
    }
}
