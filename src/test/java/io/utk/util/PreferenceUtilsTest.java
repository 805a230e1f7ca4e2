/*
 * Checks PreferenceUtils' save and get helpers against Robolectric's application context, whose
 * default shared preferences start empty for each test. The first test saves each value type, one
 * of them in the background, and reads them back with and without defaults. The second stores
 * list-preference style strings directly and checks that getSavedInt turns them into numbers.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.utk.android.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesAndReadsValuesWithTheAppsContext()
    {
        assertEquals("UTK", context.getString(R.string.app_name));
        // A missing string reads as empty, and a missing int takes the default given.
        assertEquals("", PreferenceUtils.getSavedString(context, "preferred_account"));
        assertEquals(1, PreferenceUtils.getSavedInt(context, "start_count", 1));

        PreferenceUtils.save(context, "preferred_account", "steve");
        PreferenceUtils.save(context, "show_social_bar", true);
        PreferenceUtils.save(context, "pixel_editor_color_1", 0xff00ff00);
        // This value is read back straight away below, so a background save must be visible to
        // reads at once.
        PreferenceUtils.saveInBackground(context, "start_count", 3);

        assertEquals("steve", PreferenceUtils.getSavedString(context, "preferred_account"));
        assertTrue(PreferenceUtils.getSavedBoolean(context, "show_social_bar"));
        // A missing boolean reads as false unless another default is given.
        assertFalse(PreferenceUtils.getSavedBoolean(context, "check_mcpe"));
        assertTrue(PreferenceUtils.getSavedBoolean(context, "check_mcpe", true));
        assertEquals(0xff00ff00, PreferenceUtils.getSavedInt(context, "pixel_editor_color_1", 0));
        assertEquals(3, PreferenceUtils.getSavedInt(context, "start_count", 0));
    }

    @Test
    public void readsAListPreferencesStringAsANumber()
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("image_quality", "2").putString("enable_animations", "x").commit();
        assertEquals(2, PreferenceUtils.getSavedInt(context, "image_quality", 1));
        // A numeric string gives its number; text that is not a number gives the default 7 instead
        // of failing.
        assertEquals(7, PreferenceUtils.getSavedInt(context, "enable_animations", 7));
    }
}
