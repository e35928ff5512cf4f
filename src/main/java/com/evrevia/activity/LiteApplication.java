package com.evrevia.activity;

import android.app.Application;
import android.content.Context;

public class LiteApplication extends Application {

    /** The application context, for the background check that has no context of its own. */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity, service or receiver of the app is created.
        appContext = getApplicationContext();
    }
}
