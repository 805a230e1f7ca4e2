/*
 * Checks the drawer's remove-ads item and the room kept for the banner. The room is the bottom
 * margin of the content frame, read by bannerRoom. The test first taps the item with nothing for
 * sale, then starts new activities with the product pending and then owned, using BillingClient's
 * test setters. Owned and pending products are reset after the test so the next test starts owning
 * nothing.
 */
package io.utk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.NavigationDrawerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The drawer's "remove ads": the store sells nothing here, so ads stay, as they do while a purchase is not paid;
 * once the product is owned the item hides
 * and the banner's room under the screens goes.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @After
    public void ownNothing() {
        // The test products set through BillingClient outlive one activity, so they are cleared
        // after every test.
        BillingClient.setOwnedSkusForTests();
        BillingClient.setPendingSkusForTests();
    }

    private static int bannerRoom(UTKActivity activity) {
        // Greater than 0 while there is room for the banner, and 0 once the room is gone.
        return ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.fragment_content).getLayoutParams()).bottomMargin;
    }

    @Test
    public void adsStayUntilRemoveAdsIsOwned() {
        UTKActivity activity = AppRunner.start();
        int room = bannerRoom(activity);
        // A fresh start with nothing owned keeps room for the banner.
        assertTrue(room > 0);

        NavigationDrawerTest.tap(activity, R.id.remove_ads);

        // With nothing for sale, the tap only closes the drawer: the item stays and the room is
        // unchanged.
        assertTrue(AppRunner.waitForDrawer(activity.drawerLayout, Gravity.START, false));
        assertTrue(NavigationDrawerTest.menu(activity).findItem(R.id.remove_ads).isVisible());
        assertEquals(room, bannerRoom(activity));

        // bought but not paid yet (the test's own call): ads stay
        BillingClient.setPendingSkusForTests(BillingViewModel.SKU_REMOVE_ADS);
        // A new activity is built because purchases are read when the activity starts; the
        // existing one would not show the change.
        UTKActivity unpaid = Robolectric.buildActivity(UTKActivity.class).setup().get();
        AppRunner.idle();
        assertTrue(NavigationDrawerTest.menu(unpaid).findItem(R.id.remove_ads).isVisible());
        assertEquals(room, bannerRoom(unpaid));

        // paid (the test's own call): the next start finds it
        BillingClient.setPendingSkusForTests();
        BillingClient.setOwnedSkusForTests(BillingViewModel.SKU_REMOVE_ADS);
        UTKActivity next = Robolectric.buildActivity(UTKActivity.class).setup().get();
        AppRunner.idle();

        assertFalse(NavigationDrawerTest.menu(next).findItem(R.id.remove_ads).isVisible());
        // Owning the product hides the item and takes the banner's room to 0.
        assertEquals(0, bannerRoom(next));
    }
}
