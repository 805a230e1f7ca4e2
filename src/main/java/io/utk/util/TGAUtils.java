/*
 * Writes an Android Bitmap to a TGA file in one pass, row by row. Besides the bitmap, only one row
 * of pixels is held in memory at a time.
 */
package io.utk.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bitmaps as TGA files (the format of the game's old texture atlases).
 */
public class TGAUtils
{
    /**
     * An uncompressed 32-bit true-colour TGA: the 18-byte header (image type 2, width and height
     * little-endian, 32 bits a pixel, descriptor 8 alpha bits with the origin at the bottom left),
     * then the rows from the bottom one up, each pixel as blue, green, red, alpha.
     */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException
    {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // The header stores each dimension in 16 bits.
        if (width > 0xFFFF || height > 0xFFFF)
        {
            throw new IOException("Too large for TGA: " + width + "x" + height);
        }
        final File parent = file.getParentFile();
        // Missing parent directories are created, and a failure is reported before the file is
        // opened.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Could not create " + parent.getAbsolutePath());
        }

        // The bytes left unset stay zero: no image ID, no colour map, and an x and y origin of 0.
        final byte[] header = new byte[18];
        header[2] = 2;
        // Each dimension is written low byte first. For example, width 640 (0x0280) gives 0x80,
        // then 0x02.
        header[12] = (byte) width;
        header[13] = (byte) (width >> 8);
        header[14] = (byte) height;
        header[15] = (byte) (height >> 8);
        header[16] = 32;
        header[17] = 8;

        final int[] row = new int[width];
        final byte[] rowBytes = new byte[width * 4];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
        {
            out.write(header);
            // Bottom-up order matches the bottom-left origin set in the descriptor.
            for (int y = height - 1; y >= 0; y--)
            {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++)
                {
                    final int argb = row[x];
                    // An Android pixel int is ARGB, so taking bytes from the low end gives blue,
                    // green, red and then alpha. For example, 0x80FF2010 becomes 10 20 FF 80.
                    rowBytes[x * 4] = (byte) argb;
                    rowBytes[x * 4 + 1] = (byte) (argb >> 8);
                    rowBytes[x * 4 + 2] = (byte) (argb >> 16);
                    rowBytes[x * 4 + 3] = (byte) (argb >>> 24);
                }
                // The same buffer serves every row and is fully rewritten each time.
                out.write(rowBytes);
            }
        }
    }
}
