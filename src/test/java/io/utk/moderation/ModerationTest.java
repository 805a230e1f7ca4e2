/*
 * Drives the two moderator lists, the moderation log and the reports list, in Robolectric against
 * the test backend. The backend is prepared first through Screens.login and Screens.call, by
 * changing ranks and content visibility. Each fragment is then hosted directly, and the test waits
 * for its rows. Long presses on a row open a chooser dialog whose entries lead to a content page
 * or a user's profile. A third test shows that an account without the rank gets the permission
 * message for both lists.
 */
package io.utk.moderation;

import static io.utk.user.Screens.await;
import static io.utk.user.Screens.choose;
import static io.utk.user.Screens.dialogTexts;
import static io.utk.user.Screens.screen;
import static io.utk.user.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.moderation.ModerationLogFragment;
import io.utk.ui.features.moderation.ReportsListFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.user.Screens;
import io.utk.util.API;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ModerationLogFragment and ReportsListFragment (permission 8). Nothing in the app opens them, so they are hosted
 * through UTKActivity.switchFragments.
 */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    /**
     * Both fragments put their rows in the standard android.R.id.list view, so one lookup serves
     * every assertion.
     */
    private static ListView list(UTKActivity activity) {
        return screen(activity).findViewById(android.R.id.list);
    }

    /** As an administrator: sets a user's rank. */
    private static void setRank(long uid, int rank) throws Exception {
        // Each call signs in again and uses a fresh token, so the helper depends on no earlier
        // session state.
        JSONObject admin = Screens.login("admin", "admin-password");
        Screens.call(String.format(API.URL_USER_SET_RANK, uid), "rank", Integer.toString(rank), "me", "1", "token", admin.getString("token"));
    }

    /** As the moderator: removes or restores an upload, which the moderation log records. */
    private static void setVisible(JSONObject moderator, int type, long id, int visible) throws Exception {
        // Every call here adds one entry to the moderation log, whether it removes the upload (0)
        // or restores it (1).
        Screens.call(String.format(API.URL_CONTENT_SET_VISIBILITY, type, id), "visibility", Integer.toString(visible),
                "message", "checked", "me", "2", "token", moderator.getString("token"));
    }

    @Test
    public void moderationLogByContentTypeWithPagingAndLongPressToTheModerator() throws Exception {
        UTKActivity activity = AppRunner.start();
        // Gives user 3 rank 8, the permission level both lists demand, before any list is opened.
        setRank(3, 8);
        JSONObject moderator = Screens.login("moderator", "moderator-password");
        // Toggles upload 103 of type 1 twenty-five times (0, 1, 0, … ending on 0), giving 25 log
        // entries of that type, more than one page of 20.
        for (int i = 0; i < 25; i++) {
            setVisible(moderator, 1, 103, i % 2);
        }
        // A single entry of type 2, so the second spinner position has exactly one row to show.
        setVisible(moderator, 2, 202, 0);
        Screens.signIn(activity, "alice", "alice-password");
        final UTKActivity app = activity;

        activity.switchFragments(new ModerationLogFragment());
        AppRunner.idle();

        await(activity, "Desert Temple Hunt");
        // The first page holds 20 of the 25 type 1 entries.
        assertEquals(20, list(activity).getAdapter().getCount());
        // Selecting the last loaded row (index 19) is what makes the list fetch the next page,
        // which brings the count to 25.
        list(activity).setSelection(19);
        assertTrue(AppRunner.waitFor(() -> list(app).getAdapter() != null && list(app).getAdapter().getCount() == 25));
        // the page past the end answers 404, which ends the list without an error
        assertFalse(AppRunner.waitFor(() -> AppRunner.texts(screen(app)).contains("Failed to get moderation log."), 2000));

        ((Spinner) screen(activity).findViewById(R.id.layout_moderation_reports_spinner)).setSelection(1);
        // The spinner was just moved to position 1, which filters the log to content type 2, so
        // only the one entry for upload 202 remains.
        await(activity, "Mini Map");
        assertEquals(1, list(activity).getAdapter().getCount());
        // Calls the long-click listener directly on the first child, because Robolectric performs
        // no real touch.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), list(activity).getChildAt(0), 0, 0);
        AppRunner.idle();
        // The dialog texts are passed as the failure message, so a wrong entry shows the whole
        // chooser.
        assertTrue(dialogTexts(), dialogTexts().contains("Moderator: moderator"));
        // Index 1 is the dialog's second entry, and it must open the moderator's profile tabs, not
        // the content page.
        choose(1);
        assertTrue(top(activity) instanceof UserContentTabs);
        await(activity, "Reviews reports every day.");
    }

    @Test
    public void reportsLongPressOpensTheItemItsUploaderOrItsReporter() throws Exception {
        // Signs in as the moderator, who can read reports without any rank change.
        UTKActivity activity = Screens.startAs("moderator", "moderator-password");
        activity.switchFragments(new ReportsListFragment());
        AppRunner.idle();

        await(activity, "Level 7 cannot be finished.");
        assertFalse(AppRunner.waitFor(() -> AppRunner.texts(screen(activity)).contains("Failed to get reports."), 2000));
        // Each pair is the dialog entry expected at index i and a text the screen it opens must
        // show. Index 0 opens the reported item, 1 the uploader's profile, and 2 the reporter's
        // profile.
        String[][] choices = {{"Open", "Parkour Valley"}, {"Uploader: bob", "Redstone and mods."}, {"Reporter: carol", "Skins and pixel art."}};
        for (int i = 0; i < choices.length; i++) {
            // Every round long-presses the same first row, so the list must still be intact after
            // returning from the previous choice.
            list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), list(activity).getChildAt(0), 0, 0);
            AppRunner.idle();
            assertTrue(dialogTexts(), dialogTexts().contains(choices[i][0]));
            choose(i);
            // Only the first choice opens a content page. The uploader and reporter choices both
            // land on UserContentTabs.
            assertTrue(i == 0 ? top(activity) instanceof ContentViewFragmentStatic : top(activity) instanceof UserContentTabs);
            await(activity, choices[i][1]);
            // Back must pop exactly one level, returning to the reports list so that the next
            // round can long-press again.
            activity.onBackPressed();
            AppRunner.idle();
            assertTrue(top(activity) instanceof ReportsListFragment);
        }
    }

    /** Permission 8 reads both lists; a rank below it is refused without a request. */
    @Test
    public void belowPermission8TheListsAreRefused() throws Exception {
        // Alice keeps her default rank here, so both fragments must refuse her.
        UTKActivity activity = Screens.startAs("alice", "alice-password");

        activity.switchFragments(new ModerationLogFragment());
        AppRunner.idle();
        // The permission text appears without the backend being asked, per the method's own
        // comment, and each fragment shows it on its own.
        await(activity, "You don't have the required permissions to access this.");
        activity.switchFragments(new ReportsListFragment());
        AppRunner.idle();
        await(activity, "You don't have the required permissions to access this.");
    }
}
