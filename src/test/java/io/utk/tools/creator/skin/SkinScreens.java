/*
 * Shared helpers for the skin tests: they write gradient skins as PNG files into the app's skins
 * folder and read them back, empty that folder, start the app and open the skin list, and find
 * what the activity and a pager currently show. Tests call clear() before and after, so the
 * folder, fixed for the JVM, holds only the files a test writes.
 */
package io.utk.tools.creator.skin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.ui.activity.UTKActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** What the skin tools' tests share: skin files in the app's skins folder, the way to the tools, dialogs, taps. */
final class SkinScreens {
    static final File DIR = ContentUtil.SKIN_DIRECTORY;

    private SkinScreens() {
    }

    /** Each pixel its own colour: red = 4x, green = 4y. */
    static int pixel(int x, int y) {
        // Only x and y from 0 to 63 keep each channel in range: 4 * 63 = 252, while 64 would give
        // 256.
        return Color.argb(255, x * 4, y * 4, 0x80);
    }

    static Bitmap skin(int width, int height) {
        // ARGB_8888 keeps all eight bits of each channel, so getPixel returns exactly the colour
        // set here.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, pixel(x, y));
            }
        }
        return bitmap;
    }

    static File write(File file, Bitmap bitmap) throws IOException {
        // The folder may not exist yet on a fresh run, and clear() removes files but never the
        // folder itself.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the file decodes to the
            // same pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File writeSkin(String name, Bitmap bitmap) throws IOException {
        return write(new File(DIR, name + ".png"), bitmap);
    }

    static Bitmap read(File file) {
        // BitmapFactory returns null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** Empties the skins folder (the app's statics keep one path for all tests of the JVM). */
    static void clear() {
        File[] files = DIR.listFiles();
        // listFiles gives null when the folder doesn't exist, and that case counts as already
        // empty.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The app started past the age gate, then the home screen's skin creator entry. */
    static UTKActivity openSkinList() {
        UTKActivity activity = AppRunner.start();
        activity.findViewById(R.id.layout_home_btn_skin_creator).performClick();
        AppRunner.idle();
        return activity;
    }

    static Fragment shown(UTKActivity activity) {
        // The content frame holds the current screen's fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static void back(UTKActivity activity) {
        activity.onBackPressed();
        AppRunner.idle();
    }

    /** The page the pager shows. */
    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A ViewPager keeps neighbouring pages laid out as children; the shown page is the
            // visible child whose left edge equals the pager's horizontal scroll.
            if (child.getLeft() == pager.getScrollX() && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    static Bitmap imageOf(View imageView) {
        // Throws ClassCastException unless the view is an ImageView showing a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }
}
