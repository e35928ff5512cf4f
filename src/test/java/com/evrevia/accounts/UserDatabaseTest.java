/*
 * Robolectric tests of UserDatabase. prepareDatabase creates user.db on its first call with no
 * accounts in it, and later calls keep what was saved. Accounts are stored, read and deleted by
 * id, and a second save with an id already stored is ignored.
 */
package com.evrevia.accounts;

import android.content.Context;

import com.evrevia.model.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserDatabase users = new UserDatabase(context);

    @Test
    public void shippedStoreIsCopiedOnFirstUseAndKeptAfterwards() throws Exception {
        // Each test gets a fresh application, so user.db doesn't exist yet.
        assertFalse(context.getDatabasePath("user.db").exists());
        users.prepareDatabase();
        assertTrue(context.getDatabasePath("user.db").exists());
        assertEquals(0, users.getAllUsers().size());

        users.saveUser(new UserAccount("7", "Ann", "c_user=7;", null, null, null));
        // A second prepareDatabase must not overwrite the saved account.
        users.prepareDatabase();
        assertEquals(1, users.getAllUsers().size());
    }

    @Test
    public void savesGetsAndDeletesAccountsByIdOnce() throws Exception {
        users.prepareDatabase();
        users.saveUser(new UserAccount("7", "Ann", "c_user=7;", "ann", "cover.jpg", "c_user=7;m=1"));
        // Ignored, not merged: Ann's name and her other fields stay as first saved.
        users.saveUser(new UserAccount("7", "Not saved", "c_user=7;", null, null, null));

        UserAccount ann = users.getUser("7");
        assertEquals(1, users.getAllUsers().size());
        assertEquals("Ann", ann.getName());
        assertEquals("c_user=7;", ann.getCookie());
        assertEquals("ann", ann.getUsername());
        assertEquals("cover.jpg", ann.getCover());
        assertEquals("c_user=7;m=1", ann.getCookieNoScript());
        // getUser returns null for an unknown id, including the current_user value that marks no
        // selection.
        assertNull(users.getUser("current_user"));

        users.deleteUser("7");
        assertNull(users.getUser("7"));
    }
}
