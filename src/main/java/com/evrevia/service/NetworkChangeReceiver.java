/*
 * On each broadcast, reschedules the periodic refresh only while a network is connected; the
 * task's update-current flag makes repeats replace the existing task.
 */
package com.evrevia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrevia.util.WebUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (WebUtils.isNetworkConnected(context)) {
            AutoRefreshService.scheduleRefresh(context);
        }
    }
}
