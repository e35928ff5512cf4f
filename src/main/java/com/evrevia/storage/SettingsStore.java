/*
 * Reads and writes the app's settings, plus the ids of the last posted notification and message,
 * as key-value pairs. Each getter supplies the default used while its key has never been stored.
 * Setters write with apply(), so later reads see the new value at once while the disk write
 * happens in the background.
 */
package com.evrevia.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The app's settings on the default SharedPreferences, which the settings screen writes under the
 * same keys.
 */
public class SettingsStore {

    /**
     * The system's default notification sound, the fallback for both ringtone keys.
     */
    private static final String DEFAULT_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The site's address, without a trailing '/'. */
    public String getSiteUrl() {
        return preferences.getString("site_url", "https://m.facebook.com");
    }

    /** "current_user" marks that no account is selected. */
    public String getCurrentUser() {
        return preferences.getString("current_user", "current_user");
    }

    public void setCurrentUser(String id) {
        preferences.edit().putString("current_user", id).apply();
    }

    public String getLastNotification() {
        return preferences.getString("last_notification", "");
    }

    public void setLastNotification(String id) {
        preferences.edit().putString("last_notification", id).apply();
    }

    public String getLastMessage() {
        return preferences.getString("last_message", "");
    }

    public void setLastMessage(String id) {
        preferences.edit().putString("last_message", id).apply();
    }

    public boolean isNotificationsEnabled() {
        // Notifications default to on, as do both sounds and both vibrations below.
        return preferences.getBoolean("notifications_enabled", true);
    }

    /** Stored as text, as the list preference stores it. */
    public int getIntervalSeconds() {
        // Integer.parseInt throws NumberFormatException if the stored text isn't a whole number;
        // the default gives 1800 seconds, which is 30 minutes.
        return Integer.parseInt(preferences.getString("interval", "1800"));
    }

    public boolean isSound() {
        return preferences.getBoolean("sound", true);
    }

    public String getRingtone() {
        // A ringtone is kept as the text form of its URI.
        return preferences.getString("ringtone", DEFAULT_RINGTONE);
    }

    public boolean isVibrate() {
        return preferences.getBoolean("vibrate", true);
    }

    public boolean isMessageSound() {
        return preferences.getBoolean("message_sound", true);
    }

    public String getMessageRingtone() {
        return preferences.getString("message_ringtone", DEFAULT_RINGTONE);
    }

    public boolean isMessageVibrate() {
        return preferences.getBoolean("message_vibrate", true);
    }
}
