/*
 * Checks the home screen for a guest and for a logged-in user. The guest test waits for every
 * type's feed section and the recent-users row, then taps each kind of entry (an upload, a user,
 * Join, a section's More, the three tools). After each tap it checks the screen on top and goes
 * back, so every tap starts from home again. The second test checks that a logged-in user's feeds
 * and recent users are built around that account.
 */
package io.utk.ui.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.converter.ResourcePackConverterFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackConverterFragment;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentlist.BrowseContentFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** A guest's start screen: recent users with "Join" first, every type's new uploads, and what each tap opens. */
    @Test
    public void guestHomeShowsFeedsAndRecentUsersAndOpensWhatIsTapped() {
        UTKActivity activity = AppRunner.start();
        View home = activity.findViewById(R.id.fragment_content);
        // Home is ready once a feed shows this upload; the checks before it would fail on a home
        // that is still empty.
        assertTrue(AppRunner.waitForText(home, "Crisp 32"));
        List<String> users = AppRunner.texts(home.findViewById(R.id.layout_home_rv_recent_users));
        // For a guest, the first entry in the recent users row is the Join button, ahead of any
        // real user.
        assertEquals("Join", users.get(0));
        assertTrue(users.toString(), users.contains("alice"));
        View feed = home.findViewById(R.id.layout_home_feed_container);
        // Each section loads separately, so the test waits for each one's name instead of assuming
        // they all arrive together.
        for (String name : new String[]{"Sky Castle", "More Ores", "Mushroom Island Spawn", "Blocky Survival", "Knight", "Soft Pastels"}) {
            // each type's section loads on its own
            assertTrue(name + " in " + AppRunner.texts(feed), AppRunner.waitForText(feed, name));
        }

        AppRunner.click(home, "Sky Castle");
        assertTrue(AppRunner.top(activity) instanceof ContentViewFragmentStatic);
        assertTrue(AppRunner.waitForText(AppRunner.top(activity).requireView(), "A floating castle with four towers and a hidden library."));
        // Going back returns home to the top, and clicks after this look for their targets in the
        // home view again.
        activity.onBackPressed();
        AppRunner.idle();

        AppRunner.click(home, "alice");
        assertTrue(AppRunner.top(activity) instanceof UserContentTabs);
        // The tag ends in the user's id; this seed gives alice id 3.
        assertEquals("UserContentTabs:3", AppRunner.top(activity).getTag());
        activity.onBackPressed();
        AppRunner.idle();

        AppRunner.click(home, "Join");
        // Join gives the same log-in prompt as other guest actions, in a dialog, not a new screen.
        assertTrue(AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Log in"));
        ShadowDialog.getLatestDialog().dismiss();

        // the "More" of the mods section (the second section)
        AppRunner.click(((android.view.ViewGroup) home.findViewById(R.id.layout_home_feed_container)).getChildAt(1), "More");
        assertTrue(AppRunner.top(activity) instanceof BrowseContentFragment);
        // the list numbers its rows
        assertTrue(AppRunner.waitForText(AppRunner.top(activity).requireView(), "1. More Ores"));
        activity.onBackPressed();
        AppRunner.idle();

        // the tools that the home screen names
        AppRunner.click(home, "Resource Pack Converter");
        assertTrue(AppRunner.top(activity) instanceof ResourcePackConverterFragment);
        activity.onBackPressed();
        AppRunner.idle();
        AppRunner.click(home, "Texture Pack Converter");
        assertTrue(AppRunner.top(activity) instanceof TexturePackConverterFragment);
        activity.onBackPressed();
        AppRunner.idle();
        AppRunner.click(home, "Color Changer");
        assertTrue(AppRunner.top(activity) instanceof ColorChangerFragment);
    }

    /** Logged in, the feeds and the recent users are the user's own: own entry first, the uploads of followed users. */
    @Test
    public void loggedInHomeShowsTheUsersOwnFeedsAndRecentUsers() throws Exception {
        // startAs logs in before the activity starts, so home is built for this account from the
        // beginning.
        UTKActivity activity = AppRunner.startAs("alice", "alice-password");
        View home = activity.findViewById(R.id.fragment_content);
        // alice follows bob and carol: bob's mod is in her mods feed, her own is not
        assertTrue(AppRunner.waitFor(() -> {
            List<String> texts = AppRunner.texts(home);
            return texts.contains("More Ores") && !texts.contains("Mini Map");
        }));
        List<String> users = AppRunner.texts(home.findViewById(R.id.layout_home_rv_recent_users));
        // When logged in, the user's own entry takes the first place that Join takes for a guest.
        assertEquals("alice", users.get(0));
        assertFalse(users.toString(), users.contains("Join"));
    }
}
