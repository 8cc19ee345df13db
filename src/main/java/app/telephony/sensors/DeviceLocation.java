/*
 * Immutable location fix that can be checked against age and accuracy limits and stored as JSON
 * under the keys lat, lng, acc and time.
 */
package app.telephony.sensors;

import org.json.JSONException;
import org.json.JSONObject;

/** A location fix: degrees, accuracy in metres, time in epoch ms. */
public class DeviceLocation
{
    public final double latitude, longitude;
    public final float accuracy;
    public final long time;

    public DeviceLocation(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    /**
     * Null fails; otherwise both bounds are inclusive. A fix 30000 ms old with 20 m accuracy
     * passes limits of 60000 ms and 50 m, but fails at 10 m.
     */
    public static boolean isWithinLimits(DeviceLocation loc, long maxAgeMs, float maxAccuracyM) {
        return loc != null && System.currentTimeMillis() - loc.time <= maxAgeMs && loc.accuracy <= maxAccuracyM;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("lat", latitude).put("lng", longitude).put("acc", accuracy).put("time", time);
        } catch (JSONException e) {
            // org.json rejects NaN and infinite doubles, which surfaces here as an unchecked
            // exception.
            throw new IllegalArgumentException(e);
        }
    }

    public static DeviceLocation fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new DeviceLocation(object.getDouble("lat"), object.getDouble("lng"), (float) object.getDouble("acc"), object.getLong("time"));
        } catch (JSONException e) {
            // Malformed JSON or a missing key yields null rather than an exception.
            return null;
        }
    }

    @Override public String toString() {
        return "DeviceLocation{" + latitude + ", " + longitude + ", acc=" + accuracy + ", time=" + time + "}";
    }
}
