package app.telephony.sensors;

import android.location.Location;

public class LocationConverter
{
    public DeviceLocation convert(Location l) {
        return l == null ? null : new DeviceLocation(l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getTime());
    }
}
