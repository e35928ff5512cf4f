/*
 * Shows the preference screen that the settings XML resource describes; PreferenceActivity
 * inflates it from onCreate.
 */
package com.evrevia.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evrevia.facebooklite.R;

public class SettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
