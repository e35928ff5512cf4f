/*
 * Robolectric tests of MainActivity's startup and lifecycle: which URL the WebView loads for a
 * launcher or a notification intent, which services start on creation and on pause, and that a
 * finished page load saves the signed-in account once. The shadow WebView records the last loaded
 * URL and the shadow application queues started services, so the assertions read those.
 */
package com.evrevia.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.evrevia.accounts.UserDatabase;
import com.evrevia.facebooklite.R;
import com.evrevia.service.AutoRefreshService;
import com.evrevia.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String nextStartedService() {
        // Pops the next started service from the application's queue, so successive calls return
        // services in start order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void launcherOpensTheSiteAndSchedulesTheCheck() {
        Intent launcher = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // LiteApplication.onCreate runs before the activity, so appContext holds the application.
        assertEquals(RuntimeEnvironment.getApplication(), LiteApplication.appContext);
        assertEquals("https://m.facebook.com", loadedUrl(activity));
        // The scheduleRefresh call in onCreate is expected to start AutoRefreshService.
        assertEquals(AutoRefreshService.class.getName(), nextStartedService());
    }

    @Test
    public void notificationIntentOpensItsUrl() {
        Intent intent = new Intent("INTENT_NOTIFIRE", Uri.parse("https://m.facebook.com/notifications/1"),
                RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("https://m.facebook.com/notifications/1", loadedUrl(controller.get()));

        // newIntent drives onNewIntent, so a second notification tap on the running activity loads
        // its new URL.
        controller.newIntent(new Intent(intent).setData(Uri.parse("https://m.facebook.com/messages/read/?tid=2")));
        assertEquals("https://m.facebook.com/messages/read/?tid=2", loadedUrl(controller.get()));
    }

    @Test
    public void leavingTheAppRunsOneCheck() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.resumed);
        // Discards the service started from onCreate, so the next read sees the one started on
        // pause.
        nextStartedService();

        controller.pause();
        assertFalse(MainActivity.resumed);
        // onPause starts NotificationService for one immediate check.
        assertEquals(NotificationService.class.getName(), nextStartedService());
    }

    @Test
    public void finishedLoginSavesTheAccountOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sets the c_user cookie a login would leave; saveSignedInAccount reads the id 42 from it.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=42");
        WebView webView = (WebView) activity.findViewById(R.id.webView);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.facebook.com/home.php");
        // The second call finds account 42 already saved and adds nothing.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.facebook.com/home.php");

        UserDatabase users = new UserDatabase(activity);
        assertEquals(1, users.getAllUsers().size());
        // The account's name is the page title that onPageFinished passes on.
        assertEquals(webView.getTitle(), users.getUser("42").getName());
        assertEquals("c_user=42", users.getUser("42").getCookie());
    }
}
