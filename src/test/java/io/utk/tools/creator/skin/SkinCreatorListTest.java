/*
 * Exercises the skin creator's list screen through the running app. Files written directly into
 * DIR must show up in the grid, and long-press menus rename and delete them. The New button makes
 * skins from the built-in template or from a random name fetched from the service, and Open loads
 * a skin from the gallery, from storage or from the folder. The gallery path runs through
 * pickFromGallery, which answers the app's chooser with a PNG served by Robolectric's content
 * resolver. The MediaStoreImages shadow then decodes that stream, so the size checks see the real
 * image.
 */
package io.utk.tools.creator.skin;

import static io.utk.tools.creator.skin.SkinScreens.DIR;
import static io.utk.AppRunner.choose;
import static io.utk.tools.creator.skin.SkinScreens.imageOf;
import static io.utk.tools.creator.skin.SkinScreens.pixel;
import static io.utk.tools.creator.skin.SkinScreens.read;
import static io.utk.tools.creator.skin.SkinScreens.shown;
import static io.utk.tools.creator.skin.SkinScreens.skin;
import static io.utk.tools.creator.skin.SkinScreens.writeSkin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragment;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorListFragment;
import io.utk.ui.activity.UTKActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The skin creator's list (from the home screen's entry): the skins folder, and the ways to a new skin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SkinCreatorListTest.MediaStoreImages.class)
public class SkinCreatorListTest {

    /** MediaStore's getBitmap as a device runs it (Robolectric's own answers a blank 100x100 image). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreImages {
        /**
         * Decodes whatever stream the resolver gives for the uri. With the streams registered in
         * pickFromGallery, that is the test's own PNG at its real size.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    @After
    public void clear() {
        SkinScreens.clear();
    }

    @Test
    public void listShowsTheSkinsWithPreviewsFollowsTheFolderRenamesAndDeletes() throws Exception {
        writeSkin("Steve", skin(64, 64));
        UTKActivity activity = SkinScreens.openSkinList();
        assertTrue(shown(activity) instanceof SkinCreatorListFragment);
        View screen = shown(activity).getView();
        GridView grid = screen.findViewById(R.id.gridView);
        assertTrue(AppRunner.texts(screen).contains("Steve"));
        // the front preview: the hat (second layer) over the head
        Bitmap front = imageOf(grid.getChildAt(0).findViewById(R.id.list_item_create_skin_preview_1));
        assertEquals(pixel(40 + 4, 8 + 4), front.getPixel(16 + 18, 18));

        // Alex is written while the list is shown, and waitForText passes only if the list picks
        // up the new file in the folder.
        writeSkin("Alex", skin(64, 32));
        assertTrue(AppRunner.waitForText(screen, "Alex"));

        // longPress finds Steve by file name, not by grid position.
        longPress(grid, "Steve");
        choose(activity.getString(R.string.generic_rename));
        AppRunner.enterAndConfirm("Hero");
        assertTrue(new File(DIR, "Hero.png").isFile());
        assertFalse(new File(DIR, "Steve.png").exists());
        // The grid updates after the file does, so the test waits for the new name to appear and
        // the old one to go.
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(screen).contains("Hero") && !AppRunner.texts(screen).contains("Steve")));

        longPress(grid, "Alex");
        choose(activity.getString(R.string.generic_delete));
        assertFalse(new File(DIR, "Alex.png").exists());
        assertTrue(AppRunner.waitFor(() -> !AppRunner.texts(screen).contains("Alex")));
        assertTrue(AppRunner.texts(screen).contains("Hero"));
    }

    @Test
    public void newSkinsComeFromTheBuiltInTemplateOrARandomNameOfTheService() {
        UTKActivity activity = SkinScreens.openSkinList();
        View screen = shown(activity).getView();
        // With no skins, the list shows its empty-state text.
        assertTrue(AppRunner.texts(screen).contains(activity.getString(R.string.skincreator_list_nothing_found)));

        String template = activity.getString(R.string.skincreator_create_dialog_human);
        screen.findViewById(R.id.layout_create_skin_list_new).performClick();
        choose(template);
        assertTrue(shown(activity) instanceof SkinCreatorFragment);
        SkinScreens.back(activity);
        // Back saves the skin under the template's display name, and its pixel (12, 12) must be
        // fully opaque, with alpha 255.
        Bitmap saved = read(new File(DIR, template + ".png"));
        assertEquals(64, saved.getHeight());
        assertEquals(255, saved.getPixel(12, 12) >>> 24);
        assertTrue(AppRunner.waitForText(screen, template));

        // a second one does not take the first one's file
        screen.findViewById(R.id.layout_create_skin_list_new).performClick();
        choose(template);
        SkinScreens.back(activity);
        // Both skins are in DIR, so the second one got a file name of its own.
        assertEquals(2, DIR.list().length);

        // random: a name from the service's list; its skin comes from an outside host (none here)
        screen.findViewById(R.id.layout_create_skin_list_new).performClick();
        choose(activity.getString(R.string.skincreator_create_dialog_random));
        // The success text formatted with an empty name is the toast's prefix, and whatever
        // follows it is the user name that was chosen.
        String loading = activity.getString(R.string.skincreator_random_success, "");
        assertTrue(AppRunner.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(loading)));
        List<String> seedUsers = Arrays.asList("admin", "moderator", "alice", "bob", "carol");
        // The name must be one of the accounts this test expects the service to hold.
        assertTrue(seedUsers.contains(ShadowToast.getTextOfLatestToast().substring(loading.length())));
        // No outside host is reachable here, so the download ends in the error dialog.
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialogText().contains(activity.getString(R.string.skincreator_download_error))));
    }

    @Test
    public void openTakesGalleryImagesOf64x64Or64x32OnlyAndTheFolderSkins() throws Exception {
        writeSkin("Steve", skin(64, 64));
        UTKActivity activity = SkinScreens.openSkinList();

        // an old (64x32) skin is converted; it is saved under a name of its own
        pickFromGallery(activity, skin(64, 32));
        // The 64x32 gallery image is converted and opened under the title My-Skin.
        assertEquals("My-Skin", ((SkinCreatorFragment) shown(activity)).actionBarTitle());
        SkinScreens.back(activity);
        Bitmap saved = read(new File(DIR, "My-Skin.png"));
        assertEquals(64, saved.getHeight());
        assertEquals(pixel(8, 8), saved.getPixel(8, 8));
        // (20, 52) lies on the left leg that conversion fills, so it is opaque.
        assertEquals(255, saved.getPixel(20, 52) >>> 24);
        pickFromGallery(activity, skin(64, 64));
        SkinScreens.back(activity);
        // Steve, My-Skin and the second pick make three files. My-Skin's pixel is unchanged, so
        // the second pick did not overwrite it.
        assertEquals(3, DIR.list().length);
        assertEquals(saved.getPixel(20, 52), read(new File(DIR, "My-Skin.png")).getPixel(20, 52));

        // any other size is refused, from the gallery and from the storage
        pickFromGallery(activity, skin(16, 16));
        assertTrue(shown(activity) instanceof SkinCreatorListFragment);
        // A 16x16 image keeps the list on screen, and the error names its size.
        assertTrue(AppRunner.dialogText().contains("instead of 16x16"));
        // The same size goes through the storage picker, this time from a file in external
        // storage.
        SkinScreens.write(new File(Environment.getExternalStorageDirectory(), "small.png"), skin(16, 16));
        shown(activity).getView().findViewById(R.id.layout_create_skin_list_open).performClick();
        choose(activity.getString(R.string.skincreator_pick_dialog_sdcard));
        choose("small.png");
        assertTrue(shown(activity) instanceof SkinCreatorListFragment);
        assertTrue(AppRunner.dialogText().contains(activity.getString(R.string.skincreator_pick_error_invalid_image_size, 16, 16)));

        // a skin of the folder
        shown(activity).getView().findViewById(R.id.layout_create_skin_list_open).performClick();
        // The folder list offers the skin by its name without .png.
        choose("Steve");
        assertEquals("Steve", ((SkinCreatorFragment) shown(activity)).actionBarTitle());
    }

    private static void longPress(GridView grid, String name) {
        // Searches the adapter for the file name, then calls the long-click listener directly and
        // idles so its menu is up for choose().
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((File) adapter.getItem(i)).getName().equals(name + ".png")) {
                grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
                AppRunner.idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Open, the gallery, and the gallery app answers with the image. */
    private static void pickFromGallery(UTKActivity activity, Bitmap image) {
        shown(activity).getView().findViewById(R.id.layout_create_skin_list_open).performClick();
        choose(activity.getString(R.string.skincreator_pick_dialog_gallery));
        // The app starts a chooser, and the intent wrapped in its EXTRA_INTENT is the GET_CONTENT
        // request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is served as PNG bytes, the way a gallery delivers a file.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime makes each call's uri new, so every pick gets its own freshly registered,
        // unread stream.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the uri as the gallery's answer; idle then lets the app load the
        // image and act on it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        AppRunner.idle();
    }
}
