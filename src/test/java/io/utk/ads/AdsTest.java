/*
 * Starts the app and confirms that the ad SDK reports itself not loaded. It then opens and closes
 * the drawer so the drawer's delayed ad hooks run, and checks that no ad was counted, that the
 * activity stays alive and that the home content still loads.
 */
package io.utk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.ImageButton;

import com.torverel.ivorysdk.core.IvorySDK;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ad SDK's native library is not here: AdsManager finds it missing and the app runs without ads, also through
 * the drawer's hooks into the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void withoutTheAdSdkTheAppRunsWithoutAds() {
        UTKActivity activity = AppRunner.start();
        assertFalse(IvorySDK.IsLoaded());

        // the toolbar's button opens the drawer; closing it and its slides call the ads manager 300 ms later
        for (int i = 0; i < activity.getToolbar().getChildCount(); i++) {
            if (activity.getToolbar().getChildAt(i) instanceof ImageButton) {
                activity.getToolbar().getChildAt(i).performClick();
            }
        }
        assertTrue(AppRunner.waitForDrawer(activity.drawerLayout, Gravity.START, true));
        activity.drawerLayout.closeDrawer(Gravity.START);
        assertTrue(AppRunner.waitForDrawer(activity.drawerLayout, Gravity.START, false));
        // Advances the looper 400 ms, past the 300 ms delay, so the delayed ads call has run
        // before the checks.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        // Zero means that no ad was counted as shown in this session, even after the drawer's
        // hooks ran.
        assertEquals(0, activity.utkApplication.adsShownThisSession);
        assertFalse(activity.isFinishing());
        assertTrue(AppRunner.waitForText(activity.findViewById(R.id.fragment_content), "Sky Castle"));
    }
}
