/*
 * Tests the list of content on the device against real files. Each test writes fixture files into
 * the game's and the app's folders and then starts the app. It shows the list fragment for a
 * content type number in the activity's content frame and reads the row names through the adapter.
 * Taps on world and server rows reach the game through the package manager, and items are deleted
 * only after a confirmation. The folders are wiped before every test because their paths are fixed
 * statically and would otherwise carry files from one test into the next.
 */
package io.utk.localcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.ListView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.LocalContentFragment;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The content on the device, a list a type (LocalContentFragment, shown in the app's content frame as a screen
 * would show it: nothing in the app opens it yet): it lists what ContentUtil finds, opens the game and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalContentTest {
    /**
     * Assigned in each test only after its files are written. The helpers depend on it, so they
     * must not run before AppRunner.start().
     */
    private UTKActivity activity;

    /** The game's and the app's folders start empty (their paths are fixed when the classes load). */
    @Before
    public void emptyTheFolders() {
        FileUtils.deleteRecursive(MapUtil.MAP_DIRECTORY);
        FileUtils.deleteRecursive(ContentUtil.UTK_DIRECTORY);
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created so that nested fixtures such as w1/levelname.txt can be
        // written. Files.write replaces an existing file, and the text is encoded in the platform
        // default charset.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private ListView show(int contentType) {
        // The tag includes the type, so each type is shown as its own fragment. idle lets the
        // transaction commit and the list fill. The root view is cast to ListView, so the
        // fragment's whole view must be the list.
        activity.switchFragments(LocalContentFragment.newInstance(contentType), "type" + contentType);
        AppRunner.idle();
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A fresh row view is built from the adapter for every position instead of reading the
        // on-screen children, so rows outside the laid-out area are counted too.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getAdapter().getView(i, null, list).<android.widget.TextView>findViewById(
                    R.id.list_item_local_content_name).getText().toString());
        }
        return names;
    }

    private static void tapInDialog(String text) {
        // Labels are compared with equals against the adapter's item, so they must match exactly.
        // A label that is not found fails with that label as the message.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(items.getItemAtPosition(i))) {
                items.performItemClick(items.getChildAt(i), i, i);
                AppRunner.idle();
                return;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void listsEachTypeThatIsOnTheDevice() throws Exception {
        // One fixture per content type. A world is named by the text of its levelname.txt with the
        // trailing newline dropped, and the _trash world must not be listed.
        write(new File(MapUtil.MAP_DIRECTORY, "w1/levelname.txt"), "Sunny Isle\n");
        write(new File(MapUtil.MAP_DIRECTORY, "_trash/levelname.txt"), "Skipped");
        write(new File(ContentUtil.MOD_DIRECTORY, "Jetpacks/jetpack.js"), "// fly");
        write(new File(ContentUtil.SKIN_DIRECTORY, "Pirate.png"), "png");
        write(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Crisp.zip"), "zip");
        activity = AppRunner.start();
        // Servers are not files, so this one is added through LocalServer after the start.
        LocalServer.addServer(new LocalServer(null, 201, "Hub City", "hub.example", 19132));

        // The names show how each type lists its content: skins drop the .png extension, while
        // texture packs keep .zip.
        assertEquals("[Sunny Isle]", names(show(1)).toString());
        assertEquals("[Jetpacks]", names(show(2)).toString());
        assertEquals("[Hub City]", names(show(4)).toString());
        assertEquals("[Pirate]", names(show(5)).toString());
        assertEquals("[Crisp.zip]", names(show(6)).toString());
    }

    @Test
    public void opensTheGameForAWorldAndAServer() throws Exception {
        write(new File(MapUtil.MAP_DIRECTORY, "w2/levelname.txt"), "Cave World");
        activity = AppRunner.start();
        LocalServer.addServer(new LocalServer(null, 202, "Lobby", "lobby.example", 19133));
        ListView worlds = show(1);
        // Tapping a world opens a dialog. Play with no launchable game only shows a toast.
        worlds.performItemClick(worlds.getChildAt(0), 0, 0);
        AppRunner.idle();
        tapInDialog("Play");
        assertEquals("Minecraft PE not installed", ShadowToast.getTextOfLatestToast());

        ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
        // Registering the game's main activity with a launcher filter lets the package manager
        // resolve it, so the second Play starts exactly that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher());
        worlds.performItemClick(worlds.getChildAt(0), 0, 0);
        AppRunner.idle();
        tapInDialog("Play");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());

        ListView servers = show(4);
        // A server row needs no dialog: the tap starts an intent at once. Its data adds the server
        // as name|host:port, with | and : percent-encoded.
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        Intent addServer = shadowOf(activity).getNextStartedActivity();
        assertEquals("minecraft://?addExternalServer=Lobby%7Clobby.example%3A19133", addServer.getDataString());
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    @Test
    public void deletesAnItemOnceConfirmed() throws Exception {
        File world = new File(MapUtil.MAP_DIRECTORY, "w3");
        // The world gets a file nested in a subfolder, so deleting it would have to be recursive.
        write(new File(world, "db/CURRENT"), "MANIFEST-000001");
        File mod = new File(ContentUtil.MOD_DIRECTORY, "Boats");
        write(new File(mod, "boats.js"), "// sail");
        activity = AppRunner.start();

        ListView mods = show(2);
        // Mods are deleted on a long press, and the confirmation text names the item.
        mods.getOnItemLongClickListener().onItemLongClick(mods, mods.getChildAt(0), 0, 0);
        AppRunner.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.texts(confirm.getWindow().getDecorView()).contains("Delete Boats?"));
        // button1 is the positive button. The test then polls until the list is empty instead of
        // idling once.
        confirm.findViewById(android.R.id.button1).performClick();
        assertTrue(AppRunner.waitFor(() -> mods.getCount() == 0));
        assertFalse(mod.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        ListView worlds = show(1);
        worlds.performItemClick(worlds.getChildAt(0), 0, 0);
        AppRunner.idle();
        tapInDialog("Delete from device");
        // button2 is the negative button, so cancelling must leave the world folder in place.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        AppRunner.idle();
        assertTrue(world.exists());
    }
}
