/*
 * Works the comments of map 101 through the UI as bob, and checks each change against the service
 * with a direct read of the map's comments. openComments reaches the full-screen list from the
 * page's comment card, send types into the input and taps send, and list returns the recycler the
 * assertions scan. The service starts with three comments on map 101, which the count checks build
 * on. The last test reads the list embedded in the page instead of the full-screen one.
 */
package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.comments.CommentListFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The comments of an upload: embedded on its page and full screen; post, reply, report, delete. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /** The full-screen list of the map's comments, opened from its page's comment card. */
    private static CommentListFragment openComments(UTKActivity activity) {
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/101", "The library is amazing!");
        ContentPages.click(page, R.id.layout_view_content_comment_container);
        // The click swaps the fragment in place, so the fragment on screen is now the comment
        // list.
        CommentListFragment comments = (CommentListFragment) ContentPages.shown(activity);
        assertTrue(AppRunner.waitForText(comments.getView(), "The library is amazing!"));
        return comments;
    }

    /**
     * Sets the text directly and clicks send; click only idles, so callers still poll for the
     * result.
     */
    private static void send(CommentListFragment comments, String text) {
        ((EditText) comments.getView().findViewById(R.id.layout_comment_list_et_comment)).setText(text);
        ContentPages.click(comments, R.id.layout_comment_list_btn_send);
    }

    private static RecyclerView list(CommentListFragment comments) {
        return comments.getView().findViewById(R.id.layout_comment_list_rv);
    }

    /** The service's comments of map 101 by their text. */
    private static JSONObject serverComment(String text) throws Exception {
        // Reads only page 1 of map 101's comments, so a comment beyond that page returns null,
        // just as a missing text does.
        JSONArray all = ContentPages.get("1/101/comments/1").getJSONArray("comments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("comment").equals(text)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void postsACommentAndAReply() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "bob");
        CommentListFragment comments = openComments(activity);

        send(comments, "Best castle on the site.");
        assertTrue(AppRunner.waitForText(list(comments), "Best castle on the site."));
        // A top-level comment is stored with parent 0.
        assertEquals(0, serverComment("Best castle on the site.").getLong("parent"));

        // Tapping a row opens its action dialog, and choosing reply aims the next send at that
        // comment.
        ContentPages.row(list(comments), "Thanks! Did you find the secret door?").performClick();
        ContentPages.choose(activity.getString(R.string.comments_reply));
        send(comments, "Yes, behind the bookshelf.");
        // The three starting comments plus the new one and the reply make five rows.
        assertTrue(AppRunner.waitFor(() -> list(comments).getAdapter().getItemCount() == 5));
        // The reply's left edge lies further right than its parent's, so it is indented beneath
        // it.
        assertTrue(ContentPages.row(list(comments), "Yes, behind the bookshelf.").getLeft()
                > ContentPages.row(list(comments), "Thanks! Did you find the secret door?").getLeft());
        JSONObject reply = serverComment("Yes, behind the bookshelf.");
        // 902 is the service's id of the comment that was answered, and the reply to it is stored
        // at depth 2.
        assertEquals(902, reply.getLong("parent"));
        assertEquals(2, reply.getInt("depth"));
    }

    @Test
    public void reportsACommentAndDeletesOnesOwn() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "bob");
        CommentListFragment comments = openComments(activity);

        ContentPages.row(list(comments), "Downloaded it, works great.").performClick();
        ContentPages.choose(activity.getString(R.string.generic_report));
        // The report shows only as the comments_reported toast; the reported comment stays, as
        // checked below.
        assertTrue(AppRunner.waitFor(() -> activity.getString(R.string.comments_reported).equals(ShadowToast.getTextOfLatestToast())));

        ContentPages.row(list(comments), "The library is amazing!").performClick();
        ContentPages.choose(activity.getString(R.string.generic_delete));
        // Waits for the row to leave the view before the service is asked.
        assertTrue(AppRunner.waitFor(() -> !AppRunner.texts(comments.getView()).contains("The library is amazing!")));
        assertEquals(null, serverComment("The library is amazing!"));
        // Only the chosen comment was deleted; the one that was reported is still stored.
        assertNotNull(serverComment("Downloaded it, works great."));
    }

    @Test
    public void anEmptyCommentIsRefusedBeforeAnyCall() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "bob");
        CommentListFragment comments = openComments(activity);
        // Whitespace alone counts as empty, so the input field gets an error.
        send(comments, "   ");
        assertNotNull(((EditText) comments.getView().findViewById(R.id.layout_comment_list_et_comment)).getError());
        // Still the three starting comments, so nothing was posted.
        assertEquals(3, ContentPages.get("1/101/comments/1").getJSONArray("comments").length());
    }

    @Test
    public void repliesFollowTheirThreadIndentedByDepth() {
        UTKActivity activity = AppRunner.start();
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/101", "The library is amazing!");
        // The page's embedded list, which shows the same comments as the full-screen one.
        RecyclerView embedded = page.getView().findViewById(R.id.layout_comment_list_rv);
        List<String> texts = AppRunner.texts(embedded);
        // texts flattens every text of the rows in order; a fixed offset of three ties the reply
        // to a place right after its parent rather than somewhere later.
        assertEquals(texts.toString(), texts.indexOf("The library is amazing!") + 3, texts.indexOf("Thanks! Did you find the secret door?"));
        // Among the top-level comments, "Downloaded it" comes first.
        assertTrue(texts.indexOf("Downloaded it, works great.") < texts.indexOf("The library is amazing!"));
        assertTrue(ContentPages.row(embedded, "Thanks! Did you find the secret door?").getLeft()
                > ContentPages.row(embedded, "The library is amazing!").getLeft());
    }
}
