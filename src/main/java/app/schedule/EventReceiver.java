/*
 * Turns system broadcasts into EventMonitor events. A boot broadcast clears the alarm table and
 * always delivers DEVICE_BOOT. A phone-state change takes its event from a new call result, and
 * power connect or disconnect takes its event from EventMonitor.power(...). Those two are
 * delivered only when the event reports itself as monitored.
 */
package app.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.schedule.EventMonitor.Event;
import app.schedule.alarm.AlarmStore;
import app.telephony.sensors.CallInOutMeasurementResult;

/** Manifest receiver of boot, call and power broadcasts. */
public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a null action into the text "null", which matches no case and
        // reaches default instead of making the string switch throw.
        String action = String.valueOf(intent.getAction());
        Event event = null;
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                // Called for its side effect of opening the static database handle, which the next
                // line needs.
                AlarmStore.getInstance();
                // A null where clause removes every row, so has() answers false for every name
                // until save() runs again.
                AlarmStore.database.delete("alarms", null, null);
                EventMonitor.deliver(Event.DEVICE_BOOT, null);
                return;
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                CallInOutMeasurementResult call = new CallInOutMeasurementResult();
                // Any state other than IDLE counts as in call. A missing extra gives null, which
                // does not equal IDLE, so it also sets inCall to true.
                call.inCall = !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                event = call.getExtraInfo();
                break;
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                event = EventMonitor.power(context.getApplicationContext()).getExtraInfo();
                break;
            default:
                return;
        }
        if (event.isMonitored()) {
            EventMonitor.deliver(event, null);
        }
    }
}
