package app.routine;

import android.content.Context;

import app.config.AppBootstrap;
import sdk.collector.core.config.ConfigLoader;
import sdk.collector.core.config.ConfigSource;
import sdk.collector.core.config.ConfigUpdater;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.collector.core.measurement.state.CollectionState;
import app.telephony.util.PrefsProvider;

@SuppressWarnings("JavadocReference")
/**
 * Refreshes the configuration and, when collection is to be enabled, re-applies the
 * current collection state before running the scheduled work.
 * */
public abstract class ScheduleTask implements Runnable {

    /**
     * Application/Service context
     */
    public Context context;

    public ScheduleTask(Context context) {
        this.context = context;
    }


    /**
     * Refreshes the configuration. If the result enables collection, the current collection
     * state is applied again, which re-schedules the routines.
     *
     * runScheduled() is executed afterwards in every case.
     * */
    @Override
    public void run() {
        UrlProvider urls = UrlProvider.create(PrefsProvider.InstanceHolder.instance);
        ConfigSource source = new ConfigSource();
        ConfigLoader loader = new ConfigLoader(context, urls, source, CollectionState.getInstance());
        final int ACTION_ENABLE = 1;
        // Only an update status of 1 re-applies the state; any other status skips straight to
        // runScheduled().
        boolean shouldEnable = ConfigUpdater.InstanceHolder.instance.update(context, loader, AppBootstrap.getInstance(), PrefsProvider.InstanceHolder.instance).status == ACTION_ENABLE;
        if (shouldEnable) {
            // The state is re-read after the update, so a state changed by the update is what gets
            // applied.
            int state = CollectionState.getInstance().getState();
            ScheduleManager.InstanceHolder.instance.applyCollectionState(state);
        }
        // Runs whether or not the configuration update enabled collection.
        runScheduled();
    }

    /**
     * Task execution after proceeding configuration.
     */
    public abstract void runScheduled();
}
