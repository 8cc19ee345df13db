/*
 * Callback for objects that want each new fix from a LocationSource.
 */
package app.telephony.sensors;

public interface LocationAware {
    void onLocationChanged(DeviceLocation location);
}
