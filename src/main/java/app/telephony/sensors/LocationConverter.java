/*
 * Copies an Android Location's coordinates, accuracy and time into a DeviceLocation, and maps null
 * to null.
 */
package app.telephony.sensors;

import android.location.Location;

public class LocationConverter
{
    public DeviceLocation convert(Location location) {
        return location == null ? null : new DeviceLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
    }
}
