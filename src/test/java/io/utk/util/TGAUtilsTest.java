/*
 * Checks TGAUtils.saveBitmap byte for byte: an 18-byte header, then 4 bytes a pixel. Every pixel's
 * channels differ and alpha varies across them, so a swapped channel, a wrong row order or a lost
 * alpha shows up in the exact comparison.
 */
package io.utk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TGAUtilsTest
{
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void writesAnUncompressedBgraTgaFromTheBottomRowUp() throws Exception
    {
        // 3 wide, 2 high (the width and height differ, so swapping them shows).
        final Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.argb(0xFF, 0x11, 0x12, 0x13));
        bitmap.setPixel(1, 0, Color.argb(0x80, 0x21, 0x22, 0x23));
        bitmap.setPixel(2, 0, Color.argb(0xFF, 0x31, 0x32, 0x33));
        bitmap.setPixel(0, 1, Color.argb(0xFF, 0x41, 0x42, 0x43));
        bitmap.setPixel(1, 1, Color.argb(0xFF, 0x51, 0x52, 0x53));
        bitmap.setPixel(2, 1, Color.argb(0x00, 0x00, 0x00, 0x00));
        // The images folder does not exist yet, so saveBitmap must create the parent directories.
        final File file = new File(temp.getRoot(), "images/terrain-atlas.tga");

        TGAUtils.saveBitmap(bitmap, file);

        final byte[] bytes = Files.readAllBytes(file.toPath());
        // 18 header bytes plus 3 × 2 pixels at 4 bytes each gives 42.
        assertEquals(18 + 3 * 2 * 4, bytes.length);
        assertArrayEquals(new byte[]{
                0, 0, 2,          // no id, no colour map, uncompressed true colour
                0, 0, 0, 0, 0,    // colour map spec
                0, 0, 0, 0,       // x and y origin
                3, 0, 2, 0,       // width 3, height 2 (little-endian)
                32, 8             // 32 bits a pixel, 8 alpha bits, origin bottom left
        }, java.util.Arrays.copyOf(bytes, 18));
        // The half-transparent pixel keeps its full colour values, and the clear one stays all
        // zero, so channels are written without premultiplying by alpha.
        assertArrayEquals(new byte[]{
                // bottom row (y = 1) first, each pixel blue, green, red, alpha
                0x43, 0x42, 0x41, (byte) 0xFF, 0x53, 0x52, 0x51, (byte) 0xFF, 0, 0, 0, 0,
                // then the top row
                0x13, 0x12, 0x11, (byte) 0xFF, 0x23, 0x22, 0x21, (byte) 0x80, 0x33, 0x32, 0x31, (byte) 0xFF
        }, java.util.Arrays.copyOfRange(bytes, 18, bytes.length));
    }
}
