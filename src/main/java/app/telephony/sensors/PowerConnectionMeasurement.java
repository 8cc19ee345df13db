package app.telephony.sensors;

import app.telephony.api.event.ExtraInfo;

public class PowerConnectionMeasurement extends BatteryResult
{
    @Override public ExtraInfo getExtraInfo() {
        // Any nonzero plugged value counts as connected.
        return plugged == 0 ? ExtraInfo.POWER_DISCONNECTED : ExtraInfo.POWER_CONNECTED;
    }
}
