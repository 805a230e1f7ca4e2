/*
 * Drives the pixel editor through the app the way the skin editor opens it, and checks the result
 * on disk. openPart writes a skin named Steve, opens it from the skin list and then opens one
 * part. Pressing back afterwards lets the skin editor write Steve.png, which the tests read back.
 * at() turns a face pixel into an easel point, tap and AppRunner.touch deliver it, and hatFront
 * reads the hat's front face from the saved file. clear() runs around every test so no skin file
 * carries over.
 */
package io.utk.tools.creator.skin;

import static io.utk.tools.creator.skin.SkinScreens.DIR;
import static io.utk.tools.creator.skin.SkinScreens.back;
import static io.utk.tools.creator.skin.SkinScreens.pixel;
import static io.utk.tools.creator.skin.SkinScreens.read;
import static io.utk.tools.creator.skin.SkinScreens.shown;
import static io.utk.tools.creator.skin.SkinScreens.skin;
import static io.utk.tools.creator.skin.SkinScreens.writeSkin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.util.PreferenceUtils;
import io.utk.widget.EaselView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pixel editor as the skin editor opens it, on a part's six faces: it edits the face bitmaps in place, and the
 * skin editor saves them when it shows again. The tests paint the front face (8x8) of the hat or the head.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelEditorTest {
    /**
     * These are the colours the assertions expect the brush and the recent-colour slots to
     * produce.
     */
    private static final int ORANGE = 0xffff8800;
    private static final int BLUE = 0xff33b5e5;
    private static final int GREEN = 0xff99cc00;

    /**
     * Runs both before and after each test, so files written by one test never reach the next.
     */
    @Before
    @After
    public void clear() {
        SkinScreens.clear();
    }

    /** "Steve", with a transparent hat as most skins have, in the list; then the skin editor, then the part. */
    private static UTKActivity openPart(int partContainer) throws Exception {
        Bitmap steve = skin(64, 64);
        // Rows 0 to 15 and columns 32 to 63 are the hat's area. Setting them to 0 gives the bucket
        // a transparent region to fill and makes every painted pixel show.
        for (int y = 0; y < 16; y++) {
            for (int x = 32; x < 64; x++) {
                steve.setPixel(x, y, 0);
            }
        }
        writeSkin("Steve", steve);
        UTKActivity activity = SkinScreens.openSkinList();
        GridView grid = shown(activity).getView().findViewById(R.id.gridView);
        // Steve is the only skin in the list, so child 0 at position 0 is his; the click opens the
        // skin editor.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRunner.idle();
        // Clicking the part's container in the skin editor opens the pixel editor on that part's
        // faces.
        shown(activity).getView().findViewById(partContainer).performClick();
        AppRunner.idle();
        assertTrue(shown(activity) instanceof PixelEditorFragment);
        return activity;
    }

    private static void click(UTKActivity activity, int id) {
        shown(activity).getView().findViewById(id).performClick();
        AppRunner.idle();
    }

    /** The easel of the face shown (the front). */
    private static EaselView easel(UTKActivity activity) {
        // The pager's current page is the face being edited, which is the front when the editor
        // opens.
        return (EaselView) SkinScreens.currentPage(shown(activity).getView().findViewById(R.id.layout_pixel_editor_viewpager));
    }

    /** The middle of the pixel x, y of an 8x8 face on the easel, unzoomed. */
    private static float[] at(View easel, int x, int y) {
        // Fits 8 cells into the shorter side and centres the face. On a 400x300 easel, cell is
        // 37.5 and the left margin is (400 - 300) / 2 = 50, so pixel (2, 3) is at (50 + 2.5 *
        // 37.5, 3.5 * 37.5) = (143.75, 131.25).
        float cell = Math.min(easel.getWidth(), easel.getHeight()) / 8f;
        float left = (easel.getWidth() - 8 * cell) / 2;
        float top = (easel.getHeight() - 8 * cell) / 2;
        return new float[]{left + (x + 0.5f) * cell, top + (y + 0.5f) * cell};
    }

    private static void tap(View easel, int x, int y) {
        AppRunner.touch(easel, at(easel, x, y));
    }

    /** The hat's front face of the saved skin. */
    private static int hatFront(Bitmap skin, int x, int y) {
        // In the 64x64 layout, the hat's front face starts at (40, 8).
        return skin.getPixel(40 + x, 8 + y);
    }

    @Test
    public void brushBucketEraserUndoAndRedoEditTheFaceThatTheSkinEditorSaves() throws Exception {
        UTKActivity activity = openPart(R.id.layout_create_skin_part_hat_container);
        EaselView easel = easel(activity);
        // the brush, with the most recent colour
        tap(easel, 4, 4);
        click(activity, R.id.layout_pixel_editor_recent_color_1);
        // The bucket fills the transparent area connected to (0, 0), which is the hat's front face
        // around the orange pixel.
        click(activity, R.id.layout_pixel_editor_btn_bucket);
        tap(easel, 0, 0);
        click(activity, R.id.layout_pixel_editor_btn_eraser);
        tap(easel, 7, 7);
        // The two undos take back first the eraser and then the fill, and the redo brings the fill
        // back. So (7, 7) ends blue as the fill left it, and the brush's orange at (4, 4) stays.
        click(activity, R.id.layout_pixel_editor_undo);
        click(activity, R.id.layout_pixel_editor_undo);
        click(activity, R.id.layout_pixel_editor_redo);
        // Back leaves the pixel editor, and the skin editor then writes the edited faces to
        // Steve.png.
        back(activity);

        Bitmap saved = read(new File(DIR, "Steve.png"));
        assertEquals(ORANGE, hatFront(saved, 4, 4));
        assertEquals(BLUE, hatFront(saved, 0, 0));
        assertEquals(BLUE, hatFront(saved, 7, 7));
        // the fill stays in the face; the rest of the skin is as it was
        assertEquals(0, saved.getPixel(39, 8));
        assertEquals(pixel(8, 8), saved.getPixel(8, 8));
    }

    @Test
    public void thePipettesColourJoinsTheFiveRecentOnesWhichAreKeptForTheNextPart() throws Exception {
        UTKActivity activity = openPart(R.id.layout_create_skin_part_head_container);
        click(activity, R.id.layout_pixel_editor_btn_pipette);
        tap(easel(activity), 2, 3);
        // The pipette tapped face pixel (2, 3) of the head front, and that face starts at (8, 8)
        // of the skin.
        int picked = pixel(8 + 2, 8 + 3);
        View editor = shown(activity).getView();
        // The picked colour takes slot 5 while slot 1 keeps green, and slot 5 is also stored under
        // the preference key pixel_editor_color_5.
        assertEquals(picked, editor.findViewById(R.id.layout_pixel_editor_recent_color_5).getTag());
        assertEquals(GREEN, editor.findViewById(R.id.layout_pixel_editor_recent_color_1).getTag());
        assertEquals(picked, PreferenceUtils.getSavedInt(activity, "pixel_editor_color_5", 0));
        back(activity);

        // Opening another part builds a new editor, and its slots must show the same colours as
        // before.
        click(activity, R.id.layout_create_skin_part_hat_container);
        editor = shown(activity).getView();
        assertEquals(picked, editor.findViewById(R.id.layout_pixel_editor_recent_color_5).getTag());
        assertEquals(GREEN, editor.findViewById(R.id.layout_pixel_editor_recent_color_1).getTag());
        // The tap paints with the picked colour, and the saved file checks that at the hat's (1,
        // 1).
        tap(easel(activity), 1, 1);
        back(activity);
        assertEquals(picked, hatFront(read(new File(DIR, "Steve.png")), 1, 1));
    }

    @Test
    public void withSinglePixelsATapPaintsOnePixelAndADragNoneAndZoomingInChangesThePixelTapped() throws Exception {
        UTKActivity activity = openPart(R.id.layout_create_skin_part_hat_container);
        click(activity, R.id.layout_pixel_editor_recent_color_1);
        click(activity, R.id.layout_pixel_editor_btn_settings);
        // Turns on single-pixel mode in the settings screen; the back press that follows returns
        // to the easel.
        click(activity, R.id.layout_pixel_editor_settings_single_pixel);
        back(activity);

        EaselView easel = easel(activity);
        float[] from = at(easel, 1, 1);
        float[] to = at(easel, 6, 1);
        // A drag from pixel (1, 1) to (6, 1), which in this mode paints nothing; the loop below
        // checks the whole row.
        AppRunner.touch(easel, from[0], from[1], to[0], to[1]);
        tap(easel, 2, 2);
        // zoomed in twice as far, the point of pixel 6, 4 is on pixel 5, 4
        float[] point = at(easel, 6, 4);
        // The point was computed before zooming, so it is the unzoomed middle (6.5, 4.5). The
        // asserted pixel 5, 4 agrees with a 2x zoom about the face's centre: 4 + 2.5 / 2 = 5.25
        // and 4 + 0.5 / 2 = 4.25.
        click(activity, R.id.layout_pixel_editor_zoom_in);
        AppRunner.touch(easel, point);
        back(activity);

        Bitmap saved = read(new File(DIR, "Steve.png"));
        for (int x = 1; x <= 6; x++) {
            assertEquals(0, hatFront(saved, x, 1));
        }
        assertEquals(BLUE, hatFront(saved, 2, 2));
        assertEquals(BLUE, hatFront(saved, 5, 4));
        assertEquals(0, hatFront(saved, 6, 4));
    }
}
