/*
 * Edits an upload's details and posts new versions through the edit screen as alice, then reads
 * the service to confirm what was stored. openEdit and the version test reach EditContentTabs from
 * a page's edit button, and page picks a tab's fragment out of the tabs' child fragments. The
 * version test first writes a world folder and a mod folder into MapUtil.MAP_DIRECTORY and
 * ContentUtil.MOD_DIRECTORY, which the file picker then lists.
 */
package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.EditContentTabs;
import io.utk.ui.fragment.UpdateContentFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Editing an upload: its details, and a new version of its file. */
@RunWith(RobolectricTestRunner.class)
public class EditContentTest {

    private static EditContentTabs openEdit(UTKActivity activity) throws Exception {
        ContentPages.loginAs(activity, "alice");
        ContentPages.click(ContentPages.open(activity, "maps/101", "Sky Castle"), R.id.layout_view_content_btn_edit);
        return (EditContentTabs) ContentPages.shown(activity);
    }

    /**
     * Returns the first child fragment of the type; only fragments the pager has created are
     * found, which is why the version test idles after switching tabs.
     */
    private static <T extends Fragment> T page(EditContentTabs tabs, Class<T> type) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static JSONObject map() {
        // Reads map 101 through the nocache path; optJSONArray and optJSONObject return null
        // instead of throwing when a key is absent.
        return ContentPages.get("nocache/maps/101").optJSONArray("maps").optJSONObject(0);
    }

    @Test
    public void savesTheChangedDetails() throws Exception {
        UTKActivity activity = AppRunner.start();
        EditContentTabs tabs = openEdit(activity);
        Fragment details = page(tabs, EditContentTabs.DetailsFragment.class);
        ((TextInputLayout) details.getView().findViewById(R.id.layout_edit_content_details_name)).getEditText().setText("Sky Castle Deluxe");
        ((TextInputLayout) details.getView().findViewById(R.id.layout_edit_content_details_description)).getEditText()
                .setText("A floating castle with a moat and a drawbridge.");
        // Saving ends in the edit_content_saved toast, and only after it is the service read.
        ContentPages.click(details, R.id.layout_edit_content_details_save_btn);
        assertTrue(AppRunner.waitFor(() -> activity.getString(R.string.edit_content_saved).equals(ShadowToast.getTextOfLatestToast())));
        // Each map() call sends its own GET.
        assertEquals("Sky Castle Deluxe", map().getString("name"));
        assertEquals("A floating castle with a moat and a drawbridge.", map().getString("description"));
    }

    /** A world folder of the game, or a mod folder of the app, is zipped and sent as the new version. */
    // in a language with digits of its own, which the service's links do not take
    @Config(qualifiers = "ar")
    @Test
    public void postsANewVersionFromALocalWorldOrModFolder() throws Exception {
        // The folders are written before the app starts, so the picker finds them.
        File world = new File(MapUtil.MAP_DIRECTORY, "castle2");
        assertTrue(world.mkdirs());
        Files.write(new File(world, "levelname.txt").toPath(), "Sky Castle 2".getBytes());
        byte[] db = new byte[4096];
        // Seed 1 makes the 4096 random bytes the same on every run.
        new Random(1).nextBytes(db);
        Files.write(new File(world, "level.dat").toPath(), db);
        File mod = new File(ContentUtil.MOD_DIRECTORY, "minimap2");
        assertTrue(mod.mkdirs());
        Files.write(new File(mod, "minimap.js").toPath(), "function newLevel() { clientMessage(\"Mini Map 1.1\"); }".getBytes());

        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "alice");
        String[][] cases = {
                // page, its name, the local folder's name in the picker, its zip, the version
                {"maps/101", "Sky Castle", "Sky Castle 2", "castle2.zip", "1.3.0"},
                {"mods/202", "Mini Map", "minimap2", "minimap2.zip", "1.1.0"},
        };
        for (String[] c : cases) {
            ContentPages.click(ContentPages.open(activity, c[0], c[1]), R.id.layout_view_content_btn_edit);
            EditContentTabs tabs = (EditContentTabs) ContentPages.shown(activity);
            ((ViewPager) tabs.getView().findViewById(R.id.pager)).setCurrentItem(1);
            AppRunner.idle();
            UpdateContentFragment update = page(tabs, UpdateContentFragment.class);
            ContentPages.click(update, R.id.layout_update_content_file_choose_btn);
            // A world is listed by the name in its levelname.txt and a mod by its folder name.
            ContentPages.choose(c[2]);
            // Choosing a folder zips it, so the shown path must name castle2.zip or minimap2.zip.
            assertTrue(c[0], AppRunner.waitFor(() -> ContentPages.text(update, R.id.layout_update_content_file_path).contains(c[3])));
            // split takes a regex, so the dot is escaped: "1.3.0" gives 1, 3 and 0 for the three
            // version fields.
            String[] version = c[4].split("\\.");
            int[] fields = {R.id.layout_update_content_version_1, R.id.layout_update_content_version_2, R.id.layout_update_content_version_3};
            for (int i = 0; i < 3; i++) {
                ((EditText) update.getView().findViewById(fields[i])).setText(version[i]);
            }
            ((FloatLabeledEditText) update.getView().findViewById(R.id.layout_update_content_changelog)).getEditText()
                    .setText("New in " + c[4] + ": more of everything.");
            ContentPages.click(update, R.id.layout_update_content_submit_btn);
            // The toast is matched against the literal "Updated!", not a string resource.
            assertTrue(AppRunner.waitFor(() -> "Updated!".equals(ShadowToast.getTextOfLatestToast())));
            // Resetting the toasts keeps the second case from passing on the first case's toast.
            ShadowToast.reset();
            // maps/101 becomes 1/101/versions and mods/202 becomes 2/202/versions.
            JSONObject latest = ContentPages.get(c[0].replace("maps/", "1/").replace("mods/", "2/") + "/versions")
                    .getJSONArray("versions").getJSONObject(0);
            // The first entry must be the version just posted, with its changelog.
            assertEquals(c[4], latest.getString("versionName"));
            assertEquals("New in " + c[4] + ": more of everything.", latest.getString("changelog"));
        }
    }
}
