/*
 * Static helpers that make new bitmaps from old ones (cut, flipped, resized without smoothing),
 * write them as PNG, and read image facts from files. The size and type checks share decodeBounds,
 * which reads only the file header, so they cost no pixel memory. getImageContentUri looks a file
 * up in the media store first and adds it only when no row matches; from Android 10 it also copies
 * the file's bytes into the new row. No state is kept between calls.
 */
package io.utk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap work (crop, mirror, scale, save) and image facts.
 */
public class ImageUtils
{
    /**
     * The area must lie inside the bitmap (x + width at most its width, y + height at most its
     * height), or createBitmap throws. The copy is ARGB_8888 whatever config the source had.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height)
    {
        // a mutable copy: the tools paint into the parts they cut
        return Bitmap.createBitmap(bitmap, x, y, width, height).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The bitmap flipped left to right.
     */
    public static Bitmap mirrorBitmap(Bitmap bitmap)
    {
        final Matrix matrix = new Matrix();
        // Negating x mirrors around the left edge, and createBitmap shifts the result back to the
        // origin: in a 16-pixel-wide bitmap, column 0 ends at column 15.
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Scales without smoothing, so pixel art keeps hard edges. The size is rounded.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale)
    {
        // Example: 16×16 at 0.5 gives round(8.0) = 8. At 0.01, round(0.16) is 0, so the max keeps
        // each side at 1, as createScaledBitmap needs positive sizes.
        final int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        final int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int scale)
    {
        // Whole factors need no rounding: 16×16 at 4 gives 64×64. The factor must be at least 1.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, false);
    }

    /**
     * Saves as PNG; missing parent folders are made.
     */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException
    {
        final File parent = file.getParentFile();
        // mkdirs runs only when the folder is missing, so a false result means creation failed. A
        // parent that exists as a plain file also fails here.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Could not create " + parent.getAbsolutePath());
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so quality 100 has no effect. The stream is closed even when this
            // throws.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
            {
                throw new IOException("Could not encode " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Width and height of the image in the file, read without decoding its pixels; -1 and -1 when
     * the file is no image.
     */
    public static Pair<Integer, Integer> getBitmapSizeFromFile(File file)
    {
        final BitmapFactory.Options options = decodeBounds(file);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * A drawable that draws the bitmap without filtering, so scaled-up pixels stay sharp.
     */
    public static Drawable getPixelArtDrawable(Context context, Bitmap bitmap)
    {
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Without filtering, a stretched drawable samples the nearest pixel. Anti-alias and dither
        // are off so that edges and colours stay unchanged.
        drawable.setFilterBitmap(false);
        drawable.setAntiAlias(false);
        drawable.setDither(false);
        return drawable;
    }

    /**
     * The image URL with the asset host's size parameters "w" and "h" added; a size of 0 or less
     * is left out (the host keeps the aspect ratio).
     */
    public static String getCroppedScreenieUrl(String url, int width, int height)
    {
        if (TextUtils.isEmpty(url))
        {
            return url;
        }
        final StringBuilder builder = new StringBuilder(url);
        // Example: width 200 and height 0 append "?w=200" to a URL that has no query. On one that
        // already has "?x=1", width 200 and height 100 append "&w=200&h=100".
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        if (width > 0)
        {
            builder.append(separator).append("w=").append(width);
            separator = '&';
        }
        if (height > 0)
        {
            builder.append(separator).append("h=").append(height);
        }
        return builder.toString();
    }

    /**
     * True for a JPEG, PNG or GIF file whose width and height both lie in min..max.
     */
    public static boolean isValidImage(Context context, File file, int min, int max)
    {
        final BitmapFactory.Options options = decodeBounds(file);
        final String type = options.outMimeType;
        // outMimeType is null when the header cannot be read, so such a file fails here before its
        // -1 sizes are checked.
        if (!"image/jpeg".equals(type) && !"image/png".equals(type) && !"image/gif".equals(type))
        {
            return false;
        }
        // Bounds are inclusive: with min 64 and max 1024, a 64×1024 image passes and a 2048×512
        // one fails on its width.
        return options.outWidth >= min && options.outWidth <= max && options.outHeight >= min && options.outHeight <= max;
    }

    /**
     * The media store's content URI of the image file, which is added to the store when it is not
     * there yet; null when the file does not exist (or cannot be copied). From Android 10 the store
     * takes no file paths: the image is added as a copy.
     */
    @Nullable
    public static Uri getImageContentUri(Context context, File file)
    {
        final String path = file.getAbsolutePath();
        // Before Android 10 the DATA column holds the path and is matched directly. From Android
        // 10, name and byte size are matched instead.
        final boolean byPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                byPath ? MediaStore.Images.Media.DATA + "=?" : MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.SIZE + "=?",
                byPath ? new String[]{path} : new String[]{file.getName(), Long.toString(file.length())}, null))
        {
            // The cursor is null when the query fails. Only the first matching row's _ID is used.
            if (cursor != null && cursor.moveToFirst())
            {
                final long id = cursor.getLong(0);
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
            }
        }
        if (!file.exists())
        {
            return null;
        }
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, decodeBounds(file).outMimeType);
        final Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri))
        {
            final byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, read);
            }
            return uri;
        }
        catch (IOException e)
        {
            // A failed copy removes the new row, so no empty entry stays in the store.
            context.getContentResolver().delete(uri, null, null);
            return null;
        }
    }

    /**
     * With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth, outHeight
     * and outMimeType from the header. The -1 presets make an unreadable file come out as -1 by
     * -1, and outMimeType stays null then.
     */
    private static BitmapFactory.Options decodeBounds(File file)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.outWidth = -1;
        options.outHeight = -1;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}
