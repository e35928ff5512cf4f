/*
 * IntentService form of the same scrape-and-notify flow. Each handled intent, on the service's
 * worker thread, checks the same gates, picks a cookie the same way and runs the notification and
 * message fetches in separate try blocks. Each fetch calls showNotification directly instead of
 * returning an item. showNotification skips an item whose id matches the last stored one for its
 * kind, downloads the icon only after that check, and posts only while MainActivity is not
 * resumed.
 */
package com.evrevia.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.evrevia.accounts.CookieHelper;
import com.evrevia.accounts.UserDatabase;
import com.evrevia.activity.MainActivity;
import com.evrevia.model.UserAccount;
import com.evrevia.storage.SettingsStore;
import com.evrevia.util.WebUtils;
import com.evrevia.facebooklite.R;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NotificationService extends IntentService {

    /**
     * Shared id for message notifications, so each new message replaces the previous one.
     */
    public static int defaultId = 100;

    private SettingsStore settings;
    private UserDatabase accounts;
    private CookieHelper cookies;

    public NotificationService() {
        super("NotiService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate rather than the constructor because the service's base context is
        // attached only by then.
        this.settings = new SettingsStore(getBaseContext());
        this.accounts = new UserDatabase(getBaseContext());
        this.cookies = new CookieHelper(getBaseContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All four conditions must hold; a null intent does no work.
        if (settings.isNotificationsEnabled() &&
                !MainActivity.resumed && WebUtils.isNetworkConnected(this) &&
                intent != null) {
            String cookie = cookies.getCookie();
            // Falls back to the cookie stored for the current user's account; with neither,
            // nothing is fetched.
            if (cookie == null) {
                UserAccount userAccount = accounts.getUser(settings.getCurrentUser());
                if (userAccount != null) cookie = userAccount.getCookie();
            }
            if (cookie != null) {
                try {
                    fetchNotifications(cookie);
                } catch (Exception e) {
                    Log.e("logtag", "lay noti loi");
                    e.printStackTrace();
                }

                // Runs even when the notification fetch above threw.
                try {
                    fetchMessages(cookie);
                } catch (Exception e) {
                    Log.e("logtag", "lay tin nhan loi");
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Same extraction as the notification scrape's message step: drop 9 leading characters,
     * capture between "html":" and },{, trim to the last tag and unescape. It posts only when the
     * first entry has the aclb class, otherwise it logs.
     */
    public void fetchMessages(String cookie) throws IOException {
        String urlApi = settings.getSiteUrl() + "/mobile/messages/jewel/content/?spinner_id=u_0_b";
        String userAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
        Connection connection = Jsoup.connect(urlApi).userAgent(userAgent);
        Document document = connection.header("Cookie", cookie).get();

        String s = document.getElementsByTag("body").first().text();
        s = s.substring(9);
        String regex = Pattern.quote("\"html\":\"") + "(.*?)" + Pattern.quote("},{");
        s = WebUtils.extractGroup(s, regex);
        // If no >" exists, lastIndexOf gives -1 and substring throws; onHandleIntent catches it.
        s = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(s.substring(0, s.lastIndexOf(">\"")) + ">");

        Document messages = Jsoup.parse(s);

        Element li = messages.select("ol._7k7.inner > li.item").first();
        if (li.classNames().contains("aclb")) {
            Element link = li.select("a.touchable.primary[href]").first();
            String url = link.attr("href");
            String pattern = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");
            // The icon URL is the first url("...") match in the whole fragment, not only within
            // this item.
            String iconUrl = WebUtils.extractGroup(s, pattern);
            Element title = link.select("div.content > div.lr > div.title").first();
            Element preview = link.select("div.content > div.oneLine.preview").first();

            // Preview text is passed as the id, so the same preview arriving twice is shown once.
            showNotification(title.text(),preview.text(),settings.getSiteUrl() + url, preview.text(),iconUrl,defaultId,true);
        } else {
            Log.e("logtag","khong co");
        }
    }

    /**
     * Takes the first entry under div.aclb; a missing element throws a NullPointerException,
     * caught in onHandleIntent.
     */
    public void fetchNotifications(String cookie) throws Exception {
        Document document = Jsoup.connect(settings.getSiteUrl() + "/notifications")
                .userAgent("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36")
                .header("Cookie", cookie).get();

        Element notification = document.select("div.aclb > div.touchable-notification").first();
        Element link = notification.select("a[href]").first();
        // The notif_id from the link's data-store JSON is the id used to skip repeats.
        String id = new JSONObject(link.attr("data-store")).getString("notif_id");
        String url = settings.getSiteUrl() + link.attr("href");
        String iconUrl = notification.select("div.ib > i").first().attr("style");
        String pattern = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");
        iconUrl = WebUtils.extractGroup(iconUrl, pattern);

        String title = getString(R.string.app_name);
        String message = Html.fromHtml(notification.select("div.ib > div.c").html()).toString();
        // The URL's hash is the notification id, so distinct links stack as separate notifications
        // while the same link replaces its earlier one.
        showNotification(title,message,url,id,iconUrl, url.hashCode(),false);
    }


    /**
     * Records the id before posting, so an item suppressed because MainActivity is resumed still
     * counts as seen.
     */
    public void showNotification(String title, String message, String url, String id,String iconUrl,int notificationId,boolean isMessage) {
        if (isMessage) {
            if (!settings.getLastMessage().equals(id)) {
                settings.setLastMessage(id);
            } else {
                return;
            }
        } else {
            if (!settings.getLastNotification().equals(id)) {
                settings.setLastNotification(id);
            } else {
                return;
            }
        }
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Downloaded only after the duplicate check, so a repeat costs no network request.
        Bitmap icon = iconUrl != null ? WebUtils.downloadBitmap(iconUrl) : null;

        Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);
        newIntent.setAction("INTENT_NOTIFIRE");
        newIntent.setData(Uri.parse(url));

        Notification.Builder builder =
                new Notification.Builder(getApplicationContext())
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);

        if (isMessage) {
            builder.setSmallIcon(R.drawable.messenger);

            if (settings.isMessageSound()) {
                builder.setSound(Uri.parse(settings.getMessageRingtone()));
            }
            // A single zero delay with no on-times gives no vibration.
            if (!settings.isMessageVibrate()) {
                long[] vibrate = { 0 };
                builder.setVibrate(vibrate);
            }
        } else {
            builder.setSmallIcon(R.drawable.notifications);

            if (settings.isSound()) {
                builder.setSound(Uri.parse(settings.getRingtone()));
            }
            if (!settings.isVibrate()) {
                long[] vibrate = { 0 };
                builder.setVibrate(vibrate);
            }
        }

        // Category and lock-screen visibility exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SOCIAL);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(newIntent);
        // The data URL keeps each link's PendingIntent apart; a repeat of the same URL updates it.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        // Checked again because the app may have come forward while the fetch ran.
        if (!MainActivity.resumed)
            notificationManager.notify(notificationId, builder.build());
    }

}
