/*
 * Robolectric tests of the background check that turns new items on the site's notifications and
 * messages pages into posted notifications. Before each test a local HTTP server starts on a free
 * port and serves a temporary folder, the site_url setting points at it, and the c_user cookie
 * names user 7. Checks run through AutoRefreshService's scheduled task, NotificationService or
 * NotificationFetchTask, with AsyncTask work run on the calling thread, and the results are read
 * from the shadow NotificationManager.
 */
package com.evrevia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.evrevia.activity.MainActivity;
import com.google.android.gms.gcm.TaskParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import fakesite.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The check against the site stand-in, started on a free port that the site setting names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCheckTest {

    /**
     * A fresh folder per test, so rows written in one test never reach another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private HttpServer site;
    private String siteUrl;

    @Before
    public void startSite() throws IOException {
        // Port 0 lets the system pick a free port, read back from the server's address.
        site = SiteServer.start(0, data.getRoot());
        siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", siteUrl).apply();
        data.newFolder("images");
        // Copies an app drawable to images/n.png so each row's icon can be fetched and decoded;
        // assertPosted requires a large icon.
        Files.copy(Paths.get("src/main/res/drawable/notifications.png"), data.getRoot().toPath().resolve("images/n.png"));
        // Folder 7 matches the user id in the c_user cookie set next.
        data.newFolder("7");
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=7");
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        // resumed is static and a check posts nothing while it is true, so it is cleared in case
        // an earlier test left it set.
        MainActivity.resumed = false;
        // Runs AsyncTask work on the calling thread, so results are ready once the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    private void add(String file, String line) throws IOException {
        // Opens the file in append mode, so each call adds one tab-separated row.
        try (FileWriter out = new FileWriter(new File(data.getRoot(), "7/" + file), true)) {
            out.write(line + "\n");
        }
    }

    /** Schedules the check, and runs the service that the scheduler starts. */
    private List<Notification> scheduledCheck() {
        // Clears earlier notifications so the returned list holds only what this check posted.
        manager.cancelAll();
        AutoRefreshService.scheduleRefresh(app);
        Intent started = shadowApp.getNextStartedService();
        // Delivers the intent the scheduler started, with start id 1.
        Robolectric.buildService(AutoRefreshService.class, started).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return notifications.getAllNotifications();
    }

    private void assertPosted(Notification posted, String title, String text, String url) {
        assertEquals(title, posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted.getLargeIcon());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("INTENT_NOTIFIRE", open.getAction());
        assertEquals(url, open.getDataString());
    }

    @Test
    public void scheduledCheckPostsEachNewItemOnce() throws IOException {
        // Rows are tab-separated; the posted text is expected without the row's HTML tags.
        add("notifications.tsv", "1\t<b>Ann</b> liked your post\t/notifications/1\tn.png\tfalse");
        add("notifications.tsv", "2\tBob commented\t/notifications/2\tn.png\tfalse");
        add("messages.tsv", "Cid\tOld news\t/messages/read/?tid=3\tn.png\ttrue");
        add("messages.tsv", "Dee\tHello there\t/messages/read/?tid=4\tn.png\tfalse");
        // Turns off notification sound and message vibration, to see each setting applied to its
        // own kind only.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound", false)
                .putBoolean("message_vibrate", false).apply();

        List<Notification> posted = scheduledCheck();
        // Two notifications, not four: only the latest item of each kind is posted, and Cid's row,
        // whose last column is true, isn't.
        assertEquals(2, posted.size());
        // Messages are posted under the fixed id 100.
        Notification message = notifications.getNotification(100);
        assertPosted(message, "Dee", "Hello there", siteUrl + "/messages/read/?tid=4");
        // Message sound stays on, so the default ringtone is used; with message vibration off the
        // vibrate pattern is a single zero.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, message.sound);
        assertArrayEquals(new long[]{0}, message.vibrate);
        // Notifications are posted under the hash code of their full URL, so each link has its own
        // id.
        Notification notification = notifications.getNotification((siteUrl + "/notifications/2").hashCode());
        assertPosted(notification, "Lite", "Bob commented", siteUrl + "/notifications/2");
        // With sound off, the notification carries no sound.
        assertNull(notification.sound);
        assertNull(notification.vibrate);

        // The stored last ids now match the newest items, so a repeat check posts nothing.
        assertEquals(0, scheduledCheck().size());

        add("notifications.tsv", "3\tEve tagged you\t/notifications/3\tn.png\tfalse");
        posted = scheduledCheck();
        // Only the newly added item 3 is posted.
        assertEquals(1, posted.size());
        assertEquals("Eve tagged you", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsPostedForAnotherTagWhenOffOrWhileTheAppIsOpen() throws IOException {
        add("notifications.tsv", "1\tAnn liked your post\t/notifications/1\tn.png\tfalse");

        // A task with any tag other than the scheduled one runs no check.
        new AutoRefreshService().onRunTask(new TaskParams("other"));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, notifications.size());

        MainActivity.resumed = true;
        // While the app is in the foreground the check posts nothing.
        assertEquals(0, scheduledCheck().size());
        MainActivity.resumed = false;

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_enabled", false).apply();
        AutoRefreshService.scheduleRefresh(app);
        // With notifications disabled, scheduling starts no service.
        assertNull(shadowApp.getNextStartedService());
        // Even when run directly, the fetch task posts nothing and records no last notification
        // id.
        new NotificationFetchTask().execute();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, notifications.size());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("last_notification", ""));
    }

    @Test
    public void aPageWithoutTheMarkupLetsTheOtherBeShown() throws IOException {
        // Only a message row is written, so the notifications page has no items, yet the message
        // must still be posted.
        add("messages.tsv", "Dee\tHello there\t/messages/read/?tid=4\tn.png\tfalse");

        List<Notification> posted = scheduledCheck();
        assertEquals(1, posted.size());
        assertEquals("Dee", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void intentServiceChecksTheSameWay() throws IOException {
        add("notifications.tsv", "1\tAnn liked your post\t/notifications/1\tn.png\tfalse");
        add("messages.tsv", "Dee\tHello there\t/messages/read/?tid=4\tn.png\tfalse");
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        // A null intent is ignored.
        service.onHandleIntent(null);
        assertEquals(0, notifications.size());

        service.onHandleIntent(new Intent(app, NotificationService.class));
        assertEquals(2, notifications.size());
        // The intent service posts items in the same form as the scheduled check.
        assertPosted(notifications.getNotification((siteUrl + "/notifications/1").hashCode()), "Lite",
                "Ann liked your post", siteUrl + "/notifications/1");

        // After cancelling, the stored last ids keep the same items from being posted again.
        manager.cancelAll();
        service.onHandleIntent(new Intent(app, NotificationService.class));
        assertEquals(0, notifications.size());
    }

    @Test
    public void networkComingBackReschedulesTheCheck() {
        // The connectivity broadcast is expected to reach a registered receiver that schedules the
        // check again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();

        assertEquals(AutoRefreshService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }
}
