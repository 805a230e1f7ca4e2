/*
 * Robolectric tests that open each kind of content page through its deep link with
 * ContentPages.open. Each test waits with AppRunner until the page shows the texts from the
 * content service's seeded data. Each test starts the app through AppRunner.start, which resets
 * the service, so uploads changed by one test's posts are back to their seed in the next.
 */
package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The content page of each type, reached by its link. */
@RunWith(RobolectricTestRunner.class)
public class ContentPageTest {

    @Test
    public void showsEachTypeOfUpload() {
        UTKActivity activity = AppRunner.start();
        // In each row, the first entry is the link path and the second is the text that open waits
        // for before returning. Everything after the path must appear on the page.
        String[][] cases = {
                // link, name, then what else the page shows once loaded: creator, counts, type's details,
                // latest version, recommendations (maps)
                {"maps/101", "Sky Castle", "ALICE", "Regular", "120", "4", "100% finished",
                        "A floating castle with four towers and a hidden library.", "Download (268 B)",
                        "You might also like", "Desert Temple Hunt"},
                {"mods/201", "More Ores", "BOB", "300", "Designed for 1.16", "Download (74 B)"},
                {"seeds/301", "Mushroom Island Spawn", "CAROL", "Copy seed", "You spawn right next to a mushroom island."},
                {"servers/401", "Blocky Survival", "MODERATOR", "Save server", "ONLINE", "play.blocky.example:19132", "Nukkit",
                        "1.16.x", "Welcome to Blocky Survival!", "VIEW PLAYERS (3/50)", "VIEW PLUGINS (2)"},
                {"skins/501", "Knight", "CAROL", "210", "Get"},
                {"texturepacks/601", "Soft Pastels", "ALICE", "Resolution: 16x16", "Designed for 1.16", "Download (11.5 kB)"},
                {"blogs/701", "Welcome to the new app", "ADMIN", "Uploads, chat and the new skin creator are here."},
        };
        for (String[] c : cases) {
            // All cases share one activity, and each new link replaces the shown page.
            ContentViewFragmentStatic page = ContentPages.open(activity, c[0], c[1]);
            List<String> wanted = Arrays.asList(c).subList(1, c.length);
            // The page fills in as its requests answer, so waitFor polls until every wanted text
            // is shown, up to 20 s; on failure the message lists the texts seen.
            assertTrue(c[0] + " " + AppRunner.texts(page.getView()), AppRunner.waitFor(() -> AppRunner.texts(page.getView()).containsAll(wanted)));
        }
        // a blog post has nothing to get
        assertFalse(ContentPages.shown(activity).getView().findViewById(R.id.layout_view_content_btn_get).isShown());

        // a recommendation opens its own page
        ContentViewFragmentStatic map = ContentPages.open(activity, "maps/101", "You might also like");
        // row scrolls the recycler position by position, because only laid-out rows have views
        // whose texts can be searched.
        ContentPages.row(map.getView().findViewById(R.id.layout_view_content_vertical_recycler_view), "Desert Temple Hunt").performClick();
        // Waiting for the recommended upload's own description proves that a new page replaced the
        // map's.
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(ContentPages.shown(activity).getView()).contains("Find the five temples before sunset.")));
    }

    @Test
    public void anUploadTheServiceLacksShowsThePagesOwnError() {
        UTKActivity activity = AppRunner.start();
        // Id 999 is not in the seed, so open waits for the generic empty text instead of a name.
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/999", activity.getString(R.string.generic_empty));
        assertFalse(page.getView().findViewById(R.id.layout_view_content_layout).isShown());
    }

    @Test
    public void opensAScreenshotFullSizeTheVideoAndALinkOfTheDescription() throws Exception {
        UTKActivity activity = AppRunner.start();
        // postAs logs in as this user with the password "moderator-password" and sends its uid and
        // token along with the fields. Posting before the page opens lets the page load the
        // changed video and description.
        ContentPages.postAs("moderator", "4/401/update/video", "video_id", "dQw4w9WgXcQ");
        ContentPages.postAs("moderator", "4/401/update/description", "description",
                "Friendly survival server for 1.16. Warm up on [url=https://app-site.example/maps/102]our parkour map[/url].");
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = AppUtils.PACKAGE_YOUTUBE;
        // Registers a package under AppUtils.PACKAGE_YOUTUBE with Robolectric's package manager
        // before the page opens.
        shadowOf(activity.getPackageManager()).installPackage(youTube);
        ContentViewFragmentStatic page = ContentPages.open(activity, "servers/401", "Blocky Survival");

        ViewPager screenshots = page.getView().findViewById(R.id.layout_view_content_screenshot_viewpager);
        // Screenshots are added to the pager only after the page's data arrives.
        assertTrue(AppRunner.waitFor(() -> screenshots.getChildCount() > 0));
        screenshots.getChildAt(0).performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        // the full-size photo, with its download button
        ArrayList<View> download = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION makes the search match views by their content
        // description, which is how the download button is found.
        photo.getWindow().getDecorView().findViewsWithText(download, activity.getString(R.string.generic_download),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, download.size());
        // Dismissing the dialog leaves the page on top for the checks that follow.
        photo.dismiss();

        assertTrue(page.getView().findViewById(R.id.layout_view_content_video_thumbnail_overlay).isShown());
        ContentPages.click(page, R.id.layout_view_content_video_thumbnail_overlay);
        // started passes over other started activities, such as a permission request, until it
        // finds one with ACTION_VIEW.
        Intent video = AppRunner.started(activity, Intent.ACTION_VIEW);
        assertEquals(Uri.parse("https://youtu.be/dQw4w9WgXcQ"), video.getData());

        TextView description = page.getView().findViewById(R.id.layout_view_content_description);
        // The [url] tag is not shown as text; only its label remains, carried by a clickable span.
        assertEquals("Friendly survival server for 1.16. Warm up on our parkour map.", description.getText().toString());
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        // Clicking the span leads to the linked map's page, recognised by its seeded description.
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(ContentPages.shown(activity).getView()).contains("Twenty parkour levels in a green valley.")));
    }
}
