/*
 * Turns system changes into routine events and answers whether an event's condition holds now. A
 * static map records each watched event with its watcher. Screen events get a broadcast receiver
 * and Wi-Fi events a network callback; the location and data-transfer checks get a one-minute
 * polling timer; all other events get TRUE. Every fired event goes through `deliver` to a new
 * `ThreadedRoutineListener` on the shared single-thread executor. `schedule` and `cancel` send
 * periodic and delay waits to the alarm receivers, and all other waits to `start` and `stop`.
 */
package app.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.core.sdk.executor.TaskExecutor;
import app.core.sdk.schedule.DelayWait;
import app.measurement.Instruction;
import app.routine.RoutineScheduler;
import app.routine.ThreadedRoutineListener;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.sensors.PowerConnectionMeasurement;
import core.util.AppContext;

/**
 * Watches the events that routines wait for.
 */
public class EventMonitor {
    /** Monitored events, each with what watches it (receiver, network callback, timer or TRUE). */
    static final Map<Event, Object> monitored = new ConcurrentHashMap<>();

    /**
     * Holds no state. Every instance reads and writes the same static map, so the timer task can
     * create one per check.
     */
    public EventMonitor() {
    }

    public static void deliver(Event event, String routineName) {
        // A new listener wraps the shared executor and scheduler on each call. `routineName` is
        // passed through and is null for every event fired by this class's own watchers.
        new ThreadedRoutineListener(TaskExecutor.INSTANCE, RoutineScheduler.InstanceHolder.INSTANCE).onEventFired(event, routineName);
    }

    public boolean isMonitoring(String eventName) {
        // The name must match an `Event` constant exactly; any other name makes `valueOf` throw
        // `IllegalArgumentException`.
        return Event.valueOf(eventName).isMonitored();
    }

    public void schedule(RoutineWait wait) {
        if (wait instanceof PeriodicWait) {
            PeriodicWait p = (PeriodicWait) wait;
            // A periodic wait passes its name, first delay and period to the periodic receiver.
            PeriodicReceiver.getInstance().schedule(p.name, p.delay, p.period);
        } else if (wait instanceof DelayWait) {
            // A delay wait passes its name and delay to the one-shot receiver.
            OneShotReceiver.getInstance().schedule(wait.name, ((DelayWait) wait).delay);
        } else {
            // Any other wait must be named after an `Event` constant, or `valueOf` throws;
            // starting is a no-op if the event is already watched.
            Event.valueOf(wait.name).startMonitoring();
        }
    }

    public void cancel(RoutineWait wait) {
        if (wait instanceof PeriodicWait) {
            PeriodicReceiver.getInstance().cancel(wait.name);
        } else if (wait instanceof DelayWait || Event.ONE_SHOT.name().equals(wait.name)) {
            OneShotReceiver.getInstance().cancel(new Intent(AppContext.context, OneShotReceiver.class));
        } else {
            // Stopping an event that is not watched does nothing, because the map removal gives
            // null.
            Event.valueOf(wait.name).stopMonitoring();
        }
    }

    /** Whether the condition the event names holds now. */
    public boolean isAvailable(Event e) {
        Context ctx = AppContext.context;
        // Each paired event is answered by one system query, compared against which side of the
        // pair was asked. Events without a case, such as `PERIODIC` or `LACKS_RECENT_LOCATION`,
        // count as available.
        switch (e) {
            case SCREEN_ON:
            case SCREEN_OFF:
                // An interactive screen answers true for `SCREEN_ON` and false for `SCREEN_OFF`,
                // and the reverse when the screen is off.
                return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isInteractive() == (e == Event.SCREEN_ON);
            case WIFI_CONNECTED:
            case WIFI_DISCONNECTED:
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean wifi;
                // Below API 23 the active `NetworkInfo` type is read. From API 23 the active
                // network's capabilities are read, which are null when there is no active network,
                // giving no Wi-Fi.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
                } else {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    wifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
                // For example, with Wi-Fi active and `e` being `WIFI_DISCONNECTED`, this compares
                // true with false and returns false.
                return wifi == (e == Event.WIFI_CONNECTED);
            case CALL_STARTED:
            case CALL_ENDED:
                int state;
                try {
                    // Reading the call state can throw `SecurityException` without phone state
                    // permission. That case is treated as idle, so `CALL_ENDED` reads available
                    // and `CALL_STARTED` does not.
                    state = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
                } catch (SecurityException ex) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                }
                // Idle means `CALL_ENDED` holds; ringing or off-hook means `CALL_STARTED` holds.
                return (state == TelephonyManager.CALL_STATE_IDLE) == (e == Event.CALL_ENDED);
            case POWER_CONNECTED:
            case POWER_DISCONNECTED:
                // Compares the event reported by a power measurement, filled from the sticky
                // battery broadcast, with the event asked about.
                return power(ctx).getExtraInfo() == e;
            case INTENSIVE_DATA_TRANSFER_OFF:
                // These three cases run a check measurement synchronously on the calling thread;
                // see `check`.
                return check(MeasurementType.CHECK_INTENSIVE_DATA_TRANSFER, e);
            case HAS_RECENT_LOCATION:
                return check(MeasurementType.CHECK_HAS_RECENT_LOCATION, e);
            case HAS_FRESH_LOCATION_OR_WIFI_IP:
                return check(MeasurementType.CHECK_FRESH_LOCATION_OR_WIFI_IP, e);
            default:
                return true;
        }
    }

    /** The power connection as the sticky battery broadcast gives it. */
    static PowerConnectionMeasurement power(Context ctx) {
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing. A null intent leaves `plugged` and `level` unset on the new measurement.
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        PowerConnectionMeasurement power = new PowerConnectionMeasurement();
        if (battery != null) {
            // Both extras default to 0 when missing; for `EXTRA_PLUGGED`, 0 is also the value when
            // on battery.
            power.plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            power.level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return power;
    }

    private static boolean check(MeasurementType type, Event e) {
        // Runs the check's measurement with an unsaved instruction that has an empty routine name.
        // A null result, or one reporting another event, counts as not available.
        Measurement m = type.getMeasurement();
        m.perform(new Instruction("", type, false));
        Result r = m.retrieveResult();
        return r != null && r.getExtraInfo() == e;
    }

    static void start(final Event e) {
        // Starting an event that is already in the map is a no-op, so repeated starts do not
        // register extra watchers.
        if (monitored.containsKey(e)) {
            return;
        }
        Context ctx = AppContext.context;
        switch (e) {
            case SCREEN_ON:
            case SCREEN_OFF:
                // The receiver delivers the event on every matching broadcast until `stop`
                // unregisters it.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        deliver(e, null);
                    }
                };
                IntentFilter filter = new IntentFilter(e == Event.SCREEN_ON ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF);
                // From API 33 the exported flag is passed explicitly at registration; older
                // versions use the two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    ctx.registerReceiver(receiver, filter);
                }
                monitored.put(e, receiver);
                break;
            case WIFI_CONNECTED:
            case WIFI_DISCONNECTED:
                // Each event gets its own callback for all Wi-Fi networks. Only the method
                // matching the event delivers: `onAvailable` for connected, `onLost` for
                // disconnected.
                ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (e == Event.WIFI_CONNECTED) {
                            deliver(e, null);
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        if (e == Event.WIFI_DISCONNECTED) {
                            deliver(e, null);
                        }
                    }
                };
                ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(
                        new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
                monitored.put(e, callback);
                break;
            case INTENSIVE_DATA_TRANSFER_OFF:
            case HAS_RECENT_LOCATION:
            case HAS_FRESH_LOCATION_OR_WIFI_IP:
                // The timer is stored before scheduling so that `stop` can find and cancel it. The
                // task first runs after 60 s and then every 60 s.
                Timer timer = new Timer();
                monitored.put(e, timer);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // When the condition holds, the task stops its own timer and removes the
                        // entry before delivering. Each start therefore fires at most once, and a
                        // later start is needed to watch the event again.
                        if (new EventMonitor().isAvailable(e)) {
                            stop(e);
                            deliver(e, null);
                        }
                    }
                }, 60000L, 60000L);
                break;
            default:
                // The call and power events, and any others without a case, get only a TRUE
                // marker. They count as monitored, but no watcher is registered for them here.
                monitored.put(e, Boolean.TRUE);
        }
    }

    static void stop(Event e) {
        // Removing first means a second `stop` finds null and does nothing. A TRUE marker is
        // simply removed.
        Object watcher = monitored.remove(e);
        if (watcher instanceof BroadcastReceiver) {
            AppContext.context.unregisterReceiver((BroadcastReceiver) watcher);
        } else if (watcher instanceof ConnectivityManager.NetworkCallback) {
            ((ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback((ConnectivityManager.NetworkCallback) watcher);
        } else if (watcher instanceof Timer) {
            ((Timer) watcher).cancel();
        }
    }

    /**
     * Events that routines wait on. `startMonitoring` and `stopMonitoring` delegate to the static
     * `start` and `stop`, so all constants share one map.
     */
    public enum Event {
        PERIODIC, ONE_SHOT, EMPTY, REFRESH_BASE_ROUTINES, DEVICE_BOOT, SCREEN_ON, SCREEN_OFF, CALL_STARTED,
        CALL_ENDED, WIFI_CONNECTED, WIFI_DISCONNECTED, INTENSIVE_DATA_TRANSFER_ON, INTENSIVE_DATA_TRANSFER_OFF,
        HAS_RECENT_LOCATION, LACKS_RECENT_LOCATION, HAS_FRESH_LOCATION_OR_WIFI_IP, LACKS_FRESH_LOCATION_OR_WIFI_IP,
        POWER_CONNECTED, POWER_DISCONNECTED;

        public boolean isTimeBased() {
            return this == PERIODIC || this == ONE_SHOT;
        }

        public void startMonitoring() {
            start(this);
        }

        public void stopMonitoring() {
            stop(this);
        }

        public boolean isMonitored() {
            // `DEVICE_BOOT` always counts as monitored, even though `start` only gives it a TRUE
            // marker like other events without a case.
            return this == DEVICE_BOOT || monitored.containsKey(this);
        }

        public static Event[] getEventsWithManifestReceivers() {
            // Returns a new array on each call. These four are exactly the paired events that
            // `start` gives only a TRUE marker.
            return new Event[]{CALL_STARTED, CALL_ENDED, POWER_CONNECTED, POWER_DISCONNECTED};
        }
    }
}
