/*
 * Turns the inherited plugged value into a power event: 0 means disconnected, and any other value
 * means connected.
 */
package app.telephony.sensors;

import app.schedule.EventMonitor.Event;

public class PowerConnectionMeasurement extends BatteryResult
{
    @Override public Event getExtraInfo() {
        return plugged == 0 ? Event.POWER_DISCONNECTED : Event.POWER_CONNECTED;
    }
}
