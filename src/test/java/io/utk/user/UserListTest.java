/*
 * Drives the app under Robolectric as a signed-in user to check the user list screen in three
 * ways. First, a name link opens a user search whose rows open a profile. Second, a long press on
 * an upload's like counter lists the users who liked it. Third, a followers list grows by a second
 * page once its last loaded row is scrolled to. Each test starts its own activity, acts through
 * views, then checks the top fragment or the adapter's row count.
 */
package io.utk.user;

import static io.utk.user.Screens.await;
import static io.utk.user.Screens.open;
import static io.utk.user.Screens.screen;
import static io.utk.user.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.util.API;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UserListFragment: user search, likers, and a followers list that loads more on scroll. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    /**
     * The view is looked up afresh on every call, so the lambdas passed to waitFor read whichever
     * list is on screen at that moment rather than one held from an earlier screen.
     */
    private static RecyclerView list(UTKActivity activity) {
        return screen(activity).findViewById(R.id.layout_user_list_recycler_view);
    }

    @Test
    public void nameLinkSearchesUsersAndARowOpensTheProfile() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");

        // The link's only path segment starts with @ and holds part of a name, yet a longer user
        // name is expected in the results, so the search matches on a prefix.
        open(activity, "https://app-site.example/@car");

        assertTrue(top(activity) instanceof UserListFragment);
        await(activity, "carol");
        Screens.awaitTitle(activity, "Users");
        // The first row is clicked without checking which user it shows, so this step relies on
        // the search listing the expected user first.
        list(activity).getChildAt(0).performClick();
        AppRunner.idle();
        assertTrue(top(activity) instanceof UserContentTabs);
        await(activity, "Skins and pixel art.");
    }

    @Test
    public void likersOfAnUploadFromItsLikesLongPress() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        open(activity, "https://app-site.example/maps/101");
        // getView is checked first because requireView throws while the fragment has no view yet.
        assertTrue(AppRunner.waitFor(() -> top(activity).getView() != null
                && top(activity).requireView().findViewById(R.id.layout_view_content_like_container) != null
                && top(activity).requireView().findViewById(R.id.layout_view_content_like_container).isShown()));

        screen(activity).findViewById(R.id.layout_view_content_like_container).performLongClick();
        AppRunner.idle();

        Screens.awaitTitle(activity, "Likes");
        await(activity, "moderator");
        // containsAll ignores order and extra text, so other likers or labels on the screen do not
        // fail this check.
        assertTrue(AppRunner.texts(screen(activity)).containsAll(java.util.List.of("admin", "bob", "carol")));
    }

    @Test
    public void followersListLoadsTheNextPageOnScroll() throws Exception {
        UTKActivity activity = Screens.startAs("alice", "alice-password");
        // 21 more followers of bob: 23 in all, a page holds 20
        for (int i = 0; i < 21; i++) {
            // The uid and token come from the registration response and sign the follow call, so
            // each pass adds one follower to user 4.
            JSONObject user = Screens.call(API.URL_USER_REGISTER, "name", "fan" + (100 + i), "email", "fan" + i + "@users.example",
                    "password", "fan-password", "deviceId", "fan");
            Screens.call(String.format(API.URL_FOLLOW, 4), "me", user.getString("uid"), "token", user.getString("token"));
        }
        open(activity, "https://app-site.example/user/4/bob");
        await(activity, "Redstone and mods.");
        screen(activity).findViewById(R.id.layout_account_followers_container).performClick();
        AppRunner.idle();
        // The first page must hold exactly 20 rows before the scroll, so the later check sees
        // growth caused by the scroll and not a list still loading.
        assertTrue(AppRunner.waitFor(() -> top(activity) instanceof UserListFragment && list(activity).getAdapter().getItemCount() == 20));

        // Index 19 is the last row of the first page, and reaching it should load the next page;
        // the wait below expects the remaining 3 rows, for 23.
        list(activity).scrollToPosition(19);

        assertTrue(AppRunner.waitFor(() -> list(activity).getAdapter().getItemCount() == 23));
    }
}
