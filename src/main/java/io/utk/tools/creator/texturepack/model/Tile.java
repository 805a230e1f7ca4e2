/*
 * Each instance keeps one decoded bitmap for its region, so the editor and save() work on the same
 * edits. decode() picks BitmapFactory, or decodeTga for .tga names. save() rereads the file, draws
 * a region back into the full sheet and writes it with the format's own writer. Equality and
 * hashing use only the name, file and region.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.TGAUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One editable texture: a region of a .png or .tga file, or the whole file when width or height is
 * 0. The texture is decoded on first use as a mutable bitmap, so the pixel editor paints straight
 * into it, and save() writes it back in the file's own format.
 */
public class Tile {

    private String name;
    private File textureFile;
    private int x, y, width, height;
    /**
     * Stays null until getTexture first succeeds; save() treats a null or recycled bitmap as
     * nothing to write.
     */
    private Bitmap texture;

    public Tile(String name, File textureFile, int x, int y, int width, int height) {
        this.name = name;
        this.textureFile = textureFile;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public File getTextureFile() {
        return textureFile;
    }

    /**
     * Decodes the texture on the first call and returns the same bitmap afterwards. Returns null
     * when the file can't be decoded.
     */
    public Bitmap getTexture() {
        // A recycled bitmap is decoded again from the file, so unsaved edits made before it was
        // recycled are lost.
        if (texture == null || texture.isRecycled()) {
            Bitmap sheet = decode(textureFile);
            if (sheet == null) {
                LogUtils.log(Tile.class, "Failed to decode " + textureFile.getAbsolutePath());
                return null;
            }
            // For a region, the crop is kept and the sheet is not; for example, x 16, y 0, width
            // 16, height 16 keeps the second 16-pixel square of the top row.
            texture = isWholeFile() ? sheet : ImageUtils.cropBitmap(sheet, x, y, width, height);
        }
        return texture;
    }

    /**
     * Writes the texture back if it was loaded; a tile that was never opened has nothing to save.
     */
    public void save() throws IOException {
        if (texture == null || texture.isRecycled()) return;

        Bitmap output = texture;
        // The file is read anew rather than reusing a held sheet, so regions that other tiles
        // already saved to the same file are kept.
        if (!isWholeFile()) {
            // The region is drawn over the rest of the sheet, replacing its pixels with the edited
            // ones, transparent pixels included.
            output = decode(textureFile);
            if (output == null) throw new IOException("Failed to decode " + textureFile.getAbsolutePath());
            Paint paint = new Paint();
            // SRC copies alpha as it is, whereas the default SRC_OVER would blend a cleared pixel
            // with the old one and keep the old colour.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            new Canvas(output).drawBitmap(texture, x, y, paint);
        }
        // The format follows the file name's extension, the same test decode() uses.
        if (isTga(textureFile)) {
            TGAUtils.saveBitmap(output, textureFile);
        } else {
            ImageUtils.saveBitmap(output, textureFile);
        }
    }

    private boolean isWholeFile() {
        return width <= 0 || height <= 0;
    }

    private static boolean isTga(File file) {
        return file.getName().toLowerCase().endsWith(".tga");
    }

    private static Bitmap decode(File file) {
        if (isTga(file)) {
            try {
                return decodeTga(file);
            } catch (IOException e) {
                LogUtils.log(Tile.class, "Failed to read TGA " + file.getAbsolutePath(), e);
                return null;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable and ARGB_8888, like decodeTga's output, so both formats can be painted on and
        // keep alpha.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Reads a true-colour TGA (type 2, or type 10 run-length encoded) of 24 or 32 bits into a
     * mutable ARGB bitmap. Rows are stored bottom-up unless bit 5 of the descriptor is set.
     */
    static Bitmap decodeTga(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            byte[] header = new byte[18];
            // All the header fields read below sit in these 18 bytes; a shorter file throws
            // EOFException.
            data.readFully(header);
            int idLength = header[0] & 0xff;
            int colorMapType = header[1] & 0xff;
            int imageType = header[2] & 0xff;
            // TGA stores 16-bit values little-endian, which u16 reads; for example, bytes 0x40
            // 0x00 give 64.
            int colorMapLength = u16(header, 5);
            int colorMapEntryBits = header[7] & 0xff;
            int w = u16(header, 12);
            int h = u16(header, 14);
            int bits = header[16] & 0xff;
            boolean topDown = (header[17] & 0x20) != 0;

            if ((imageType != 2 && imageType != 10) || (bits != 24 && bits != 32) || w == 0 || h == 0)
                throw new IOException("Unsupported TGA (type " + imageType + ", " + bits + " bits)");
            // The image ID and any colour map come before the pixels and are skipped; for example,
            // idLength 0 and a 256-entry 24-bit map give 0 + 256 * 3 = 768 bytes.
            int skip = idLength + (colorMapType == 1 ? colorMapLength * ((colorMapEntryBits + 7) / 8) : 0);
            data.readFully(new byte[skip]);

            int bytesPerPixel = bits / 8;
            int[] pixels = new int[w * h];
            byte[] px = new byte[bytesPerPixel];
            int i = 0;
            while (i < pixels.length) {
                int count = 1;
                boolean run = false;
                if (imageType == 10) {
                    int packet = data.readUnsignedByte();
                    // The low 7 bits hold the count minus one, so a packet covers 1 to 128 pixels;
                    // the high bit marks one repeated pixel instead of raw ones.
                    count = (packet & 0x7f) + 1;
                    run = (packet & 0x80) != 0;
                }
                // A run reads its single pixel once and repeats it, while raw packets and type 2
                // images read one pixel per step.
                if (run) data.readFully(px);
                for (int n = 0; n < count && i < pixels.length; n++, i++) {
                    if (!run) data.readFully(px);
                    int alpha = bytesPerPixel == 4 ? px[3] & 0xff : 0xff;
                    // Pixels are stored as blue, green, red, then alpha, and 24-bit images get
                    // opaque alpha; for example, bytes 0x10 0x20 0x30 become 0xFF302010.
                    int color = (alpha << 24) | ((px[2] & 0xff) << 16) | ((px[1] & 0xff) << 8) | (px[0] & 0xff);
                    int row = i / w;
                    // Bottom-up files fill the last row first: with h 4, file row 0 lands in
                    // bitmap row 3.
                    pixels[(topDown ? row : h - 1 - row) * w + i % w] = color;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        }
    }

    private static int u16(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Tile.class != o.getClass()) return false;
        Tile tile = (Tile) o;
        // The bitmap is left out so that equality holds while the pixels change, matching
        // hashCode.
        return x == tile.x && y == tile.y && width == tile.width && height == tile.height
                && (name != null ? name.equals(tile.name) : tile.name == null)
                && (textureFile != null ? textureFile.equals(tile.textureFile) : tile.textureFile == null);
    }

    /**
     * Built from the name, file and region only, so it stays the same while the texture is edited.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (textureFile != null ? textureFile.hashCode() : 0);
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "Tile{name='" + name + "', textureFile=" + textureFile + ", x=" + x + ", y=" + y
                + ", width=" + width + ", height=" + height + '}';
    }
}
