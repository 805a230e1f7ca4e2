/*
 * Tests the texture-pack editor on a freshly made project under Robolectric with native graphics,
 * so that bitmaps decode and their pixels can be compared. Each test starts from empty
 * texture-pack folders and opens the editor on a new project through TexturePackScreens. It then
 * walks a part list into the pixel editor, taps one pixel with the brush and goes back twice, and
 * the edit is then written to its PNG. Saving finishes later, so file checks poll with
 * AppRunner.waitFor and pixelOf, which yields 0 while a file cannot be decoded. The tests cover
 * renaming, the icon pick and crop, block and item search, painting sheets and armor faces.
 */
package io.utk.texturepack;

import static io.utk.texturepack.TexturePackScreens.PROJECTS;
import static io.utk.texturepack.TexturePackScreens.back;
import static io.utk.texturepack.TexturePackScreens.click;
import static io.utk.texturepack.TexturePackScreens.easel;
import static io.utk.texturepack.TexturePackScreens.paint;
import static io.utk.texturepack.TexturePackScreens.read;
import static io.utk.texturepack.TexturePackScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soundcloud.android.crop.Crop;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.creator.texturepack.ui.fragment.PartListFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragment;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The texture-pack editor on a new project: name, icon, the part lists into the pixel editor, saving back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /** The pixel editor's brush colour at first. */
    static final int ORANGE = 0xffff8800;

    /**
     * Runs both before and after each test, because the app's static folder paths are shared by
     * all tests in the JVM and leftovers would leak into the next test.
     */
    @Before
    @After
    public void clear() {
        TexturePackScreens.clear();
    }

    @Test
    public void theNameAndTheIconAreChangedOnThePack() throws Exception {
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");
        View editor = shown(activity).getView();
        // Dirt is edited once under the old name, so the rename must carry this edit along; it is
        // checked at 3, 3 further down.
        editDirt(activity, 3, 3);
        click(activity, R.id.layout_create_texturepack_name_edit_clickable_area);
        // Types the new name into the rename dialog and confirms it; the project folder is
        // expected to move from My Pack to Castle.
        AppRunner.enterAndConfirm("Castle");
        File project = new File(PROJECTS, "Castle");
        assertFalse(new File(PROJECTS, "My Pack").exists());
        // the parts are edited in the renamed folder
        editDirt(activity, 5, 5);
        File dirt = new File(project, "textures/blocks/dirt.png");
        // The poll on 5, 5 shows that the second edit landed in the renamed folder, and the read
        // of 3, 3 on the next line shows that the first edit moved with it.
        assertTrue(AppRunner.waitFor(() -> TexturePackScreens.pixelOf(dirt, 5, 5) == ORANGE));
        assertEquals(ORANGE, read(dirt).getPixel(3, 3));
        assertFalse(new File(PROJECTS, "My Pack").exists());
        // The manifest header name, the editor's visible texts and the action-bar title must all
        // follow the rename.
        JSONObject header = new JSONObject(FileUtils.readFromFile(new File(project, "manifest.json"))).getJSONObject("header");
        assertEquals("Castle", header.getString("name"));
        assertTrue(AppRunner.texts(editor).contains("Castle"));
        assertEquals("Castle", activity.getSupportActionBar().getTitle().toString());

        // the icon: the app's picker, then the crop, then 64x64
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.layout_create_texturepack_iv_icon);
        // The pick is started for a result with the app's own action; the test answers it itself
        // with the path of a 200x200 red PNG under the extra single_path.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals("luminous.ACTION_PICK", pick.intent.getAction());
        File picked = new File(activity.getExternalCacheDir(), "photo.png");
        save(filled(200, 200, Color.RED), picked);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("single_path", picked.getPath()));
        AppRunner.idle();
        // A successful pick leads on to the crop screen. The test writes a 150x150 blue PNG to the
        // crop's output URI and returns that URI.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        save(filled(150, 150, Color.BLUE), new File(cropped.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        AppRunner.idle();
        // The 150x150 crop must be scaled to 64x64 and saved as pack_icon.png. Blue at 10, 50
        // shows that the crop was used and not the red pick.
        Bitmap icon = read(new File(project, "pack_icon.png"));
        assertEquals(64, icon.getWidth());
        assertEquals(64, icon.getHeight());
        assertEquals(Color.BLUE, icon.getPixel(10, 50));
        // The editor's ImageView must show the same new icon, not only the file on disk.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) editor.findViewById(R.id.layout_create_texturepack_iv_icon)).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(10, 50));
    }

    @Test
    public void blocksAndItemsAreFoundBySearchAndTheirEditsSavedToTheirFiles() {
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");
        // These paths use the original name, because this test does not rename.
        File dirt = new File(PROJECTS, "My Pack/textures/blocks/dirt.png");
        File stone = new File(PROJECTS, "My Pack/textures/blocks/stone.png");
        // Kept so the test can show that editing dirt leaves stone untouched.
        int stoneBefore = read(stone).getPixel(3, 3);

        click(activity, R.id.layout_create_texturepack_blocks);
        assertTrue(shown(activity) instanceof PartListFragment);
        RecyclerView grid = shown(activity).getView().findViewById(R.id.layout_searchable_grid_recycler_view);
        // The template's block list holds three entries before any search.
        assertTrue(AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3));
        ((EditText) shown(activity).getView().findViewById(R.id.layout_searchable_grid_edit_text)).setText("DIR");
        // DIR must narrow the list to the single dirt entry, so the filter ignores case. Both the
        // adapter count and the laid-out children are polled, because filtering and layout finish
        // later.
        assertTrue(AppRunner.waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1));
        AppRunner.click(grid, "dirt");
        assertTrue(shown(activity) instanceof PixelEditorFragment);
        // A block is 16x16; paint turns pixel 3, 3 into a touch at the centre of that cell on the
        // easel.
        paint(easel(activity), 16, 16, 3, 3);
        // The first back leaves the pixel editor, which saves, and the second leaves the list for
        // the pack editor.
        back(activity);
        back(activity);
        assertTrue(shown(activity) instanceof TexturePackCreatorFragment);
        assertTrue(AppRunner.waitFor(() -> TexturePackScreens.pixelOf(dirt, 3, 3) == ORANGE));
        // The neighbouring pixel must not be orange, so the tap coloured only one cell.
        assertNotEquals(ORANGE, read(dirt).getPixel(4, 3));
        assertEquals(stoneBefore, read(stone).getPixel(3, 3));

        File apple = new File(PROJECTS, "My Pack/textures/items/apple.png");
        click(activity, R.id.layout_create_texturepack_items);
        RecyclerView items = shown(activity).getView().findViewById(R.id.layout_searchable_grid_recycler_view);
        // The template's item list lays out two entries.
        assertTrue(AppRunner.waitFor(() -> items.getAdapter() != null && items.getChildCount() == 2));
        AppRunner.click(items, "apple");
        // 15, 0 is the top-right corner of a 16x16 item, which checks that an edge cell maps to
        // the right file pixel.
        paint(easel(activity), 16, 16, 15, 0);
        back(activity);
        back(activity);
        assertTrue(AppRunner.waitFor(() -> TexturePackScreens.pixelOf(apple, 15, 0) == ORANGE));
    }

    @Test
    public void anEditedPaintingIsStitchedBackIntoTheSheetAlsoInLowMemoryMode() {
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");
        // kz.png is one sheet of several paintings; the editor cuts a single painting out and must
        // stitch it back in.
        File sheet = new File(PROJECTS, "My Pack/textures/painting/kz.png");
        Bitmap before = read(sheet);
        // Low-memory mode is switched on before the edit, so the stitching is checked in that
        // mode.
        click(activity, R.id.layout_create_texturepack_low_memory_switch);

        click(activity, R.id.layout_create_texturepack_art);
        RecyclerView grid = shown(activity).getView().findViewById(R.id.layout_searchable_grid_recycler_view);
        assertTrue(AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0));
        ((EditText) shown(activity).getView().findViewById(R.id.layout_searchable_grid_edit_text)).setText("80");
        // The search for 80 must leave exactly one painting in the grid.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 1));
        AppRunner.click(grid, "80");
        // the painting 80 is 4x4 tiles at tile 12, 0
        paint(easel(activity), 64, 64, 1, 2);
        back(activity);
        back(activity);
        assertTrue(AppRunner.waitFor(() -> TexturePackScreens.pixelOf(sheet, 12 * 16 + 1, 2) == ORANGE));
        Bitmap after = read(sheet);
        // the other paintings (and what lies between them) stay as they were
        for (int[] xy : new int[][]{{0, 0}, {5 * 16 + 3, 9}, {8, 4 * 16 + 20}, {12 * 16 + 5, 4 * 16 + 5}, {9 * 16, 8}}) {
            // The assertion message names the failing point, for example 83,9 for the second
            // sample.
            assertEquals(xy[0] + "," + xy[1], before.getPixel(xy[0], xy[1]), after.getPixel(xy[0], xy[1]));
        }
    }

    @Test
    public void anArmorPartOpensWithItsSixFacesAndEachFaceIsSavedToItsPlace() {
        UTKActivity activity = TexturePackScreens.openEditor("My Pack");
        // The first armor layer, on which the helmet's faces are laid out.
        File layer1 = new File(PROJECTS, "My Pack/textures/models/armor/iron_1.png");
        Bitmap before = read(layer1);
        click(activity, R.id.layout_create_texturepack_armor);
        RecyclerView armors = shown(activity).getView().findViewById(R.id.layout_searchable_grid_recycler_view);
        // The template lists five armor sets.
        assertTrue(AppRunner.waitFor(() -> armors.getAdapter() != null && armors.getChildCount() == 5));
        AppRunner.click(armors, "iron");
        // A set opens a screen of its parts, and Helmet opens the pixel editor with the helmet's
        // six faces in a pager.
        AppRunner.click(shown(activity).getView(), "Helmet");
        assertTrue(shown(activity) instanceof PixelEditorFragment);
        ViewPager faces = shown(activity).getView().findViewById(R.id.layout_pixel_editor_viewpager);
        // Page 4 must carry the right-side title, so moving the pager to 4 edits the right face.
        assertEquals(activity.getString(R.string.skincreator_side_right), faces.getAdapter().getPageTitle(4));
        faces.setCurrentItem(4, false);
        AppRunner.idle();
        // Each helmet face is 8x8; pixel 1, 2 of the right face maps to 0 + 1, 8 + 2 on the layer.
        paint(easel(activity), 8, 8, 1, 2);
        // Three backs: out of the pixel editor, which saves, then out of the part screen, then out
        // of the armor list.
        back(activity);
        back(activity);
        back(activity);
        assertTrue(shown(activity) instanceof TexturePackCreatorFragment);
        // the helmet's right face is at 0, 8 of the first layer; its left face at 16, 8 stays
        assertTrue(AppRunner.waitFor(() -> TexturePackScreens.pixelOf(layer1, 0 + 1, 8 + 2) == ORANGE));
        Bitmap after = read(layer1);
        // The same offset on the left face, a right-face pixel beside the tap and an inner
        // left-face pixel must all keep their old colours.
        assertEquals(before.getPixel(16 + 1, 8 + 2), after.getPixel(16 + 1, 8 + 2));
        assertEquals(before.getPixel(0 + 2, 8 + 2), after.getPixel(0 + 2, 8 + 2));
        assertEquals(before.getPixel(16 + 5, 8 + 6), after.getPixel(16 + 5, 8 + 6));
    }

    /** Blocks, dirt, a tap at x, y, back to the editor. */
    private static void editDirt(UTKActivity activity, int x, int y) {
        click(activity, R.id.layout_create_texturepack_blocks);
        RecyclerView grid = shown(activity).getView().findViewById(R.id.layout_searchable_grid_recycler_view);
        // Waits until the template's three blocks are laid out, because AppRunner.click picks a
        // child by its label.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 3));
        AppRunner.click(grid, "dirt");
        paint(easel(activity), 16, 16, x, y);
        back(activity);
        back(activity);
    }

    /**
     * Makes a solid-colour ARGB bitmap that stands in for the picked photo and the cropped image.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void save(Bitmap bitmap, File file) throws Exception {
        // Creates the parent folders first, so the file can be written even when its folder has
        // not been made yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the pixels read back
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
