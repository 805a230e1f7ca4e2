/*
 * Tests the skin editor under Robolectric with native graphics. Each test writes a 64x64 skin
 * through SkinScreens, opens it from the skin list and acts on the fragment shown on top. The
 * first test checks the four-side preview with and without the overlay, the six faces of a part in
 * the pixel editor, and the upload form. The other two check that apply and share write the skin
 * PNG back before handing it to BlockLauncher or to a send intent with a file-provider content
 * link. Pixel checks compare against SkinScreens.pixel for a given skin coordinate.
 */
package io.utk.tools.creator.skin;

import static io.utk.tools.creator.skin.SkinScreens.DIR;
import static io.utk.tools.creator.skin.SkinScreens.currentPage;
import static io.utk.tools.creator.skin.SkinScreens.imageOf;
import static io.utk.tools.creator.skin.SkinScreens.pixel;
import static io.utk.tools.creator.skin.SkinScreens.read;
import static io.utk.tools.creator.skin.SkinScreens.shown;
import static io.utk.tools.creator.skin.SkinScreens.skin;
import static io.utk.tools.creator.skin.SkinScreens.writeSkin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.creator.skin.ui.fragment.SkinApplyFragment;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragment;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.features.upload.AddContentTabs;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The skin editor, opened from the list: its preview, the parts' faces, upload and apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCreatorTest {

    /**
     * Runs before and after every test, so each test begins and ends with SkinScreens.clear.
     */
    @Before
    @After
    public void clear() {
        SkinScreens.clear();
    }

    /** The list, then a tap on the skin. */
    static UTKActivity openEditor(String name) throws Exception {
        // The skin is written before the list opens, so the list shows it; the tap then goes to
        // the grid's first child at position 0.
        writeSkin(name, skin(64, 64));
        UTKActivity activity = SkinScreens.openSkinList();
        GridView grid = shown(activity).getView().findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRunner.idle();
        return activity;
    }

    @Test
    public void editorShowsFourSidesWithTheOverlaySwitchOpensAPartsSixFacesAndUploadsThePng() throws Exception {
        UTKActivity activity = openEditor("Steve");
        // After logging in once the app has started, initAccounts makes the activity take up the
        // account before the upload.
        AppRunner.login("alice", "alice-password");
        activity.initAccounts();
        SkinCreatorFragment editor = (SkinCreatorFragment) shown(activity);
        assertEquals("Steve", editor.actionBarTitle());
        View screen = editor.getView();

        ViewPager sides = screen.findViewById(R.id.layout_skin_preview_viewpager);
        assertEquals(4, sides.getAdapter().getCount());
        // Four sides, starting at index 2, which the following check treats as the front.
        assertEquals(2, sides.getCurrentItem());
        // the front: the hat over the head; without the overlay the face itself
        assertEquals(pixel(40 + 4, 8 + 4), imageOf(currentPage(sides)).getPixel(16 + 18, 18));
        screen.findViewById(R.id.layout_skin_preview_checkbox_overlay).performClick();
        AppRunner.idle();
        assertEquals(pixel(8 + 4, 8 + 4), imageOf(currentPage(sides)).getPixel(4 + 4, 4));
        // Left moves the preview back by one side, from 2 to 1.
        screen.findViewById(R.id.layout_skin_preview_left).performClick();
        AppRunner.idle();
        assertEquals(1, sides.getCurrentItem());

        // The hat part opens in the pixel editor with one pager page per face.
        screen.findViewById(R.id.layout_create_skin_part_hat_container).performClick();
        AppRunner.idle();
        ViewPager faces = shown(activity).getView().findViewById(R.id.layout_pixel_editor_viewpager);
        assertTrue(shown(activity) instanceof PixelEditorFragment);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < faces.getAdapter().getCount(); i++) {
            titles.append(faces.getAdapter().getPageTitle(i)).append(' ');
        }
        // Six faces in this order, with Front at index 2 selected first.
        assertEquals("Top Bottom Front Back Right Left ", titles.toString());
        assertEquals(2, faces.getCurrentItem());
        SkinScreens.back(activity);

        // Upload opens the form with the skin's PNG path; the test polls because the form fills in
        // later.
        screen.findViewById(R.id.layout_create_skin_upload).performClick();
        AppRunner.idle();
        assertTrue(shown(activity) instanceof AddContentTabs);
        String png = new File(DIR, "Steve.png").getAbsolutePath();
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(shown(activity).getView()).stream().anyMatch(t -> t.startsWith(png))));
    }

    @Test
    public void applySavesTheSkinThenHandsItToBlockLauncher() throws Exception {
        UTKActivity activity = openEditor("Steve");
        // Apply opens a screen that reports BlockLauncher missing, because no such package is
        // installed yet.
        shown(activity).getView().findViewById(R.id.layout_create_skin_apply).performClick();
        AppRunner.idle();
        assertTrue(shown(activity) instanceof SkinApplyFragment);
        View screen = shown(activity).getView();
        assertTrue(AppRunner.texts(screen).contains(activity.getString(R.string.skincreator_apply_blocklauncher_not_found)));
        File png = new File(DIR, "Steve.png");
        // Deleted so a later read shows that the final apply wrote the file again.
        png.delete();
        // Drains the activities started so far, so the checks below see only what the apply button
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the start's permission request
        }

        screen.findViewById(R.id.layout_apply_skin_btn_blocklauncher).performClick();
        assertEquals("BlockLauncher is not installed on your device!", ShadowToast.getTextOfLatestToast());
        // Without the package, the button only shows a toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        png.delete();

        PackageInfo blockLauncher = new PackageInfo();
        blockLauncher.packageName = "net.zhuoweizhang.mcpelauncher";
        // Installing a package of this name in the shadow package manager makes the app see
        // BlockLauncher as present.
        shadowOf(activity.getPackageManager()).installPackage(blockLauncher);
        screen.findViewById(R.id.layout_apply_skin_btn_blocklauncher).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_SKIN", intent.getAction());
        assertEquals("image/png", intent.getType());
        // The data is the plain file path, and the re-read file has the skin's colour at 8, 8, so
        // apply saved the skin before handing it on.
        assertEquals(png.getAbsolutePath(), intent.getData().toString());
        assertEquals(pixel(8, 8), read(png).getPixel(8, 8));
    }

    @Test
    public void shareSavesTheSkinAndSendsItAsALinkOfTheAppsFileProvider() throws Exception {
        UTKActivity activity = openEditor("Steve");
        File png = new File(DIR, "Steve.png");
        // Deleted so the pixel check at the end shows that share wrote the file.
        png.delete();
        AppRunner.fileProviderServesTheAppsFolders();
        shown(activity).getView().findViewById(R.id.layout_create_skin_share).performClick();
        Intent sent = AppRunner.started(activity, Intent.ACTION_SEND);
        // a content link (a file link would end the app on Android 7 and later)
        assertEquals(Uri.parse("content://io.utk.android.fileprovider/utk/skins/Steve.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(pixel(8, 8), read(png).getPixel(8, 8));
    }
}
