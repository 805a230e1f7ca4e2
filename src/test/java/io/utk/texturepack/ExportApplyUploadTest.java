/*
 * Tests the ways the texture-pack editor passes a project on: it exports it to a zip, applies it
 * into the game's resource-pack folder and pack list, and uploads or shares it as a zip. Every
 * test clears the texture-pack folders and the game folder's parent before and after it runs, then
 * opens the editor on a new project. Export, upload and share are checked by reading their zips
 * back with ZipFile. Apply is checked through the game's JSON list and each pack's manifest uuid.
 * Waits poll toasts, dialogs and shown texts, because the app's work finishes later.
 */
package io.utk.texturepack;

import static io.utk.texturepack.TexturePackScreens.click;
import static io.utk.texturepack.TexturePackScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** What the texture-pack editor does with a pack: export it as a zip, apply it to the game, upload it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportApplyUploadTest {
    /**
     * The game's resource-pack folder and its list of active packs, as ResourcePackUtils resolves
     * them.
     */
    private static final File PACKS = ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY;
    private static final File LIST = ResourcePackUtils.MINECRAFTPE_RESOURCES_LIST;

    @Before
    @After
    public void clear() {
        TexturePackScreens.clear();
    }

    @Test
    public void exportWritesAZipWithThePackAtItsRoot() throws Exception {
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");
        click(activity, R.id.layout_create_texturepack_export);
        // Export asks for a file name, and Castle becomes Castle.zip in the texture-pack folder.
        AppRunner.enterAndConfirm("Castle");
        File zip = new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Castle.zip");
        // String.valueOf turns a missing toast (null) into the text null, so the poll keeps
        // failing until the toast appears instead of throwing.
        assertTrue(AppRunner.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Texture Pack exported to " + zip.getAbsolutePath())));
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            // The entry names are collected so the expected files can be matched at the zip's
            // root, not under a project folder.
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        for (String expected : new String[]{"manifest.json", "pack_icon.png", "textures.list", "textures/blocks/dirt.png",
                "textures/items/apple.png", "textures/models/armor/iron_1.png", "textures/painting/kz.png"}) {
            assertTrue(expected + " in " + names, names.contains(expected));
        }
        // The .nomedia marker must be left out of the zip.
        assertFalse(names.contains(".nomedia"));
    }

    @Test
    public void applyCopiesThePackIntoTheGameAndPutsItFirstInTheGamesList() throws Exception {
        // Seeds the list with one other pack, so the applied pack must be put in front of it and
        // not replace it.
        FileUtils.writeToFile(LIST, "[{\"pack_id\":\"0a7e0b4c-1d2f-4e3a-9b8c-7d6e5f4a3b2c\",\"version\":[1,0,0]}]");
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");

        click(activity, R.id.layout_create_texturepack_apply);
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialogText().contains(activity.getString(R.string.texturescreator_apply_success_body))));
        File applied = new File(PACKS, "My Pack");
        assertTrue(new File(applied, "textures/blocks/dirt.png").isFile());
        JSONArray list = new JSONArray(FileUtils.readFromFile(LIST));
        // Two entries: the new pack first, under its manifest uuid, and the seeded pack second.
        assertEquals(2, list.length());
        assertEquals(uuid(applied), list.getJSONObject(0).getString("pack_id"));
        assertEquals("0a7e0b4c-1d2f-4e3a-9b8c-7d6e5f4a3b2c", list.getJSONObject(1).getString("pack_id"));

        // once more: keep both, a copy under a name of its own
        AppRunner.dialog().dismiss();
        // Applying again finds My Pack already present and asks what to do; the negative button
        // keeps both packs.
        click(activity, R.id.layout_create_texturepack_apply);
        answer(activity, Dialog.BUTTON_NEGATIVE);
        File[] both = PACKS.listFiles();
        assertEquals(2, both.length);
        // The order of listFiles is not fixed, so the copy is whichever entry is not the first
        // applied folder.
        File copy = both[0].equals(applied) ? both[1] : both[0];
        assertTrue(copy.getName().startsWith("My Pack-"));
        list = new JSONArray(FileUtils.readFromFile(LIST));
        // Three entries now, with the copy put first under its own uuid.
        assertEquals(3, list.length());
        assertEquals(uuid(copy), list.getJSONObject(0).getString("pack_id"));

        // and again: overwrite the first; it goes first in the list under the id of its manifest
        AppRunner.dialog().dismiss();
        click(activity, R.id.layout_create_texturepack_apply);
        // The positive button overwrites My Pack, so no folder and no list entry is added, but its
        // uuid moves back to the front ahead of the copy.
        answer(activity, Dialog.BUTTON_POSITIVE);
        assertEquals(2, PACKS.list().length);
        list = new JSONArray(FileUtils.readFromFile(LIST));
        assertEquals(3, list.length());
        assertEquals(uuid(applied), list.getJSONObject(0).getString("pack_id"));
        assertEquals(uuid(copy), list.getJSONObject(1).getString("pack_id"));
    }

    @Test
    public void uploadOpensTheUploadFormWithThePackExportedAsAZip() throws Exception {
        // Upload needs a signed-in user, so the app is started as alice before the project list
        // opens.
        UTKActivity activity = TexturePackScreens.openProjectList(AppRunner.startAs("alice", "alice-password"));
        TexturePackScreens.newProject(activity, "My Pack");
        click(activity, R.id.layout_create_texturepack_upload);
        assertTrue(AppRunner.waitFor(() -> shown(activity) instanceof AddContentTabs));
        // The export goes to tp_exported in the cache, under a name that begins with My Pack-;
        // only this prefix is fixed, so only the prefix is matched.
        String exported = new File(activity.getExternalCacheDir(), "tp_exported/My Pack-").getAbsolutePath();
        View form = shown(activity).getView();
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(form).stream().anyMatch(t -> t.startsWith(exported))));
        // the path and the size
        String shownPath = AppRunner.texts(form).stream().filter(t -> t.startsWith(exported)).findFirst().get();
        // The form shows the path followed by the size in parentheses, so cutting at the last " ("
        // leaves just the path.
        File zip = new File(shownPath.substring(0, shownPath.lastIndexOf(" (")));
        assertTrue(zip.getName().endsWith(".zip"));
        try (ZipFile file = new ZipFile(zip)) {
            assertTrue(file.getEntry("textures/blocks/dirt.png") != null);
        }
    }

    @Test
    public void shareExportsThePackAndSendsTheZipAsALinkOfTheAppsFileProvider() throws Exception {
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");
        // Lets the app's file provider resolve the app's folders in this test, so the share can
        // build a content URI.
        AppRunner.fileProviderServesTheAppsFolders();
        click(activity, R.id.layout_create_texturepack_share);
        Intent sent = AppRunner.started(activity, Intent.ACTION_SEND);
        Uri zip = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // a content link (a file link would end the app on Android 7 and later)
        String shared = "content://io.utk.android.fileprovider/shared/tp_exported/";
        // The space in My Pack is percent-encoded in the URI, so the prefix must be passed through
        // Uri.encode before it is compared.
        assertTrue(zip.toString(), zip.toString().startsWith(shared + Uri.encode("My Pack-")));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // getLastPathSegment returns the decoded name, which can be joined to the cache folder to
        // open the zip.
        try (ZipFile file = new ZipFile(new File(activity.getExternalCacheDir(), "tp_exported/" + zip.getLastPathSegment()))) {
            assertTrue(file.getEntry("textures/blocks/dirt.png") != null);
        }
    }

    /** The header uuid of the pack's manifest. */
    private static String uuid(File pack) throws Exception {
        return new JSONObject(FileUtils.readFromFile(new File(pack, "manifest.json"))).getJSONObject("header").getString("uuid");
    }

    /** Answers the overwrite question, then waits for the applied message. */
    private static void answer(UTKActivity activity, int button) {
        // The question is the dialog on top, and its text must name the pack.
        AlertDialog question = (AlertDialog) AppRunner.dialog();
        assertTrue(AppRunner.dialogText().contains(activity.getString(R.string.texturescreator_apply_overwrite_dialog_body, "My Pack")));
        question.getButton(button).performClick();
        // The wait needs a new dialog, not the question itself, that shows the success body.
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialog() != question
                && AppRunner.dialogText().contains(activity.getString(R.string.texturescreator_apply_success_body))));
    }
}
