/*
 * Robolectric tests of AccountDialog, mostly driven through MainActivity. Two accounts are saved
 * before each test, and the dialog is opened from the menu while Bob is the stored current user.
 * The tests check the listed rows and selection; that tapping a row or its remove icon changes the
 * stored current user, WebUtils.sessionHolder and the cookies; that adding an account clears the
 * cookies; and how the current account and forced mobile mode choose cookies.
 */
package com.evrevia.accounts;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevia.activity.MainActivity;
import com.evrevia.facebooklite.R;
import com.evrevia.model.UserAccount;
import com.evrevia.storage.SettingsStore;
import com.evrevia.util.WebUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogTest {

    /**
     * CookieManager is a process-wide singleton, so the tests set and read cookies on it directly.
     */
    private final CookieManager cookies = CookieManager.getInstance();
    private UserDatabase users;
    private MainActivity activity;

    @Before
    public void saveTwoAccounts() throws Exception {
        // Both fields are static and would otherwise carry values over from an earlier test.
        WebUtils.sessionHolder = null;
        WebUtils.forceMobileUserAgent = false;
        users = new UserDatabase(RuntimeEnvironment.getApplication());
        // Creates the store before the two saves below.
        users.prepareDatabase();
        // Ann has a no-script cookie and Bob has none; forcedMobileModeUsesTheNoScriptCookie
        // relies on that difference.
        users.saveUser(new UserAccount("1", "Ann", "c_user=1;xs=a;", null, null, "c_user=1;m=a"));
        users.saveUser(new UserAccount("2", "Bob", "c_user=2;xs=b;", null, null, null));
    }

    /** Starts the app signed in as Bob and opens the dialog from the menu. */
    private List<View> openDialogAsBob() {
        // Must be stored before the activity starts, because MainActivity.onCreate reads the
        // current account into sessionHolder.
        new SettingsStore(RuntimeEnvironment.getApplication()).setCurrentUser("2");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_accounts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.rcvAccount);
        // The RecyclerView creates no rows until measured and laid out; a fixed 480-pixel width
        // with an unspecified height leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 480, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void listsSavedAccountsWithTheActiveOneSelected() {
        List<View> rows = openDialogAsBob();

        assertEquals(2, rows.size());
        assertEquals("Ann", ((TextView) rows.get(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("Bob", ((TextView) rows.get(1).findViewById(R.id.txtName)).getText().toString());
        // The selected state of itemuser marks the active account, here Bob in the second row.
        assertFalse(rows.get(0).findViewById(R.id.itemuser).isSelected());
        assertTrue(rows.get(1).findViewById(R.id.itemuser).isSelected());
        // A row must show an avatar drawable even though neither account has a cover saved.
        assertTrue(((ImageView) rows.get(0).findViewById(R.id.imgAvatar)).getDrawable() != null);
    }

    @Test
    public void tappingARowSwitchesToItsAccount() {
        List<View> rows = openDialogAsBob();
        // Bob's session cookie is set so the test can see it replaced by Ann's.
        cookies.setCookie("https://facebook.com", "c_user=2");

        rows.get(0).findViewById(R.id.userInfo).performClick();

        assertEquals("1", new SettingsStore(activity).getCurrentUser());
        assertEquals("1", WebUtils.sessionHolder.getId());
        // Ann's saved string c_user=1;xs=a; must be applied as two cookies, which CookieManager
        // reads back joined as c_user=1; xs=a.
        assertEquals("c_user=1; xs=a", cookies.getCookie("https://facebook.com"));
        assertEquals("https://m.facebook.com", loadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void removingTheActiveAccountResetsTheCurrentUser() {
        List<View> rows = openDialogAsBob();

        // Removing Ann, who isn't active, must leave Bob as both current user and session holder.
        rows.get(0).findViewById(R.id.imageRemove).performClick();
        assertEquals("2", new SettingsStore(activity).getCurrentUser());
        assertEquals("2", WebUtils.sessionHolder.getId());

        cookies.setCookie("https://facebook.com", "c_user=2");
        // Removing the active account empties the store, resets the current user to its
        // current_user default, clears sessionHolder and removes the cookies.
        rows.get(1).findViewById(R.id.imageRemove).performClick();
        assertEquals(0, users.getAllUsers().size());
        assertEquals("current_user", new SettingsStore(activity).getCurrentUser());
        assertNull(WebUtils.sessionHolder);
        assertNull(cookies.getCookie("https://facebook.com"));
    }

    @Test
    public void addAccountStartsANewLogin() {
        openDialogAsBob();
        cookies.setCookie("https://facebook.com", "c_user=2");

        // The add button takes onAccountSelected's null path: cookies cleared, the site loaded,
        // and the dialog closed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFBAcount).performClick();

        assertNull(cookies.getCookie("https://facebook.com"));
        assertEquals("https://m.facebook.com", loadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void currentAccountComesFromTheCookieElseTheStoredUser() {
        // Built directly with a no-op listener, so no activity is needed.
        AccountDialog dialog = new AccountDialog(RuntimeEnvironment.getApplication(), account -> { });
        new SettingsStore(RuntimeEnvironment.getApplication()).setCurrentUser("2");
        // With no c_user cookie, the current account falls back to the stored current user, Bob.
        assertEquals("2", dialog.getCurrentAccount().getId());

        // A c_user cookie for the site takes priority over the stored current user.
        cookies.setCookie("https://m.facebook.com", "c_user=1");
        cookies.setCookie("https://m.facebook.com", "xs=a");
        assertEquals("1", dialog.getCurrentAccount().getId());

        // Clears every cookie first; c_user alone, without xs, still selects Ann.
        cookies.removeAllCookies(null);
        cookies.setCookie("https://m.facebook.com", "c_user=1");
        assertEquals("1", dialog.getCurrentAccount().getId());
    }

    @Test
    public void forcedMobileModeUsesTheNoScriptCookie() {
        AccountDialog dialog = new AccountDialog(RuntimeEnvironment.getApplication(), account -> { });
        // Static flag, reset in saveTwoAccounts so it doesn't leak into other tests.
        WebUtils.forceMobileUserAgent = true;

        dialog.applyAccountCookies(users.getUser("1"));
        // Ann's no-script cookie c_user=1;m=a is applied instead of her main cookie.
        assertEquals("c_user=1; m=a", cookies.getCookie("https://facebook.com"));

        dialog.applyAccountCookies(users.getUser("2"));
        // Bob has no no-script cookie, so applying him clears Ann's cookies and sets none.
        assertNull(cookies.getCookie("https://facebook.com"));
    }
}
