/*
 * Robolectric tests of the settings screen, opened as the user would through MainActivity's
 * settings menu item. They check that a category title shows in the accent colour with the
 * typeface TypefaceCache gives, that a category with no title hides its title view, and that the
 * message_vibrate switch starts on and turns the stored setting off when its row is clicked.
 */
package com.evrevia.preferences;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evrevia.activity.MainActivity;
import com.evrevia.activity.SettingsActivity;
import com.evrevia.facebooklite.R;
import com.evrevia.storage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsScreenTest {

    private SettingsActivity settings;
    private PreferenceScreen screen;
    private ListView list;

    @Before
    public void openFromTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem only records the started intent; the settings activity is then built from
        // that same intent.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Runs posted work so the preference list is bound before its views are read.
        shadowOf(getMainLooper()).idle();
        screen = settings.getPreferenceScreen();
        list = settings.getListView();
    }

    @Test
    public void categoryTitlesUseTheAccentColourAndSharedFont() {
        // Index 1 is the second top-level preference, expected to be the Messages category.
        TextView title = (TextView) screen.getPreference(1).getView(null, list).findViewById(R.id.title);

        assertEquals("Messages", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(settings.getResources().getColor(R.color.colorAccent), title.getCurrentTextColor());
        assertNotNull(title.getTypeface());
        // The same typeface instance, so category titles share one cached font.
        assertSame(TypefaceCache.getDefaultTypeface(settings), title.getTypeface());

        // A category created in code has no title, so its title view must be gone.
        View untitled = new PreferenceCategory(settings).getView(null, list);
        assertEquals(View.GONE, untitled.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void tappingASwitchChangesTheSetting() {
        Preference vibrate = screen.findPreference("message_vibrate");
        assertEquals(R.layout.pref_widget_switch, vibrate.getWidgetLayoutResource());
        // Starts checked because message_vibrate defaults to true in SettingsStore.
        assertTrue(((Switch) vibrate.getView(null, list).findViewById(android.R.id.checkbox)).isChecked());

        // performItemClick needs the row's adapter position, found by scanning the root adapter
        // for the preference.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == vibrate) list.performItemClick(null, i, i);
        }

        // The stored value is read back through SettingsStore, which uses the same default
        // SharedPreferences.
        assertFalse(new SettingsStore(settings).isMessageVibrate());
        assertFalse(((Switch) vibrate.getView(null, list).findViewById(android.R.id.checkbox)).isChecked());
    }
}
