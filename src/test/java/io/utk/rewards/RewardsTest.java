/*
 * Tests the rewards list, reached from the drawer's diamonds item or from a push intent, and the
 * logged-out dialog shown in its place. The logged-in tests start as a user through `Screens`, and
 * the drawer test first has a second user send diamonds so a received row appears. All three check
 * which fragment ends on top and what text it shows.
 */
package io.utk.rewards;

import static io.utk.user.Screens.await;
import static io.utk.user.Screens.top;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.user.Screens;
import io.utk.util.API;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RewardsListFragment: the drawer's "diamonds" (logged in, else its message) and the rewards push (type 7). */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private static void drawerDiamonds(UTKActivity activity) {
        // The left drawer fragment's root view is the NavigationView. Running the menu action is
        // the same as tapping the diamonds item.
        NavigationView drawer = (NavigationView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_drawer_left).requireView();
        drawer.getMenu().performIdentifierAction(R.id.navigation_diamonds, 0);
        AppRunner.idle();
    }

    @Test
    public void drawerDiamondsListsReceivedAndAvailableRewards() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        JSONObject bob = Screens.login("bob", "bob-password");
        // The second user's uid and token go to the send endpoint with an amount of 20, so the
        // first user gets a received-diamonds entry.
        Screens.call(String.format(API.URL_SEND_DIAMONDS, 3), "amount", "20", "me", bob.getString("uid"), "token", bob.getString("token"));

        drawerDiamonds(activity);

        assertTrue(top(activity) instanceof RewardsListFragment);
        // 270 is the 250 shown without a gift in the push test plus the 20 sent here.
        await(activity, "You have 270 diamonds");
        List<String> texts = AppRunner.texts(Screens.screen(activity));
        assertTrue(texts.toString(), texts.containsAll(List.of("bob sent you diamonds", "+20", "How to earn diamonds")));
        RecyclerView list = Screens.screen(activity).findViewById(R.id.layout_rewards_list_recycler_view);
        // The list binds only visible rows, so it scrolls to the last one before waiting for its
        // text.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(activity, "You got a new follower");
    }

    @Test
    public void rewardsPushOpensTheList() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");

        // A push with type "7" delivered to the running activity is what opens the rewards list.
        activity.onNewIntent(new Intent(activity, UTKActivity.class).putExtra("msg_type_id", "7"));
        AppRunner.idle();

        assertTrue(top(activity) instanceof RewardsListFragment);
        await(activity, "You have 250 diamonds");
    }

    @Test
    public void loggedOutTheDrawerShowsItsMessage() throws Exception {
        UTKActivity activity = AppRunner.start();

        drawerDiamonds(activity);

        // Logged out, the diamonds item opens a dialog and leaves the current screen in place.
        assertTrue(Screens.dialog().isShowing());
        assertTrue(Screens.dialogTexts().contains("Log in or register to earn diamonds."));
        assertTrue(!(top(activity) instanceof RewardsListFragment));
    }
}
