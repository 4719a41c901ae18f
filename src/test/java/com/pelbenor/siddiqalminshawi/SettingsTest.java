/*
 * Checks through Robolectric that the settings menu item of Audioplayer_1608852955_16d4b42b0a
 * opens SettingsActivity. It also checks that clicking the first preference there turns the
 * adapt-columns setting off, both in ScreenUtils and in the default shared preferences. A second
 * test checks that the track list grid uses two spans on a wide landscape screen while the setting
 * is on, keeps two after being attached again, and uses one after the stored setting is false and
 * the screen starts again. Each test makes an AppHost first and calls settle() after every
 * activity start.
 */
package com.pelbenor.siddiqalminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void thePlayerOpensTheSettingsWhoseCheckboxToggles() {
        AppHost host = new AppHost();
        Audioplayer_1608852955_16d4b42b0a screen = Robolectric.setupActivity(Audioplayer_1608852955_16d4b42b0a.class);
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        // Robolectric only records the started intent, so the test builds SettingsActivity from it
        // by hand on the next lines.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        host.settle();
        // The cast expects a SettingsFragment in android.R.id.content; any other fragment there
        // throws ClassCastException, and none throws NullPointerException.
        RecyclerView list = ((SettingsActivity.SettingsFragment)activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.adapt_columns_title), title.getText().toString());
        assertFalse("the whole title shows, over several lines", title.isSingleLine());
        // Before any click the setting reads true, so the click below is what turns it off.
        assertTrue(ScreenUtils.shouldAdaptColumns(activity));
        list.getChildAt(0).performClick();
        assertFalse(ScreenUtils.shouldAdaptColumns(activity));
        // The default passed is true, so reading false proves a stored false value rather than a
        // missing key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_adapt_columns), true));
    }

    /** A phone of 1080 x 1920 pixels, held sideways. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void aWideTrackListGetsMoreColumnsWhenTheSettingIsOn() {
        AppHost host = new AppHost();
        // At xxhdpi one dp is three pixels, so the 360dp short side gives 1080 and the 640dp list
        // width below gives 1920.
        assertEquals(1080, ScreenUtils.getReferenceWidth(host.app));
        Audioplayer_1608852955_16d4b42b0a screen = Robolectric.setupActivity(Audioplayer_1608852955_16d4b42b0a.class);
        host.settle();
        RecyclerView list = screen.findViewById(R.id.track_list);
        assertEquals(1920, list.getWidth());
        assertEquals(2, ((GridLayoutManager)list.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup)list.getParent();
        // Removing and adding the list detaches and re-attaches it, which must not change the span
        // count.
        parent.removeView(list);
        parent.addView(list);
        host.settle();
        assertEquals("the same count when the list is attached again", 2, ((GridLayoutManager)list.getLayoutManager()).getSpanCount());

        // commit() writes at once, so the activity started next already reads false.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(host.app.getString(R.string.pref_adapt_columns), false).commit();
        // A new activity is needed because the first one already set its span count.
        screen = Robolectric.setupActivity(Audioplayer_1608852955_16d4b42b0a.class);
        host.settle();
        assertEquals(1, ((GridLayoutManager)screen.<RecyclerView>findViewById(R.id.track_list).getLayoutManager()).getSpanCount());
    }
}
