/*
 * Wraps the WebView CookieManager for the mobile site: reads its cookie string, writes a
 * ';'-separated string back one pair at a time, and wipes every cookie with the API suited to the
 * running Android version.
 */
package com.evrevia.accounts;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {

    private Context context;
    private CookieManager cookieManager;

    public CookieHelper(Context context){
        this.context = context;

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
    }

    /**
     * Before API 21 a CookieSyncManager must exist before cookies are read.
     */
    public String getCookie(){
        if(Build.VERSION.SDK_INT<21){
            CookieSyncManager.createInstance(context);
        }
        return cookieManager.getCookie("https://m.facebook.com");
    }
    public void setCookies(String cookies){
        // Each ';'-separated piece, such as " b=2" from "a=1; b=2", is set on the domain-wide
        // scope; empty pieces, as after a trailing ';', are skipped.
        String[] all=cookies.split(";");
        for (int i = 0; i <all.length; i++) {
            String cook=all[i];
            if(!cook.isEmpty())
                cookieManager.setCookie(".facebook.com",cook);
        }
    }
    public void clearCookies() {
        // API 22 and up remove asynchronously and then flush to storage; older versions remove
        // inside a sync manager session and then sync.
        if(Build.VERSION.SDK_INT >= 22){
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

}
