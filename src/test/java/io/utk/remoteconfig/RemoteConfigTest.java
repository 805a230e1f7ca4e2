/*
 * Tests that the remote config switches on the in-app message and the drawer's cross-promo item.
 * Two Robolectric shadows stand in for the ad SDK. One reports the SDK as loaded. The other
 * replaces its config binding, so initialisation succeeds, applying and downloading do nothing,
 * and lookups answer from the static `values` map. Each test fills the map before starting the
 * app, and `noValues` empties it before every test.
 */
package io.utk.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.torverel.ivorysdk.core.IvorySDK;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.inappmessage.InAppMessageDialog;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.NavigationDrawerTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What the remote config turns on: the in-app message and the drawer's cross promo. The config comes from the ad
 * SDK, whose native library is not here: its config binding answers from {@link #values} (ads stay off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemoteConfigTest.ShadowIvorySDK.class, RemoteConfigTest.ShadowRemoteConfigs.class},
        instrumentedPackages = "com.torverel.ivorysdk.core")
public class RemoteConfigTest {

    // Static because Robolectric creates the shadow instances itself, and they can only reach test
    // data through shared state.
    static final Map<String, String> values = new HashMap<>();

    /** The SDK counts as loaded for the remote config; its start still fails, so ads stay off. */
    @Implements(value = IvorySDK.class, isInAndroidSdk = false)
    public static class ShadowIvorySDK {
        @Implementation
        protected static boolean IsLoaded() {
            return true;
        }
    }

    // Named by string because the binding is a nested class of the SDK, written with `$`.
    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$RemoteConfigsBinding", isInAndroidSdk = false)
    public static class ShadowRemoteConfigs {
        @Implementation
        protected boolean Initialize() {
            // Succeeding here lets the app go on to read values instead of treating the config as
            // unavailable.
            return true;
        }

        @Implementation
        protected void ApplyCachedRemoteConfig() {
        }

        @Implementation
        protected void DownloadAndApplyRemoteConfig() {
        }

        @Implementation
        protected boolean GetBooleanValue(String key, boolean defaultValue) {
            // A missing key falls back to the caller's default. Otherwise only "true", in any
            // case, gives true, and any other text gives false.
            return values.containsKey(key) ? Boolean.parseBoolean(values.get(key)) : defaultValue;
        }

        @Implementation
        protected String GetStringValue(String key) {
            // Returns null for a missing key, the same as an unset config value.
            return values.get(key);
        }
    }

    @Before
    public void noValues() {
        // Clearing here keeps one test's config from leaking into the next, since the map is
        // static.
        values.clear();
    }

    @Test
    public void theInAppMessageShowsOnce() {
        values.put(RemoteConfig.IN_APP_MESSAGE, "Servers are down for maintenance tonight.");

        // With a message configured, the first start shows the dialog under the
        // `InAppMessageDialog` tag.
        UTKActivity activity = AppRunner.start();
        DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(InAppMessageDialog.TAG);
        Dialog dialog = message.getDialog();
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).contains("Servers are down for maintenance tonight."));
        dialog.dismiss();

        // Same message, fresh start: no dialog. So the app remembers the message it has shown
        // across starts.
        UTKActivity next = AppRunner.start();
        assertNull(next.getSupportFragmentManager().findFragmentByTag(InAppMessageDialog.TAG));

        // a new message shows again
        values.put(RemoteConfig.IN_APP_MESSAGE, "New skins contest!");
        // Changing the text counts as a new message and shows the dialog again.
        UTKActivity third = AppRunner.start();
        assertTrue(third.getSupportFragmentManager().findFragmentByTag(InAppMessageDialog.TAG) != null);
    }

    @Test
    public void theCrossPromoShowsWhenTheConfigTurnsItOn() {
        values.put(RemoteConfig.CROSS_PROMO_URL, "https://promo.example/app");
        // A URL alone is not enough: without the enabled flag the item stays hidden.
        UTKActivity off = AppRunner.start();
        assertTrue(!NavigationDrawerTest.menu(off).findItem(R.id.crosspromo).isVisible());

        values.put(RemoteConfig.CROSS_PROMO_ENABLED, "true");
        UTKActivity on = AppRunner.start();
        assertTrue(NavigationDrawerTest.menu(on).findItem(R.id.crosspromo).isVisible());
        NavigationDrawerTest.tap(on, R.id.crosspromo);
        // Tapping the item starts an activity whose data is the configured URL.
        Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://promo.example/app", opened.getDataString());
    }
}
