package com.evrevia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrevia.accounts.AccountDialog;
import com.evrevia.facebooklite.R;
import com.evrevia.model.UserAccount;
import com.evrevia.service.AutoRefreshService;
import com.evrevia.service.NotificationService;
import com.evrevia.storage.SettingsStore;
import com.evrevia.util.WebUtils;

/**
 * Shows the site in a WebView, opens the links of posted notifications and switches accounts.
 */
public class MainActivity extends Activity implements AccountDialog.AccountListener {

    /** True while the app is in the foreground; the background check posts nothing then. */
    public static boolean resumed;

    private WebView webView;
    private AccountDialog accountDialog;
    private SettingsStore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = new SettingsStore(this);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Runs after every page load, so a finished login is noticed on whichever page it lands.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                saveSignedInAccount(view.getTitle());
            }
        });

        accountDialog = new AccountDialog(this, this);
        // Set before the first page loads, so the session holder matches the account the WebView
        // opens with.
        WebUtils.sessionHolder = accountDialog.getCurrentAccount();
        // Runs on every launch, not only the first one.
        AutoRefreshService.scheduleRefresh(this);
        loadIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadIntent(intent);
    }

    /** A posted notification's intent opens its link; any other opens the site. */
    private void loadIntent(Intent intent) {
        // The action must match the one a posted notification's intent carries. Without data, even
        // that action falls back to the site.
        if ("INTENT_NOTIFIRE".equals(intent.getAction()) && intent.getData() != null) {
            webView.loadUrl(intent.getDataString());
        } else {
            webView.loadUrl(settings.getSiteUrl());
        }
    }

    /** Saves the account that the c_user cookie names once a login has set it. */
    private void saveSignedInAccount(String title) {
        String cookie = accountDialog.getUserCookie();
        // There is no cookie before any login. A cookie without c_user gives a null id. Either way
        // nothing is saved.
        String id = cookie == null ? null : WebUtils.extractGroup(cookie, "c_user=([^;]+)");
        // Only an unknown id is saved, so later page loads of the same session add no duplicate.
        if (id != null && accountDialog.getAccount(id) == null) {
            // The page title at that moment becomes the name. Username, cover and no-script cookie
            // are unknown here and stay null.
            accountDialog.saveAccount(new UserAccount(id, title, cookie, null, null, null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // One check now shows what came in while the app was open.
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_accounts:
                accountDialog.show();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Null starts a new login; an account signs in with its saved cookies. */
    @Override
    public void onAccountSelected(UserAccount account) {
        if (account == null) {
            // With no cookies, the site shows its login page for the new account.
            accountDialog.clearCookies();
        } else {
            accountDialog.applyAccountCookies(account);
        }
        // Reloading is what makes the site pick up the changed cookies.
        webView.loadUrl(settings.getSiteUrl());
    }
}
