/*
 * Tests CreateSkin and SkinPreview directly on bitmaps, without any screens. convertOldToNew turns
 * a 64x32 skin into the 64x64 layout, the constructor cuts a skin into parts of six face bitmaps
 * each, export writes those faces back in the new or the old layout, and SkinPreview draws side
 * views with or without the second layer. The skin(w, h) helper supplies the source bitmaps, and
 * assertBox compares boxes pixel by pixel, with optional left-right mirroring. The rename test
 * writes into ContentUtil.SKIN_DIRECTORY rather than into the temporary folder.
 */
package io.utk.tools.creator.skin;

import static io.utk.tools.creator.skin.SkinScreens.pixel;
import static io.utk.tools.creator.skin.SkinScreens.read;
import static io.utk.tools.creator.skin.SkinScreens.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.utk.content.ContentUtil;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.model.SkinPreview;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The skin's layout: the old format converted, the parts cut out and written back, the preview's overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateSkinTest {

    /**
     * Each test gets its own folder for exported files, and the folder is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anOldSkinKeepsItsTopHalfAndGetsMirroredLeftLimbs() {
        Bitmap old = skin(64, 32);
        Bitmap converted = CreateSkin.convertOldToNew(old);
        assertEquals(64, converted.getWidth());
        assertEquals(64, converted.getHeight());
        // head and hat, body, right leg, right arm stay where they were
        for (int[] box : new int[][]{{8, 0, 16, 8}, {40, 0, 16, 8}, {0, 8, 64, 8}, {4, 16, 8, 4}, {20, 16, 16, 4}, {44, 16, 8, 4}, {0, 20, 56, 12}}) {
            // Each box is {x, y, w, h} and is copied unmirrored to the same place; for example {0,
            // 20, 56, 12} is the side row of right leg, body and right arm.
            assertBox(converted, box[0], box[1], old, box[0], box[1], box[2], box[3], false);
        }
        // the left leg and arm: each face of the right one, mirrored, with the outer and inner sides swapped
        int[][] leg = {{20, 48, 4, 16}, {24, 48, 8, 16}, {16, 52, 8, 20}, {20, 52, 4, 20}, {24, 52, 0, 20}, {28, 52, 12, 20}};
        int[][] arm = {{36, 48, 44, 16}, {40, 48, 48, 16}, {32, 52, 48, 20}, {36, 52, 44, 20}, {40, 52, 40, 20}, {44, 52, 52, 20}};
        // Each row of leg and arm is {toX, toY, fromX, fromY}: it gives where the new left-limb
        // face goes and which right-limb face of the old skin it comes from.
        for (int[][] limb : new int[][][]{leg, arm}) {
            for (int[] face : limb) {
                // The width is always 4. The height is 4 for the top and bottom faces at y 48 and
                // 12 for the side faces at y 52. When mirrored, column i reads fromX + 3 - i, so
                // converted (16, 52) must equal old (8 + 3, 20) = (11, 20).
                assertBox(converted, face[0], face[1], old, face[2], face[3], 4, face[1] == 48 ? 4 : 12, true);
            }
        }
        // nothing for the second layers of body and limbs
        for (int y = 32; y < 48; y++) {
            // Rows 32 to 47 of the new layout hold only second-layer boxes, for which a 64x32 skin
            // has no data, so they must stay 0 across the full width.
            for (int x = 0; x < 64; x++) {
                assertEquals(0, converted.getPixel(x, y));
            }
        }
    }

    @Test
    public void thePartsAreCutFromTheSkinEditedInPlaceAndWrittenBack() throws Exception {
        Bitmap source = skin(64, 64);
        CreateSkin skin = new CreateSkin("Cut", source);
        // Each face's pixel (0, 0) is that face's top-left corner in the 64x64 layout; for example
        // the head front starts at (8, 8) and the second left-leg layer's back starts at (12, 52).
        assertEquals(source.getPixel(8, 8), skin.getHead1().getFront().getPixel(0, 0));
        assertEquals(source.getPixel(32, 8), skin.getHead2().getRight().getPixel(0, 0));
        assertEquals(source.getPixel(28, 16), skin.getBody1().getBottom().getPixel(0, 0));
        assertEquals(source.getPixel(32, 36), skin.getBody2().getBack().getPixel(0, 0));
        assertEquals(source.getPixel(8, 20), skin.getRightLeg1().getLeft().getPixel(0, 0));
        assertEquals(source.getPixel(52, 20), skin.getRightArm1().getBack().getPixel(0, 0));
        assertEquals(source.getPixel(16, 52), skin.getLeftLeg1().getRight().getPixel(0, 0));
        assertEquals(source.getPixel(12, 52), skin.getLeftLeg2().getBack().getPixel(0, 0));
        assertEquals(source.getPixel(36, 48), skin.getLeftArm1().getTop().getPixel(0, 0));
        assertEquals(source.getPixel(56, 52), skin.getLeftArm2().getLeft().getPixel(0, 0));

        // The face bitmap is changed in place, and export must pick up the change at (8, 8)
        // without any call that tells the skin about it.
        skin.getHead1().getFront().setPixel(0, 0, Color.RED);
        File file = folder.newFile("cut.png");
        skin.export(file, true);
        Bitmap written = read(file);
        int drawn = 0;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Transparent pixels are skipped. Every other written pixel must equal the source,
                // except (8, 8), which now holds the red set above.
                if (written.getPixel(x, y) != 0) {
                    assertEquals(x + "," + y, x == 8 && y == 8 ? Color.RED : source.getPixel(x, y), written.getPixel(x, y));
                    // The expected total is the sum of all face areas. A head is six 8x8 faces,
                    // 384; a body is 2 x 8x12 + 2 x 4x12 + 2 x 8x4 = 352; a limb is 4 x 4x12 + 2 x
                    // 4x4 = 224.
                    drawn++;
                }
            }
        }
        // every face of the 12 parts: 2 heads of 384 pixels, 2 bodies of 352, 8 limbs of 224
        assertEquals(2 * 384 + 2 * 352 + 8 * 224, drawn);

        // false writes the 32-pixel-high old layout. The head-front edit and the right arm at (44,
        // 20) lie in rows that both layouts share, so both carry over.
        skin.export(file, false);
        written = read(file);
        assertEquals(32, written.getHeight());
        assertEquals(Color.RED, written.getPixel(8, 8));
        assertEquals(source.getPixel(44, 20), written.getPixel(44, 20));
    }

    @Test
    public void thePreviewDrawsTheSecondLayerOverTheFirstOnlyWithTheOverlayOn() {
        // A red skin with a blue hat box makes the overlay visible: with the overlay on, the
        // head's middle shows blue, and without it, red.
        Bitmap source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // the hat's area
        for (int y = 0; y < 16; y++) {
            for (int x = 32; x < 64; x++) {
                source.setPixel(x, y, Color.BLUE);
            }
        }
        CreateSkin skin = new CreateSkin("Hat", source);
        Bitmap on = SkinPreview.getFront(skin, true);
        Bitmap off = SkinPreview.getFront(skin, false);
        // the head's middle: the hat over it with the overlay, the face without
        assertEquals(Color.BLUE, on.getPixel(34, 18));
        // Without the overlay the front view is 16 pixels wide and the head's middle is at (8, 4);
        // the overlaid view puts the same spot at (34, 18).
        assertEquals(16, off.getWidth());
        assertEquals(Color.RED, off.getPixel(8, 4));
        // The back view follows the same rule at the same points.
        assertEquals(Color.BLUE, SkinPreview.getBack(skin, true).getPixel(34, 18));
        assertEquals(Color.RED, SkinPreview.getBack(skin, false).getPixel(8, 4));
    }

    @Test
    public void theLeftSideShowsTheLeftArmAndLeg() {
        Bitmap source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // the left leg's and the left arm's faces, bottom row of the 64x64 layout
        for (int y = 48; y < 64; y++) {
            for (int x = 16; x < 48; x++) {
                // Columns below 32 are the left leg's faces and turn green; the rest are the left
                // arm's faces and turn blue.
                source.setPixel(x, y, x < 32 ? Color.GREEN : Color.BLUE);
            }
        }
        Bitmap left = SkinPreview.getLeft(new CreateSkin("Side", source), false);
        // Column 3 lies inside the side view's limbs. y 8 + 6 falls in the arm band under the
        // 8-pixel head, and y 20 + 6 falls in the leg band under the head and the 12-pixel body.
        assertEquals(Color.BLUE, left.getPixel(3, 8 + 6));
        assertEquals(Color.GREEN, left.getPixel(3, 20 + 6));
    }

    @Test
    public void aSkinRenamedToANameThatFileNamesCannotHoldCanBeRenamedAgain() throws Exception {
        CreateSkin skin = new CreateSkin("Knight", skin(64, 64));
        // The skin is saved before the first rename, so each assertion can find the file under the
        // new name.
        skin.save();
        skin.setName("Sir: Knight");
        // The colon is dropped from the file name, so "Sir: Knight" becomes "Sir Knight.png". The
        // second rename must find that file and not one named after the display name.
        assertTrue(new File(ContentUtil.SKIN_DIRECTORY, "Sir Knight.png").isFile());
        skin.setName("Lord");
        assertTrue(new File(ContentUtil.SKIN_DIRECTORY, "Lord.png").isFile());
    }

    /** The w x h box at (x, y) of the bitmap holds the box at (fromX, fromY) of the other, mirrored left to right or not. */
    private static void assertBox(Bitmap bitmap, int x, int y, Bitmap from, int fromX, int fromY, int w, int h, boolean mirrored) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // For a mirrored box, column i reads column w - 1 - i of the source, so the first
                // and last columns swap.
                int expected = from.getPixel(fromX + (mirrored ? w - 1 - i : i), fromY + j);
                // The message names the failing pixel as x,y.
                assertEquals((x + i) + "," + (y + j), expected, bitmap.getPixel(x + i, y + j));
            }
        }
    }
}
