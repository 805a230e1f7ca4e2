/*
 * Checks ImageUtils' crop, mirror and scale on a 4 by 2 bitmap in which every pixel has a
 * different colour. An exact comparison therefore catches any pixel that is moved or blended. The
 * class runs in native graphics mode, so every result, the mirror included, has real pixels to
 * compare.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pixels are read back from real bitmaps. Native graphics: in Robolectric's default (legacy) mode
 * crop and scale keep their pixels, but a bitmap made through a Matrix (the mirror) comes back
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest
{
    /**
     * 4x2: each pixel has its own colour, red = x, green = y.
     */
    private static Bitmap grid()
    {
        final Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 2; y++)
        {
            for (int x = 0; x < 4; x++)
            {
                bitmap.setPixel(x, y, color(x, y));
            }
        }
        return bitmap;
    }

    private static int color(int x, int y)
    {
        // Red steps through 10, 60, 110 and 160 with x, and green through 10 and 110 with y, all
        // within 255; blue stays 77. For example, (2, 1) gives red 110, green 110, blue 77.
        return Color.argb(255, 10 + x * 50, 10 + y * 100, 77);
    }

    @Test
    public void cropKeepsTheChosenRectangle()
    {
        // The size and pixels checked below read the arguments as x 1, y 1, width 2, height 1: the
        // second and third pixels of the bottom row.
        final Bitmap cropped = ImageUtils.cropBitmap(grid(), 1, 1, 2, 1);
        assertEquals(2, cropped.getWidth());
        assertEquals(1, cropped.getHeight());
        assertEquals(color(1, 1), cropped.getPixel(0, 0));
        assertEquals(color(2, 1), cropped.getPixel(1, 0));
    }

    @Test
    public void mirrorFlipsLeftToRight()
    {
        final Bitmap mirrored = ImageUtils.mirrorBitmap(grid());
        assertEquals(4, mirrored.getWidth());
        assertEquals(2, mirrored.getHeight());
        for (int y = 0; y < 2; y++)
        {
            for (int x = 0; x < 4; x++)
            {
                // Column x of the result holds source column 3 - x, 3 being the last index of a
                // width of 4, while rows stay put.
                assertEquals("pixel " + x + "," + y, color(3 - x, y), mirrored.getPixel(x, y));
            }
        }
    }

    @Test
    public void scaleRepeatsPixelsWithoutBlending()
    {
        final Bitmap byInt = ImageUtils.scaleBitmap(grid(), 2);
        final Bitmap byFloat = ImageUtils.scaleBitmap(grid(), 1.5f);
        // Both sides multiply by the factor: 4 by 2 becomes 8 by 4 at 2 and 6 by 3 at 1.5.
        assertEquals(8, byInt.getWidth());
        assertEquals(4, byInt.getHeight());
        assertEquals(6, byFloat.getWidth());
        assertEquals(3, byFloat.getHeight());
        for (int y = 0; y < 4; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                // At factor 2 each source pixel fills a 2 by 2 block, so halving a coordinate with
                // integer division finds its source; for example (5, 3) comes from (2, 1).
                assertEquals("pixel " + x + "," + y, color(x / 2, y / 2), byInt.getPixel(x, y));
            }
        }
        // No smoothing: every pixel of the odd scale is one of the source colours.
        assertEquals(color(0, 0), byFloat.getPixel(0, 0));
        // (5, 2) is the bottom-right corner of the 6 by 3 result, so it must hold the source's
        // bottom-right colour (3, 1) unmixed.
        assertEquals(color(3, 1), byFloat.getPixel(5, 2));
    }
}
