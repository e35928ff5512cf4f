/*
 * Stand-in for Google Play Services' task scheduler, which no registry here serves: schedule()
 * starts the task's service at once with the task's tag, as the scheduler does when a task is due.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    /**
     * Runs once; Play Services repeats the task each period.
     */
    public void schedule(PeriodicTask task) {
        Intent intent = new Intent(GcmTaskService.ACTION_TASK_READY).setClass(context, task.service);
        context.startService(intent.putExtra(GcmTaskService.EXTRA_TAG, task.tag));
    }
}
