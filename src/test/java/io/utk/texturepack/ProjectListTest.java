/*
 * Tests the texture-pack creator's project list. New projects are extracted from a downloaded
 * template, and the template id depends on the installed game's version code. Projects are listed
 * newest first, renamed or deleted through a long-press menu, and opened from zips on the storage
 * or in the downloaded packs folder. Helpers fake an installed game, read a grid row's folder name
 * and send a long press. Storage is cleared before and after each test.
 */
package io.utk.texturepack;

import static io.utk.texturepack.TexturePackScreens.PROJECTS;
import static io.utk.AppRunner.choose;
import static io.utk.texturepack.TexturePackScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorListFragment;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The texture-pack creator's project list (from the home screen's entry): new, open, rename and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectListTest {

    @Before
    @After
    public void clear() {
        TexturePackScreens.clear();
    }

    @Test
    public void aNewProjectIsTheServicesTemplateExtractedUnderItsName() throws Exception {
        UTKActivity activity = TexturePackScreens.openProjectList();
        assertTrue(shown(activity) instanceof TexturePackCreatorListFragment);
        View list = shown(activity).getView();
        // A fresh list shows its nothing-found message.
        assertTrue(AppRunner.texts(list).contains(activity.getString(R.string.texturescreator_list_nothing_found)));

        TexturePackScreens.newProject(activity, "My Pack");
        File project = new File(PROJECTS, "My Pack");
        assertTrue(new File(project, "textures/blocks/stone.png").isFile());
        // The template is unpacked into the project, a .nomedia marker is added, and the
        // downloaded template.zip is removed afterwards.
        assertTrue(new File(project, ".nomedia").isFile());
        assertFalse(new File(project, "template.zip").exists());
        JSONObject header = new JSONObject(FileUtils.readFromFile(new File(project, "manifest.json"))).getJSONObject("header");
        assertEquals("My Pack", header.getString("name"));
        // The editor reports the template's 16x16 resolution.
        assertTrue(AppRunner.texts(shown(activity).getView()).contains("Resolution: 16x16"));

        TexturePackScreens.back(activity);
        assertTrue(AppRunner.texts(list).contains("My Pack"));
        // the name is taken now
        list.findViewById(R.id.layout_create_texturepack_list_new).performClick();
        AppRunner.enterAndConfirm("My Pack");
        assertEquals(activity.getString(R.string.texturescreator_list_name_picker_error_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PROJECTS.list().length);
    }

    @Test
    public void theTemplateFollowsTheInstalledGamesVersionAndAnOldGameGetsNone() {
        UTKActivity activity = TexturePackScreens.openProjectList();
        // Ion's debug log goes to a known tag, so the test can read the requested template URLs
        // back through `ShadowLog`.
        Ion.getDefault(activity).configure().setLogging("IonTest", Log.DEBUG);
        // Pairs of installed version code and the template id it should request. A version code of
        // 0 means no game installed. For example, 871000500 requests template 2.
        int[][] versionToTemplate = {{0, 871120004}, {871000500, 2}, {871060000, 8}, {871119999, 180}, {871200000, 871120004}};
        for (int[] each : versionToTemplate) {
            if (each[0] > 0) {
                installGame(activity, each[0]);
            }
            TexturePackScreens.newProject(activity, "Pack " + each[0]);
            List<String> requested = ShadowLog.getLogsForTag("IonTest").stream().map(log -> log.msg)
                    .filter(msg -> msg.contains("/template/")).collect(Collectors.toList());
            // The last template request must contain "/template/<id>:". The colon stops "2" from
            // also matching ids such as 20.
            assertTrue(requested.get(requested.size() - 1).contains("/texturepacks/download/template/" + each[1] + ":"));
            TexturePackScreens.back(activity);
        }

        // 871000499 is one below the lowest code in the table. Instead of a new project, the
        // outdated-game dialog appears, and the folder count stays at five.
        installGame(activity, 871000499);
        shown(activity).getView().findViewById(R.id.layout_create_texturepack_list_new).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.dialogText().contains(activity.getString(R.string.texturescreator_list_error_minecraft_outdated)));
        assertEquals(versionToTemplate.length, PROJECTS.list().length);
    }

    @Test
    public void projectsAreListedNewestFirstAndRenamedOrDeletedByALongPress() throws Exception {
        UTKActivity activity = TexturePackScreens.openProjectList();
        TexturePackScreens.newProject(activity, "Older");
        TexturePackScreens.back(activity);
        TexturePackScreens.newProject(activity, "Newer");
        TexturePackScreens.back(activity);
        // Older and Newer are created moments apart, so Older is backdated by an hour to make the
        // order certain.
        new File(PROJECTS, "Older").setLastModified(System.currentTimeMillis() - 3_600_000);
        // the list is read again when it shows again
        TexturePackScreens.newProject(activity, "Newest");
        TexturePackScreens.back(activity);
        GridView grid = shown(activity).getView().findViewById(R.id.gridView);
        assertEquals("Newest", name(grid, 0));
        assertEquals("Newer", name(grid, 1));
        assertEquals("Older", name(grid, 2));
        // each with its icon and its time
        View row = grid.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_create_texturepack_preview_iv).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.list_item_create_texturepack_date)).length() > 0);

        // Position 1 is "Newer". Its folder, its manifest name and its row all change to
        // "Renamed".
        longPress(grid, 1);
        choose(activity.getString(R.string.generic_rename));
        AppRunner.enterAndConfirm("Renamed");
        File renamed = new File(PROJECTS, "Renamed");
        assertTrue(new File(renamed, "textures/blocks/stone.png").isFile());
        assertFalse(new File(PROJECTS, "Newer").exists());
        JSONObject header = new JSONObject(FileUtils.readFromFile(new File(renamed, "manifest.json"))).getJSONObject("header");
        assertEquals("Renamed", header.getString("name"));
        assertTrue(AppRunner.texts(grid).contains("Renamed"));
        assertFalse(AppRunner.texts(grid).contains("Newer"));

        // Position 0 is "Newest". Deleting it removes both the folder and the row.
        longPress(grid, 0);
        choose(activity.getString(R.string.generic_delete));
        assertTrue(AppRunner.waitFor(() -> !new File(PROJECTS, "Newest").exists() && !AppRunner.texts(grid).contains("Newest")));
        assertEquals(2, PROJECTS.list().length);

        // the renamed project opens under its new name
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRunner.idle();
        assertEquals("Renamed", ((TexturePackCreatorFragment) shown(activity)).actionBarTitle());
    }

    @Test
    public void aPackOpensFromTheStorageOrTheDownloadedPacksAndOtherFilesAreRefused() throws Exception {
        UTKActivity activity = TexturePackScreens.openProjectList();
        // One template-built zip goes on the storage's top folder and one into the downloaded
        // packs folder.
        File onStorage = TexturePackScreens.templateZip(new File(Environment.getExternalStorageDirectory(), "Castle.zip"));
        TexturePackScreens.templateZip(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Forest.zip"));

        View list = shown(activity).getView();
        list.findViewById(R.id.layout_create_texturepack_list_open).performClick();
        choose(activity.getString(R.string.texturescreator_pick_sdcard));
        // Opening from the storage extracts a project named after the zip, and the zip itself
        // stays where it was.
        choose("Castle.zip");
        TexturePackScreens.waitLoaded(activity);
        assertEquals("Castle", ((TexturePackCreatorFragment) shown(activity)).actionBarTitle());
        assertTrue(new File(PROJECTS, "Castle/textures/items/apple.png").isFile());
        assertTrue(onStorage.isFile());
        TexturePackScreens.back(activity);

        list.findViewById(R.id.layout_create_texturepack_list_open).performClick();
        // The downloaded pack is chosen straight from the first chooser, without going through the
        // storage option.
        choose("Forest.zip");
        TexturePackScreens.waitLoaded(activity);
        assertTrue(new File(PROJECTS, "Forest/textures/items/apple.png").isFile());
        TexturePackScreens.back(activity);

        FileUtils.writeToFile(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "not a pack");
        list.findViewById(R.id.layout_create_texturepack_list_open).performClick();
        choose(activity.getString(R.string.texturescreator_pick_sdcard));
        choose("notes.txt");
        // Formatted with an empty detail, so the check matches the loading error whatever detail
        // follows.
        String error = activity.getString(R.string.texturescreator_loading_error, "");
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialogText().contains(error)));
    }

    private static void installGame(UTKActivity activity, int versionCode) {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        game.versionCode = versionCode;
        // Adds a package under the game's package name with the given version code to the shadow
        // package manager.
        shadowOf(activity.getPackageManager()).installPackage(game);
    }

    private static String name(GridView grid, int position) {
        // The grid's adapter items are the project folders themselves.
        return ((File) grid.getAdapter().getItem(position)).getName();
    }

    private static void longPress(GridView grid, int position) {
        // Calls the long-press listener directly, with the position also used as the id, then lets
        // the menu show.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        AppRunner.idle();
    }
}
