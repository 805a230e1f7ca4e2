/*
 * Exercises the moderation actions on a content page (report, delete and the visibility toggle)
 * and checks their results on the server through ContentPages requests made as a moderator or
 * admin. Dialog steps go through answer, which fills the first EditText in the last shown dialog
 * and presses a button. item reads an upload's server record through the uncached path. The last
 * test signs out between cases by removing every app account and clearing currentUser, so each
 * case sees only the user it logs in.
 */
package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reporting an upload, deleting it, moderators hiding and showing it; who is offered which. */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    /** Types into the EditText of the dialog shown last and presses its button. */
    private static void answer(String text, int button) {
        AlertDialog dialog = ContentPages.dialog();
        // The field is found by searching the dialog window's whole view tree, so the first
        // EditText there gets the text. A dialog without one yields null and fails on setText.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(button).performClick();
        // Idles after the click so the work it sets off can run before the caller checks toasts or
        // server state.
        AppRunner.idle();
    }

    /**
     * Searches depth-first in child order and returns the first match. It returns null only when
     * no view in the subtree is an EditText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject item(String path) {
        // For "maps/102" this requests "nocache/maps/102" and takes the first object of its "maps"
        // array. The opt getters give null instead of throwing when either part is missing.
        return ContentPages.get("nocache/" + path).optJSONArray(path.split("/")[0]).optJSONObject(0);
    }

    // in a language with digits of its own, which the service's links do not take
    @Config(qualifiers = "ar")
    @Test
    public void reportsTheUploadWithAReasonAndAMessage() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "bob");
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/101", "Sky Castle");
        ContentPages.click(page, R.id.layout_view_content_btn_report);
        // The reason is picked by its label; the stored report's type is expected to be 3 for this
        // choice.
        ContentPages.choose("Stolen content");
        answer("Copied from another site.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.waitFor(() -> "Reported".equals(ShadowToast.getTextOfLatestToast())));

        // The report is read back as the moderator, filtered by contentType 1, and must be the
        // first entry with the page's id, the typed message and the reporter's name.
        JSONArray reports = ContentPages.postAs("moderator", "content/moderation/reports", "contentType", "1").getJSONArray("reports");
        JSONObject report = reports.getJSONObject(0);
        assertEquals(101, report.getLong("contentId"));
        assertEquals(3, report.getInt("type"));
        assertEquals("Copied from another site.", report.getString("message"));
        assertEquals("bob", report.getString("reporterName"));
    }

    // in a language with digits of its own, which the service's links do not take
    @Config(qualifiers = "ar")
    @Test
    public void anAdministratorDeletesAnUploadWithAReason() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "admin");
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/102", "Parkour Valley");
        ContentPages.click(page, R.id.layout_view_content_btn_delete);
        answer("Copied from another site.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast())));
        // A successful delete leaves the content page, so the shown fragment must no longer be the
        // page.
        assertTrue(ContentPages.shown(activity) != page);
        // The uncached request now answers with code 404, which shows the deletion reached the
        // server.
        assertEquals(404, ContentPages.get("nocache/maps/102").getInt("code"));
        // The moderation log keeps the deleted upload's name and the reason typed in the dialog.
        JSONObject log = ContentPages.postAs("moderator", "content/moderation/log", "contentType", "1").getJSONArray("logs").getJSONObject(0);
        assertEquals("Parkour Valley", log.getString("contentName"));
        assertEquals("Copied from another site.", log.getString("message"));
    }

    @Test
    public void aModeratorHidesAndShowsAnUploadAndTellsItsCreator() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "moderator");
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/102", "Parkour Valley");
        ContentPages.click(page, R.id.layout_view_content_btn_visibility);
        AlertDialog dialog = ContentPages.dialog();
        ((EditText) dialog.findViewById(R.id.dialog_moderate_content_et_message)).setText("Level 7 is impossible.");
        ListView reasons = dialog.findViewById(R.id.dialog_moderate_content_list);
        // Position 3 in the reasons list is the entry whose label, "Broken download", the posted
        // comment and the log must contain.
        reasons.performItemClick(null, 3, 3);
        assertTrue(AppRunner.waitFor(() -> "Comment Posted".equals(ShadowToast.getTextOfLatestToast())));
        // After hiding, the server record's status reads 0; after showing the upload again below,
        // it reads 1.
        assertEquals(0, item("maps/102").getInt("status"));
        // The creator is told through a comment on the upload, posted under the moderator's name
        // and holding both the reason label and the typed message.
        JSONObject notice = ContentPages.get("1/102/comments/1").getJSONArray("comments").getJSONObject(0);
        assertEquals("moderator", notice.getString("author_name"));
        assertTrue(notice.getString("comment"), notice.getString("comment").contains("Broken download")
                && notice.getString("comment").contains("Level 7 is impossible."));
        JSONObject log = ContentPages.postAs("admin", "content/moderation/log", "contentType", "1").getJSONArray("logs").getJSONObject(0);
        // The log joins the reason label and the message with a comma and a space.
        assertEquals("Broken download, Level 7 is impossible.", log.getString("message"));

        ContentPages.click(page, R.id.layout_view_content_btn_visibility);
        // On an upload that is already hidden, the neutral button of the same dialog shows it
        // again without any reason being chosen.
        ContentPages.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRunner.waitFor(() -> item("maps/102").optInt("status") == 1));
        assertTrue(AppRunner.waitFor(() -> "Comment Posted".equals(ShadowToast.getTextOfLatestToast())
                && ContentPages.get("1/102/comments/1").toString().contains("This upload has been added to listings again.")));
    }

    /** Edit for the creator and ranks from 9, delete for the creator and rank 10, visibility for ranks from 8. */
    @Test
    public void offersEditDeleteAndVisibilityByOwnershipAndRank() throws Exception {
        UTKActivity activity = AppRunner.start();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Object[][] cases = {
                // user, edit, delete, visibility on alice's map
                {"alice", true, true, false},
                {"admin", true, true, true},
                {"moderator", true, false, true},
                {"bob", false, false, false},
        };
        for (Object[] c : cases) {
            // Removing every account of the app's type and clearing currentUser signs out the
            // previous case's user, so loginAs starts with no one logged in.
            for (Account account : accounts.getAccountsByType(AppRunner.ACCOUNT_TYPE)) {
                accounts.removeAccountExplicitly(account);
            }
            activity.currentUser = null;
            ContentPages.loginAs(activity, (String) c[0]);
            ContentViewFragmentStatic page = ContentPages.open(activity, "maps/101", "Sky Castle");
            // The wait on the Report label makes sure the page's action buttons are in place
            // before their visibility is read.
            assertTrue(AppRunner.waitFor(() -> AppRunner.texts(page.getView()).contains("Report")));
            // isShown is false when the view or any ancestor is not visible. The three flags are
            // joined into one string such as "truetruefalse", so a mismatch names the user and
            // shows all three at once.
            String offered = "" + page.getView().findViewById(R.id.layout_view_content_btn_edit).isShown()
                    + page.getView().findViewById(R.id.layout_view_content_btn_delete).isShown()
                    + page.getView().findViewById(R.id.layout_view_content_btn_visibility).isShown();
            assertEquals((String) c[0], "" + c[1] + c[2] + c[3], offered);
            // Back leaves the page, so the next case opens a fresh one as its own user.
            activity.onBackPressed();
        }
    }
}
