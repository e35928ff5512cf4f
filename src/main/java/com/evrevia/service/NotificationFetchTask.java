/*
 * Background fetch that scrapes the newest notification and the newest message from the configured
 * site's mobile pages and posts them as system notifications. doInBackground picks a cookie, runs
 * the two fetches independently and returns the items. onPostExecute passes each item to
 * showNotification on the main thread. That method drops an item whose id equals the last one
 * stored for its kind, records the new id and posts only while MainActivity is not resumed.
 */
package com.evrevia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.evrevia.accounts.CookieHelper;
import com.evrevia.accounts.UserDatabase;
import com.evrevia.activity.LiteApplication;
import com.evrevia.activity.MainActivity;
import com.evrevia.model.NotificationItem;
import com.evrevia.model.UserAccount;
import com.evrevia.storage.SettingsStore;
import com.evrevia.util.WebUtils;
import com.evrevia.facebooklite.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NotificationFetchTask extends AsyncTask<Void, Void, ArrayList<NotificationItem>> {

    /**
     * Shared notification id for messages, so a new message notification replaces the previous one
     * instead of stacking.
     */
    public static int defaultId = 100;

    /**
     * Built from the application context when the task object is created, not when it runs.
     */
    private SettingsStore settings = new SettingsStore(LiteApplication.appContext);
    private UserDatabase accounts = new UserDatabase(LiteApplication.appContext);
    private CookieHelper cookies;

    /**
     * If CookieHelper cannot be created the task still constructs, and doInBackground then returns
     * without fetching.
     */
    public NotificationFetchTask() {
        try {
            this.cookies = new CookieHelper(LiteApplication.appContext);
        } catch(Exception e) {
            // cookies stays null and fetching is skipped
        }
    }

    @Override
    protected ArrayList<NotificationItem> doInBackground(Void... voids) {
        // Returns null rather than an empty list when skipped; onPostExecute treats both as
        // nothing to show.
        if (!settings.isNotificationsEnabled() ||
                MainActivity.resumed || !WebUtils.isNetworkConnected(LiteApplication.appContext) ||
                cookies == null)
            return null; // no work

        ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
        String cookie = cookies.getCookie();
        // Falls back to the cookie stored for the current user's account; with neither, an empty
        // list is returned.
        if (cookie == null) {
            UserAccount userAccount = accounts.getUser(settings.getCurrentUser());
            if (userAccount != null) cookie = userAccount.getCookie();
        }

        if (cookie != null) {
            try {
                NotificationItem item = fetchNotification(cookie);
                if (item != null) items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Separate try blocks: a failed notification fetch still lets the message fetch run,
            // and each may add zero or one item.
            try {
                NotificationItem item = fetchMessage(cookie);
                if (item != null) items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<NotificationItem> items) {
        super.onPostExecute(items);
        if (items != null) {
            for(NotificationItem item : items) {
                showNotification(item);
            }
        }

    }


    /**
     * Fetches the message list fragment and cuts the embedded HTML out of the body text. It
     * returns an item only when the first list entry carries the aclb class, otherwise null.
     * Missing elements or markers throw, and doInBackground catches that.
     */
    public NotificationItem fetchMessage(String cookie) throws IOException {
        String urlApi = settings.getSiteUrl() + "/mobile/messages/jewel/content/?spinner_id=u_0_b";
        String userAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
        Connection connection = Jsoup.connect(urlApi).userAgent(userAgent);
        Document document = connection.header("Cookie", cookie).get();

        String s = document.getElementsByTag("body").first().text();
        // Drops the first 9 characters of the body text before matching; a shorter body makes
        // substring throw.
        s = s.substring(9);
        // Lazily captures everything after the first "html":" up to the first },{ sequence.
        String regex = Pattern.quote("\"html\":\"") + "(.*?)" + Pattern.quote("},{");
        s = WebUtils.extractGroup(s, regex);
        // Cuts at the last >" and appends >, so <b>x</b>","y becomes <b>x</b>. unescapeJava then
        // turns escapes such as \" back into plain characters. With no >" present, lastIndexOf
        // gives -1 and substring throws.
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

            Bitmap icon = WebUtils.downloadBitmap(iconUrl);

            // The preview text doubles as the item id, so showNotification suppresses a message
            // whose preview equals the last stored one.
            return new NotificationItem(title.text(),preview.text(),settings.getSiteUrl() + url, preview.text(),icon,defaultId,true);
        }

        return null;
    }

    /**
     * Reads the first entry under div.aclb; if there is none, first() yields null and the next
     * select throws a NullPointerException, which doInBackground catches.
     */
    public NotificationItem fetchNotification(String cookie) throws Exception {
        Document document = Jsoup.connect(settings.getSiteUrl() + "/notifications")
                .userAgent("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36")
                .header("Cookie", cookie).get();

        Element notification = document.select("div.aclb > div.touchable-notification").first();
        Element link = notification.select("a[href]").first();
        // The notif_id from the link's data-store JSON becomes the id used to skip repeats.
        String id = new JSONObject(link.attr("data-store")).getString("notif_id");
        String url = settings.getSiteUrl() + link.attr("href");
        // The icon comes from the i element's inline style, reduced to the URL inside url("...").
        String iconUrl = notification.select("div.ib > i").first().attr("style");
        String pattern = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");
        iconUrl = WebUtils.extractGroup(iconUrl, pattern);

        Bitmap icon = WebUtils.downloadBitmap(iconUrl);

        String title = LiteApplication.appContext.getString(R.string.app_name);
        String message = Html.fromHtml(notification.select("div.ib > div.c").html()).toString();
        // The notification id is the URL's hash, so a different link gets its own notification
        // while the same link replaces its earlier one.
        return new NotificationItem(title,message,url,id,icon, url.hashCode(),false);
    }


    public void showNotification(NotificationItem item) {

        // The new id is stored before posting, so an item suppressed because MainActivity is
        // resumed is still recorded and will not show later.
        if (item.isMessage) {
            if (!settings.getLastMessage().equals(item.id)) {
                settings.setLastMessage(item.id);
            } else {
                return;
            }
        } else {
            if (!settings.getLastNotification().equals(item.id)) {
                settings.setLastNotification(item.id);
            } else {
                return;
            }
        }

        NotificationManager notificationManager = (NotificationManager)
                LiteApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent newIntent = new Intent(LiteApplication.appContext, MainActivity.class);
        newIntent.setAction("INTENT_NOTIFIRE");
        newIntent.setData(Uri.parse(item.url));

        Notification.Builder builder =
                new Notification.Builder(LiteApplication.appContext)
                        .setLargeIcon(item.icon)
                        .setContentTitle(item.title)
                        .setContentText(item.message)
                        .setAutoCancel(true);

        if (item.isMessage) {
            builder.setSmallIcon(R.drawable.messenger);

            if (settings.isMessageSound()) {
                builder.setSound(Uri.parse(settings.getMessageRingtone()));
            }
            // A pattern holding a single zero delay and no on-times gives no vibration.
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

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LiteApplication.appContext);
        stackBuilder.addNextIntent(newIntent);
        // The data URL keeps each link's PendingIntent apart; a repeat of the same URL updates it.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        // Checked again because the app may have come forward between the fetch and this call.
        if (!MainActivity.resumed)
            notificationManager.notify(item.notificationId, builder.build());

        // Frees the icon's pixels after posting; the guard skips a null or already recycled
        // bitmap.
        if (item.icon != null && !item.icon.isRecycled()) {
            item.icon.recycle();
        }
    }
}
