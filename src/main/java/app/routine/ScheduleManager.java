/*
 * Turns the numeric collection state and the remote configuration settings into a set of named
 * measurement routines for a shared RoutineScheduler, and tears them down again when collection
 * stops. applyCollectionState is the entry point: it refreshes the cached config, then either
 * stops collection or calls scheduleAllRoutines with the standard core delay and period, and
 * finally stores whether collection is enabled in preferences. scheduleAllRoutines first decides
 * whether this installed package is the one collector among several that should run, and stops
 * collection if it is not. Otherwise it loads or removes each routine family according to its
 * "_enabled" flag, reading delays and periods from the settings JSON with hard-coded fallbacks.
 * Routines are identified by name, so onRoutineLoaded, onRoutineRemoved and PeriodicReceiver
 * cancellation must use the same strings.
 */
package app.routine;

import static app.schedule.EventMonitor.Event.CALL_ENDED;
import static app.schedule.EventMonitor.Event.DEVICE_BOOT;
import static app.schedule.EventMonitor.Event.HAS_FRESH_LOCATION_OR_WIFI_IP;
import static app.schedule.EventMonitor.Event.HAS_RECENT_LOCATION;
import static app.schedule.EventMonitor.Event.INTENSIVE_DATA_TRANSFER_OFF;
import static app.schedule.EventMonitor.Event.REFRESH_BASE_ROUTINES;
import static app.schedule.EventMonitor.Event.SCREEN_OFF;
import static app.schedule.EventMonitor.Event.SCREEN_ON;
import static app.schedule.EventMonitor.Event.WIFI_CONNECTED;
import static app.schedule.EventMonitor.Event.WIFI_DISCONNECTED;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import com.raltatia.datacollection.sending.SendingCoreReceiver;
import com.raltatia.datacollection.sending.SendingCoreService;

import app.condition.Condition;
import app.config.AppBootstrap;
import sdk.collector.core.config.AppConfig;
import sdk.collector.core.measurement.CellTask;
import sdk.collector.core.measurement.SpeedTask;
import sdk.collector.core.measurement.VideoTask;
import app.reflection.ReflectionTask;
import sdk.collector.core.measurement.state.CollectionState;
import app.telephony.sensors.CellScanTask;
import app.telephony.sensors.DailyTask;
import sdk.collector.core.measurement.task.PublicIpTask;
import sdk.collector.core.measurement.udp.UdpTask;
import app.schedule.DelayedRoutine;
import app.schedule.EventMonitor.Event;
import app.schedule.OneShotRoutine;
import app.schedule.Schedule;
import app.schedule.alarm.AlarmStore;
import sdk.collector.core.time.DateUtils;
import sdk.collector.core.util.Device;
import app.telephony.util.PrefsProvider;
import app.telephony.api.config.RemoteConfig;

import org.json.JSONObject;
import core.util.AppContext;

public class ScheduleManager {

	/**
	 * Shared scheduler singleton: every routine built here is passed to it by onRoutineLoaded and
	 * taken back out by name with onRoutineRemoved.
	 */
	public RoutineScheduler scheduler;

	/**
	 * Preferences wrapper, used here only to store the "pref_data_collection_enabled" flag in
	 * applyCollectionState.
	 */
	public PrefsProvider prefs;

	/**
	 * Collection state singleton: set to 2 when routines are scheduled and to 0 on stop, and also
	 * used for the package-installed checks.
	 */
	public CollectionState collectionState;

	/**
	 * Filled lazily by getConfig and overwritten on every applyCollectionState call. The public IP
	 * section of scheduleAllRoutines reads this field directly and relies on earlier getConfig
	 * calls in the same method to have filled it.
	 */
	public RemoteConfig cachedConfig;

	/**
	 * Private, so the only instance is the one held by InstanceHolder. It binds the scheduler,
	 * preferences and state singletons and creates the SpeedTask that all three speed routines
	 * reuse.
	 */
	private ScheduleManager() {
		this.scheduler = RoutineScheduler.InstanceHolder.INSTANCE;
		this.prefs = PrefsProvider.InstanceHolder.instance;
		this.collectionState = CollectionState.getInstance();
		this.speedTask = new SpeedTask();
	}

	/**
	 * getter for remote configuration, loaded on first use
	 * @return config
	 */
	public final RemoteConfig getConfig() {
		// Only the first call, or a call while the field is null, reads AppBootstrap. Later calls
		// return the cached object even if AppBootstrap's config has changed, until
		// applyCollectionState refreshes it.
		if (cachedConfig == null) {
			cachedConfig = AppBootstrap.getInstance().config;
		}
		return cachedConfig;
	}

	/**
	 * A missing "core_enabled" counts as off. This flag decides whether the cells routine runs and
	 * whether the speed, UDP and video routines get companion location routines.
	 */
	public final boolean isCoreEnabled() {
		return ((AppConfig) getConfig()).settings.getBoolean("core_enabled", false);
	}

	/** set the collection state
	 * -1 - collection disabled, 0 - stopCollection, 1 to 4 - schedule all routines
	 * the resulting enabled flag is stored in the preferences
	 * @param state - collection state
	 */
	public void applyCollectionState(int state) {
		// Stays true only for states 1 to 4. The values -1, 0 and any other value store false.
		boolean collectionEnabled = true;
		// The cache is refreshed unconditionally so the code below uses a config replaced since
		// the last call, which getConfig alone would not pick up.
		cachedConfig = AppBootstrap.getInstance().config;
		switch (state) {
			case -1:
				collectionEnabled = false;
				break;
			case 0:
				// Zero also tears down scheduler routines and stored alarms, while -1 and unknown
				// values only store the disabled flag.
				stopCollection();
				collectionEnabled = false;
				break;
			case 2:
			case 3:
			case 1:
			case 4:
				// Any exception from here through scheduleAllRoutines is swallowed. In that case
				// collectionEnabled stays true and the flag below is still written as enabled.
				try {
					//noinspection WrongConstant
					this.collectionState.setState(2);
					JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
					// getInt throws when the key is missing or not numeric, so each value falls
					// back on its own. For example, with neither key present, the cells routine
					// starts 1000 ms after the screen turns on and repeats every 15000 ms.
					int delay = 1000;
					try {
						delay = delayJson.getInt("core_delay_standard");
					} catch (Exception ignored) {}
					JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
					int period = 15000;
					try {
						period = periodJson.getInt("core_period_standard");
					} catch (Exception ignored) {}
					scheduleAllRoutines(delay, period);
				} catch (Exception ignored) {
				}
				break;
			default:
				collectionEnabled = false;
				break;
		}
		// apply() writes asynchronously. The flag is written on every path through the switch.
		this.prefs.getPreferences().edit().putBoolean("pref_data_collection_enabled", collectionEnabled).apply();
	}

	/**
	 * schedules a repeating public IP routine starting after a delay (in ms from boot),
	 * additionally triggered by the given event
	 * @param delayMs initial delay in ms from device boot
	 * @param periodMs repetition period
	 * @param triggerEvt event that also triggers the routine
	 * @param name name for the routine
	 */
	public final void schedulePublicIp(long delayMs, long periodMs, Event triggerEvt,  String name) {
		// The timer counts from the DEVICE_BOOT event, and the extra event lets a network change
		// start a measurement too. Callers pass WIFI_CONNECTED for "public_ip_wifi" and
		// WIFI_DISCONNECTED for "public_ip".
		Schedule routineSchedulePublicIp = new DelayedRoutine(DEVICE_BOOT, delayMs, periodMs);
		routineSchedulePublicIp.events.add(triggerEvt);

		PublicIpTask taskPublicIp = new PublicIpTask();

		Routine.Builder builderPublicIp = new Routine.Builder();
		builderPublicIp.name = name;
		builderPublicIp.measurement = taskPublicIp;
		builderPublicIp.schedule = routineSchedulePublicIp;
		Routine routinePublicIp = builderPublicIp.build();
		// Each call creates its own PublicIpTask, so the Wi-Fi and cell variants never share a
		// task instance.
		scheduler.onRoutineLoaded(routinePublicIp);
	}

	/**
	 * schedules a repeating location routine starting after a delay (in ms from boot),
	 * triggered by system events and interrupted when the screen turns off
	 * @param name name for the routine
	 * @param delayMs initial delay in ms from device boot
	 * @param periodMs repetition period
	 */
	public final void scheduleLocationRoutine(String name, int delayMs, int periodMs) {
		// Callers pass the delay and period of the speed, UDP or video routine this scan
		// accompanies, so both run on the same cadence. With the speed defaults that is one day,
		// then every five days.
		CellScanTask taskLocation = new CellScanTask();
		Schedule routineScheduleLocation = new DelayedRoutine(DEVICE_BOOT, delayMs, periodMs);
		routineScheduleLocation.events.add(SCREEN_ON);
		routineScheduleLocation.events.add(CALL_ENDED);
		routineScheduleLocation.events.add(WIFI_DISCONNECTED);
		routineScheduleLocation.events.add(INTENSIVE_DATA_TRANSFER_OFF);
		Routine.Builder builderLocation = new Routine.Builder();
		builderLocation.name = name;
		builderLocation.measurement = taskLocation;
		builderLocation.schedule = routineScheduleLocation;
		// Turning the screen off interrupts the scan. The save flag is cleared here and for no
		// other routine built in this file.
		builderLocation.interrupters.add(Condition.of(SCREEN_OFF));
		builderLocation.save = false;
		Routine routineLocation = builderLocation.build();
		scheduler.onRoutineLoaded(routineLocation);
	}

	public void addLocationCondition(Schedule timeSched, String routineName) {
		// There are three outcomes. A name in "location_optional" adds nothing; otherwise a name
		// in "recent_location_or_wifi_ip_required" adds HAS_FRESH_LOCATION_OR_WIFI_IP; otherwise
		// HAS_RECENT_LOCATION is added. The optional list is checked first, so a name on both
		// lists gets no location event.
		if (!AppConfig.isListed(routineName, ((AppConfig) getConfig()).settings.getList("location_optional"))) {
			if (AppConfig.isListed(routineName, ((AppConfig) getConfig()).settings.getList("recent_location_or_wifi_ip_required"))) {
				timeSched.events.add(HAS_FRESH_LOCATION_OR_WIFI_IP);
			} else {
				timeSched.events.add(HAS_RECENT_LOCATION);
			}
		}
	}

	/**
	 * delay and period are in milliseconds and apply only to the cells routine; every other
	 * routine takes its timing from the settings JSON. Each family is loaded when its flag is on
	 * and removed and cancelled by name when it is off, so a later call after a config change
	 * drops routines that have been switched off.
	 */
	public void scheduleAllRoutines(int delay, int period) {

		// These five names are removed on every run and are never loaded by this method.
		scheduler.onRoutineRemoved("screen_session");
		scheduler.onRoutineRemoved("calls");
		scheduler.onRoutineRemoved("power_session");
		scheduler.onRoutineRemoved("wifi");
		scheduler.onRoutineRemoved("in_call");

		// Only one installed data collector app collects: the main app first, then the wifi app,
		// then the speed test app, otherwise the collector with the lowest package name
		Context context = AppContext.context;
		// Holds the lexically smallest package among responders that are none of the three known
		// packages. compareTo <= 0 replaces it with any name that is smaller or equal.
		String lowestCollector = null;
		boolean isSelectedCollector;
		// Without an application context this package is never selected, and collection is
		// stopped.
		if (context != null) {
			String packageName = context.getApplicationInfo().packageName;
			// The main package always selects itself without querying other apps.
			if (!packageName.equals("com.staircase3.raltatia")) {
				PackageManager packageManager = context.getPackageManager();
				// A known package counts as present if it is installed or if it answers the
				// collector broadcast query below.
				boolean hasWifiApp = this.collectionState.isPackageInstalled("com.raltatia.wifi", packageManager);
				boolean hasMainApp = this.collectionState.isPackageInstalled("com.staircase3.raltatia", packageManager);
				boolean hasSpeedApp = this.collectionState.isPackageInstalled("meteor.test.and.grade.internet.connection.speed", packageManager);
				// Every package with a receiver for the collector intent is visited, which can
				// include this package itself.
				for (ResolveInfo info : packageManager.queryBroadcastReceivers(new Intent("com.raltatia.IS_DATA_COLLECTOR", null), 0)) {
					String collectorPackage = info.activityInfo.packageName;
					switch (collectorPackage) {
						case "com.staircase3.raltatia":
							hasMainApp = true;
							break;
						case "com.raltatia.wifi":
							hasWifiApp = true;
							break;
						case "meteor.test.and.grade.internet.connection.speed":
							hasSpeedApp = true;
							break;
						default:
							if (lowestCollector == null) {
								lowestCollector = collectorPackage;
							}
							if (collectorPackage.compareTo(lowestCollector) <= 0) {
								lowestCollector = collectorPackage;
							}
							break;
					}
				}
				// Priority chain: if the main app is present, this package loses. Otherwise the
				// wifi package wins if this is it, and any other package loses when the wifi app
				// is present; the speed-test package follows the same rule next. Failing all that,
				// this package runs only if it equals lowestCollector. Example: "b.x" and "a.y"
				// respond and no known app exists, so "a.y" collects and "b.x" stops. If
				// lowestCollector stays null, equals returns false and this package stops.
				isSelectedCollector = !(hasMainApp || !packageName.equals("com.raltatia.wifi") && (hasWifiApp
						|| !packageName.equals("meteor.test.and.grade.internet.connection.speed")
						&& (hasSpeedApp || !packageName.equals(lowestCollector))));
			} else {
				isSelectedCollector = true;
			}
		} else {
			isSelectedCollector = false;
		}
		if (!isSelectedCollector) {
			// Stopping, rather than just returning, clears routines and alarms left from an
			// earlier run when this package was still selected.
			stopCollection();
			return;
		}

		if (((AppConfig) getConfig()).settings.getBoolean("core_enabled", false)) {
			CellTask taskCells = new CellTask();

			// Unlike the other routines, this one counts from SCREEN_ON, uses the delay and period
			// passed in, and is interrupted by SCREEN_OFF.
			Schedule routineSchedule = new DelayedRoutine(SCREEN_ON, delay, period);
			Routine.Builder builderCells = new Routine.Builder();
			builderCells.name = "cells";
			builderCells.measurement = taskCells;
			builderCells.schedule = routineSchedule;
			builderCells.interrupters.add(Condition.of(SCREEN_OFF));
			Routine routineCells = builderCells.build();

			scheduler.onRoutineLoaded(routineCells);

			JSONObject sendingJson = ((AppConfig) getConfig()).settings.json;
			// With the default of -1, or any configured value of zero or less, the first-sending
			// step is skipped. It is scheduled only when the config gives a positive delay.
			long firstSendingDelayMs = -1L;
			try {
				firstSendingDelayMs = sendingJson.getLong("core_first_sending_delay_ms");
			} catch (Exception ignored) {}
			if (firstSendingDelayMs > 0L) {
				// The "is_first_core_reading_sent" flag is not set here, so the first sending is
				// requested on every call until something else marks it as sent.
				boolean isFirstReadingSent = AppContext.context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getBoolean("is_first_core_reading_sent", false);
				if (!isFirstReadingSent) {
					// The device capability picks between the service path and the broadcast
					// receiver path, and both get the same delay.
					if (Device.supportsSendingService()) {
						SendingCoreService.scheduleFirstSending(AppContext.context, firstSendingDelayMs);
					} else {
						SendingCoreReceiver.scheduleFirstSending(AppContext.context, firstSendingDelayMs);
					}
				}
			}
		} else {
			// "screen_session", "calls", "power_session" and "wifi" were already removed at the
			// top; this branch adds the removal of "cells".
			scheduler.onRoutineRemoved("screen_session");
			scheduler.onRoutineRemoved("calls");
			scheduler.onRoutineRemoved("power_session");
			scheduler.onRoutineRemoved("cells");
			scheduler.onRoutineRemoved("wifi");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("speed_cell_enabled", false)) {
			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// Defaults are 86,400,000 ms (one day) before the first run, then 432,000,000 ms (five
			// days). Both fit in an int, whose limit is 2,147,483,647.
			int delayCell = 24 * 60 * 60 * 1000;
			try {
				delayCell = delayJson.getInt("speed_cell_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
			int periodCell = 5 * 24 * 60 * 60 * 1000;
			try {
				periodCell = periodJson.getInt("speed_cell_period");
			} catch (Exception ignored) {}
			Schedule routineScheduleSpeedCell = new DelayedRoutine(DEVICE_BOOT, delayCell, periodCell);
			routineScheduleSpeedCell.events.add(SCREEN_ON);
			routineScheduleSpeedCell.events.add(CALL_ENDED);
			routineScheduleSpeedCell.events.add(WIFI_DISCONNECTED);

			// The name "speeds" must match the routine name set below, so that the settings lists
			// refer to this routine.
			addLocationCondition(routineScheduleSpeedCell, "speeds");

			routineScheduleSpeedCell.events.add(INTENSIVE_DATA_TRANSFER_OFF);

			// A companion "location" scan is loaded only while the core routine is off. With core
			// on, any earlier scan is removed and its periodic alarm cancelled.
			if (!isCoreEnabled()) {
				scheduleLocationRoutine("location", delayCell, periodCell);
			} else {
				scheduler.onRoutineRemoved("location");
				PeriodicReceiver.InstanceHolder.instance.cancel("location");
			}
			Routine.Builder builderSpeedCell = new Routine.Builder();
			builderSpeedCell.name = "speeds";
			// This same SpeedTask instance also serves "speeds_oneshot" and "speeds_wifi".
			builderSpeedCell.measurement = speedTask;
			builderSpeedCell.schedule = routineScheduleSpeedCell;
			Routine routineSpeedCell = builderSpeedCell.build();
			scheduler.onRoutineLoaded(routineSpeedCell);
		} else {
			// Disabling speeds also removes its companion location routine, whichever core state
			// it was created under.
			scheduler.onRoutineRemoved("speeds");
			PeriodicReceiver.InstanceHolder.instance.cancel("speeds");
			scheduler.onRoutineRemoved("location");
			PeriodicReceiver.InstanceHolder.instance.cancel("location");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("speed_oneshot_enabled", false)) {
			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// Defaults to 20,000 ms after boot. The routine fires once rather than repeating.
			int delayOneTime = 20 * 1000;
			try {
				delayOneTime = delayJson.getInt("speed_oneshot_delay_ms");
			} catch (Exception ignored) {}
			// A configured value of zero or less neither loads nor removes the one-shot routine,
			// so one loaded earlier is left as it was.
			if (delayOneTime > 0) {
				Schedule routineScheduleSpeedOneShot = new OneShotRoutine(DEVICE_BOOT, delayOneTime);
				routineScheduleSpeedOneShot.events.add(SCREEN_ON);
				routineScheduleSpeedOneShot.events.add(CALL_ENDED);
				routineScheduleSpeedOneShot.events.add(WIFI_DISCONNECTED);
				routineScheduleSpeedOneShot.events.add(INTENSIVE_DATA_TRANSFER_OFF);

				addLocationCondition(routineScheduleSpeedOneShot, "speeds_oneshot");

				Routine.Builder builderSpeedOneTime = new Routine.Builder();
				builderSpeedOneTime.name = "speeds_oneshot";
				builderSpeedOneTime.measurement = speedTask;
				builderSpeedOneTime.schedule = routineScheduleSpeedOneShot;
				Routine routineSpeedOneTime = builderSpeedOneTime.build();
				scheduler.onRoutineLoaded(routineSpeedOneTime);
			}
		} else {
			scheduler.onRoutineRemoved("speeds_oneshot");
			// One-shot alarms are cancelled through OneShotReceiver with an Intent for that
			// receiver, not by routine name as the periodic ones are.
			OneShotReceiver.getInstance().cancel(new Intent(AppContext.context, OneShotReceiver.class));
		}
		if (((AppConfig) getConfig()).settings.getBoolean("speed_wifi_enabled", false)) {
			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// The Wi-Fi speed test defaults to five days for both delay and period. Its triggers
			// add WIFI_CONNECTED and leave out CALL_ENDED, WIFI_DISCONNECTED and the location
			// condition.
			int delayWifi = 5 * 24 * 60 * 60 * 1000;
			try {
				delayWifi = delayJson.getInt("speed_wifi_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
			int periodWifi = 5 * 24 * 60 * 60 * 1000;
			try {
				periodWifi = periodJson.getInt("speed_wifi_period");
			} catch (Exception ignored) {}
			Schedule routineScheduleSpeedWifi = new DelayedRoutine(DEVICE_BOOT, delayWifi, periodWifi);
			routineScheduleSpeedWifi.events.add(SCREEN_ON);
			routineScheduleSpeedWifi.events.add(WIFI_CONNECTED);
			routineScheduleSpeedWifi.events.add(INTENSIVE_DATA_TRANSFER_OFF);
			Routine.Builder builderSpeedWifi = new Routine.Builder();
			builderSpeedWifi.name = "speeds_wifi";
			builderSpeedWifi.measurement = speedTask;
			builderSpeedWifi.schedule = routineScheduleSpeedWifi;
			Routine routineSpeedWifi = builderSpeedWifi.build();
			scheduler.onRoutineLoaded(routineSpeedWifi);
		} else {
			scheduler.onRoutineRemoved("speeds_wifi");
			PeriodicReceiver.InstanceHolder.instance.cancel("speeds_wifi");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("udp_cell_enabled", false)) {
			// The cell routine gets its own UdpTask and the Wi-Fi routine creates another, so the
			// two never share an instance.
			UdpTask udpTask = new UdpTask();

			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// Defaults are 600,000 ms (ten minutes) delay and 10,800,000 ms (three hours) period.
			int delayMsUdpCell = 10 * 60 * 1000;
			try {
				delayMsUdpCell = delayJson.getInt("udp_cell_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
			int periodMsUdpCell = 3 * 60 * 60 * 1000;
			try {
				periodMsUdpCell = periodJson.getInt("udp_cell_period");
			} catch (Exception ignored) {}
			Schedule routineScheduleUdp = new DelayedRoutine(DEVICE_BOOT, delayMsUdpCell, periodMsUdpCell);
			routineScheduleUdp.events.add(SCREEN_ON);
			routineScheduleUdp.events.add(CALL_ENDED);
			routineScheduleUdp.events.add(WIFI_DISCONNECTED);

			addLocationCondition(routineScheduleUdp, "udp");

			routineScheduleUdp.events.add(INTENSIVE_DATA_TRANSFER_OFF);

			if (!isCoreEnabled()) {
				// Named "location_udp" so it can be removed separately from the speed and video
				// companion scans.
				scheduleLocationRoutine("location_udp", delayMsUdpCell, periodMsUdpCell);
			} else {
				scheduler.onRoutineRemoved("location_udp");
				PeriodicReceiver.InstanceHolder.instance.cancel("location_udp");
			}
			Routine.Builder builderUdpCell = new Routine.Builder();
			builderUdpCell.name = "udp";
			builderUdpCell.measurement = udpTask;
			builderUdpCell.schedule = routineScheduleUdp;
			Routine routineUdpCell = builderUdpCell.build();
			scheduler.onRoutineLoaded(routineUdpCell);
		} else {
			scheduler.onRoutineRemoved("udp");
			PeriodicReceiver.InstanceHolder.instance.cancel("udp");
			scheduler.onRoutineRemoved("location_udp");
			PeriodicReceiver.InstanceHolder.instance.cancel("location_udp");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("udp_wifi_enabled", false)) {
			// The config is read once into a local here, instead of calling getConfig for each key
			// as the other sections do.
			AppConfig udpWifiConfig = (AppConfig) getConfig();
			JSONObject delayJson = udpWifiConfig.settings.json;
			int delayMsUdpWifi = 20 * 60 * 1000;
			try {
				delayMsUdpWifi = delayJson.getInt("udp_wifi_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = udpWifiConfig.settings.json;
			// Defaults are 1,200,000 ms (twenty minutes) delay and 43,200,000 ms (twelve hours)
			// period.
			int periodMsUdpWifi = 12 * 60 * 60 * 1000;
			try {
				periodMsUdpWifi = periodJson.getInt("udp_wifi_period");
			} catch (Exception ignored) {}
			Schedule routineScheduleUdpWifi = new DelayedRoutine(DEVICE_BOOT, delayMsUdpWifi, periodMsUdpWifi);
			routineScheduleUdpWifi.events.add(SCREEN_ON);
			routineScheduleUdpWifi.events.add(WIFI_CONNECTED);
			routineScheduleUdpWifi.events.add(INTENSIVE_DATA_TRANSFER_OFF);
			UdpTask udpTaskWifi = new UdpTask();
			Routine.Builder builderUdpWifi = new Routine.Builder();
			builderUdpWifi.name = "udp_wifi";
			builderUdpWifi.measurement = udpTaskWifi;
			builderUdpWifi.schedule = routineScheduleUdpWifi;
			Routine routineUdpWifi = builderUdpWifi.build();
			scheduler.onRoutineLoaded(routineUdpWifi);
		} else {
			scheduler.onRoutineRemoved("udp_wifi");
			PeriodicReceiver.InstanceHolder.instance.cancel("udp_wifi");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("video_cell_enabled", false)) {
			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// Defaults are 900,000 ms (fifteen minutes) delay and 432,000,000 ms (five days)
			// period.
			int delayMsVideo = 15 * 60 * 1000;
			try {
				delayMsVideo = delayJson.getInt("video_cell_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
			int periodMsVideo = 5 * 24 * 60 * 60 * 1000;
			try {
				periodMsVideo = periodJson.getInt("video_cell_period");
			} catch (Exception ignored) {}
			Schedule routineScheduleVideo = new DelayedRoutine(DEVICE_BOOT, delayMsVideo, periodMsVideo);
			routineScheduleVideo.events.add(SCREEN_ON);
			routineScheduleVideo.events.add(CALL_ENDED);
			routineScheduleVideo.events.add(WIFI_DISCONNECTED);

			addLocationCondition(routineScheduleVideo, "video");

			routineScheduleVideo.events.add(INTENSIVE_DATA_TRANSFER_OFF);

			// Same companion rule as for speeds, under the name "location_video".
			if (!isCoreEnabled()) {
				scheduleLocationRoutine("location_video", delayMsVideo, periodMsVideo);
			} else {
				scheduler.onRoutineRemoved("location_video");
				PeriodicReceiver.InstanceHolder.instance.cancel("location_video");
			}
			VideoTask videoTask = new VideoTask();
			Routine.Builder builderVideoCell = new Routine.Builder();
			builderVideoCell.name = "video";
			builderVideoCell.measurement = videoTask;
			builderVideoCell.schedule = routineScheduleVideo;
			Routine routineVideoCell = builderVideoCell.build();
			scheduler.onRoutineLoaded(routineVideoCell);
		} else {
			scheduler.onRoutineRemoved("video");
			PeriodicReceiver.InstanceHolder.instance.cancel("video");
			scheduler.onRoutineRemoved("location_video");
			PeriodicReceiver.InstanceHolder.instance.cancel("location_video");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("video_wifi_enabled", false)) {
			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// Defaults are one day of delay and a five-day period. This routine has Wi-Fi triggers
			// only and no location condition.
			int delayMsVideo = 24 * 60 * 60 * 1000;
			try {
				delayMsVideo = delayJson.getInt("video_wifi_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
			int periodMsVideo = 5 * 24 * 60 * 60 * 1000;
			try {
				periodMsVideo = periodJson.getInt("video_wifi_period");
			} catch (Exception ignored) {}
			Schedule routineScheduleVideo = new DelayedRoutine(DEVICE_BOOT, delayMsVideo, periodMsVideo);
			routineScheduleVideo.events.add(SCREEN_ON);
			routineScheduleVideo.events.add(WIFI_CONNECTED);
			routineScheduleVideo.events.add(INTENSIVE_DATA_TRANSFER_OFF);
			VideoTask videoTask = new VideoTask();
			Routine.Builder builderVideoWifi = new Routine.Builder();
			builderVideoWifi.name = "video_wifi";
			builderVideoWifi.measurement = videoTask;
			builderVideoWifi.schedule = routineScheduleVideo;
			Routine routineVideoWifi = builderVideoWifi.build();
			scheduler.onRoutineLoaded(routineVideoWifi);
		} else {
			scheduler.onRoutineRemoved("video_wifi");
			PeriodicReceiver.InstanceHolder.instance.cancel("video_wifi");
		}

		if (((AppConfig) getConfig()).settings.getBoolean("reflection_enabled", false)) {
			JSONObject delayJson = ((AppConfig) getConfig()).settings.json;
			// Declared long and read with getLong because the default period overflows an int: 31
			// × 86,400,000 = 2,678,400,000 ms, which is above 2,147,483,647. The L suffix makes
			// the final multiplication long.
			long reflectionDelay = 60 * 60 * 1000L;
			try {
				reflectionDelay = delayJson.getLong("reflection_delay");
			} catch (Exception ignored) {}
			JSONObject periodJson = ((AppConfig) getConfig()).settings.json;
			long reflectionPeriod = 31 * 24 * 60 * 60 * 1000L;
			try {
				reflectionPeriod = periodJson.getLong("reflection_period");
			} catch (Exception ignored) {}
			// No trigger events are added, so this routine runs only from DEVICE_BOOT and its
			// timer.
			Schedule delayedReflectionSchedule = new DelayedRoutine(DEVICE_BOOT, reflectionDelay, reflectionPeriod);
			ReflectionTask reflectionTask = new ReflectionTask();
			Routine.Builder reflectionBuilder = new Routine.Builder();
			reflectionBuilder.name = "reflection";
			reflectionBuilder.measurement = reflectionTask;
			reflectionBuilder.schedule = delayedReflectionSchedule;
			Routine reflectionRoutine = reflectionBuilder.build();
			scheduler.onRoutineLoaded(reflectionRoutine);
		} else {
			scheduler.onRoutineRemoved("reflection");
			PeriodicReceiver.InstanceHolder.instance.cancel("reflection");
		}

		// When public IP is not allowed, both public IP routines are removed regardless of their
		// own enabled flags.
		if (((AppConfig) cachedConfig).isPublicIpAllowed()) {
			if (((AppConfig) cachedConfig).settings.getBoolean("public_ip_wifi_enabled", false)) {
				JSONObject delayJson = ((AppConfig) cachedConfig).settings.json;
				// Defaults are 60,000 ms (one minute) delay and 3,600,000 ms (one hour) period;
				// the cell variant below uses the same values.
				long publicIpDelay = 60*1000L;
				try {
					publicIpDelay = delayJson.getLong("public_ip_wifi_delay");
				} catch (Exception ignored) {}
				JSONObject periodJson = ((AppConfig) cachedConfig).settings.json;
				long publicIpPeriod = 60*60*1000L;
				try {
					publicIpPeriod = periodJson.getLong("public_ip_wifi_period");
				} catch (Exception ignored) {}
				schedulePublicIp(publicIpDelay, publicIpPeriod, Event.WIFI_CONNECTED, "public_ip_wifi");
			} else {
				scheduler.onRoutineRemoved("public_ip_wifi");
				PeriodicReceiver.InstanceHolder.instance.cancel("public_ip_wifi");
			}

			if (((AppConfig) cachedConfig).settings.getBoolean("public_ip_cell_enabled", false)) {
				JSONObject delayJson = ((AppConfig) cachedConfig).settings.json;
				long publicIpDelay = 60*1000L;
				try {
					publicIpDelay = delayJson.getLong("public_ip_cell_delay");
				} catch (Exception ignored) {}
				JSONObject periodJson = ((AppConfig) cachedConfig).settings.json;
				long publicIpPeriod = 60*60*1000L;
				try {
					publicIpPeriod = periodJson.getLong("public_ip_cell_period");
				} catch (Exception ignored) {}
				// The cell variant is triggered by Wi-Fi disconnecting and is named "public_ip"
				// with no suffix. Removal and cancellation must use that exact name.
				schedulePublicIp(publicIpDelay, publicIpPeriod, Event.WIFI_DISCONNECTED, "public_ip");
			} else {
				scheduler.onRoutineRemoved("public_ip");
				PeriodicReceiver.InstanceHolder.instance.cancel("public_ip");
			}
		} else {
			scheduler.onRoutineRemoved("public_ip");
			PeriodicReceiver.InstanceHolder.instance.cancel("public_ip");
			scheduler.onRoutineRemoved("public_ip_wifi");
			PeriodicReceiver.InstanceHolder.instance.cancel("public_ip_wifi");
		}

		// The delay is computed from the current time on each call, so the first daily run depends
		// on when scheduling happens.
		long delayToDailyStart = DateUtils.getDelayToDailyStart(System.currentTimeMillis());

		DailyTask taskDaily = new DailyTask();
		Routine.Builder builderDaily = new Routine.Builder();
		builderDaily.name = "daily";
		// The daily routine is loaded on every run of this method with no config flag, and its
		// period is 86,400,000 ms.
		Schedule scheduleDaily = new DelayedRoutine(DEVICE_BOOT, delayToDailyStart, 24 * 60 * 60 * 1000L);
		builderDaily.measurement = taskDaily;
		builderDaily.schedule = scheduleDaily;
		Routine routineDaily = builderDaily.build();
		scheduler.onRoutineLoaded(routineDaily);


		// Fired once, with a null payload, after every routine above has been loaded or removed.
		scheduler.onEventFired(REFRESH_BASE_ROUTINES, null);
	}

	/**
	 * Created once in the constructor and shared by the speed routines, so all of them use one
	 * task object.
	 */
	public SpeedTask speedTask;

	/**
	 * Called for state 0 from applyCollectionState, and from scheduleAllRoutines when this package
	 * is not the selected collector.
	 */
	public void stopCollection() {
		// Any exception silently skips the remaining steps. For example, a null AppContext.context
		// stops before the preference reset.
		try {
			//noinspection WrongConstant
			this.collectionState.setState(0);
			// onCleared, onStopped and onFinished are called on the shared scheduler in this
			// order.
			scheduler.onCleared();
			scheduler.onStopped();
			scheduler.onFinished();
			// The returned instance is unused; the call comes before the static database field is
			// read.
			AlarmStore.getInstance();
			// A null where clause deletes every row of the "alarms" table, so all stored alarms
			// are dropped, not only those of routines named in this file.
			AlarmStore.database.delete("alarms", null, null);
			SharedPreferences preferences = AppContext.context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			// Sets the stored config download time to zero in "oscontribution", the same
			// preferences file that holds the first-sending flag read in scheduleAllRoutines.
			ed.putLong("config_download_time", 0L);
			ed.apply();
		} catch (Exception ignored) {}
	}

	/**
	 * Holds the single instance, created when this holder class is first initialized. The field is
	 * public and non-final, so other code can replace it.
	 */
	public static final class InstanceHolder {
		public static ScheduleManager instance = new ScheduleManager();
	}
}
