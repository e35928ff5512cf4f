/*
 * Schedules and runs the periodic background refresh through GcmNetworkManager. scheduleRefresh
 * registers one persisted periodic task under a fixed tag when notifications are enabled.
 * onRunTask starts a NotificationFetchTask when that tag comes back.
 */
package com.evrevia.service;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.evrevia.storage.SettingsStore;

public class AutoRefreshService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        // The tag must match the one set in scheduleRefresh exactly; any other tag does no work.
        if (taskParams.getTag().equals("repeat|[7200,1800]")) {
            new NotificationFetchTask().execute();
        }
        // Returned before the asynchronous fetch finishes, so the fetch's outcome never reaches
        // the scheduler.
        return 0;
    }
    public static void scheduleRefresh(Context context) {
        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        SettingsStore settings = new SettingsStore(context);
        int interval = settings.getIntervalSeconds();
        // Only schedules; with notifications disabled nothing is registered here and nothing is
        // cancelled. setUpdateCurrent makes a repeat call replace the task under the same tag.
        if (settings.isNotificationsEnabled()) {
            PeriodicTask periodicTask = new PeriodicTask.Builder()
                    .setService(AutoRefreshService.class)
                    .setTag("repeat|[7200,1800]")
                    .setPeriod(interval)
                    .setPersisted(true)
                    .setRequiredNetwork(0)
                    .setUpdateCurrent(true)
                    .setRequiresCharging(false)
                    .build();
            networkManager.schedule(periodicTask);
        }
    }
}
