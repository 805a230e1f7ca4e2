/*
 * Helpers the upload tests share. GALLERY is a static list that MediaStoreProvider reads on every
 * query, so whatever a test adds there is what the image picker lists. startLoggedIn clears the
 * list and registers the provider, which means it must run before any images are added. The usual
 * upload path chains openForm, type, pickInGallery, submitWithATag, awaitContentPage and stored.
 * Grid positions in the picker are taken from GALLERY indexes.
 */
package io.utk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mitalio.pick.CustomGalleryActivity;

import io.utk.AppRunner;
import io.utk.Constants;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the upload tests share: the device's images (a media store that lists them), a logged-in app, the upload
 * screen's forms, the image picker as the app starts it, the dialogs' lists, and the item as the service holds it.
 */
final class Uploads {
    /**
     * Indexed by content type number, as openForm and stored use it: 1 "maps" up to 7 "blogs";
     * index 0 stands for no type.
     */
    static final String[] TYPE_WORDS = {"", "maps", "mods", "seeds", "servers", "skins", "texturepacks", "blogs"};

    /** The images that the device's media store lists, in this order. */
    static final List<File> GALLERY = new ArrayList<>();

    private Uploads() {
    }

    /** The media store's images table. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (File file : GALLERY) {
                cursor.addRow(new Object[]{file.getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The app started, with alice logged in as a login leaves her, and the device's media store. */
    static UTKActivity startLoggedIn() throws Exception {
        // The app is started first, then GALLERY is cleared and the store registered under
        // MediaStore.AUTHORITY, so media queries made after this see only the images a test adds.
        UTKActivity activity = AppRunner.start();
        GALLERY.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppRunner.login("alice", "alice-password");
        activity.initAccounts();
        // initAccounts runs after the login; the test polls until the activity has a current user
        // and a non-empty logged-in list.
        assertTrue(AppRunner.waitFor(() -> activity.currentUser != null && !activity.loggedInUsers.isEmpty()));
        return activity;
    }

    /** A file in the app's external storage (Robolectric's), with its folders. */
    static File file(File dir, String name) {
        // Only the folders are created; the returned file is written by the caller. mkdirs' result
        // is ignored, so an existing folder causes no error.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** An image (of noise, so of a photo's size) in the device's pictures folder. */
    static File image(String name, int width, int height, String format) throws Exception {
        // The file goes into Pictures under external storage.
        File file = file(new File(Environment.getExternalStorageDirectory(), "Pictures"), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeding with name.hashCode() makes the same name produce the same pixels on every run.
        Random random = new Random(name.hashCode());
        // Only every eighth row gets random pixels, and the rest stay black; an 800x400 image, for
        // example, gets 50 noise rows of 800 pixels each.
        for (int y = 0; y < height; y += 8) {
            image.setRGB(0, y, width, 1, random.ints(width).toArray(), 0, width);
        }
        // "png" and "jpg" are the formats the tests pass to ImageIO.
        ImageIO.write(image, format, file);
        return file;
    }

    static Fragment screen(UTKActivity activity) {
        // The fragment currently shown in the main content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The toolbar's upload button, then the tab of the type: that type's form. */
    static View openForm(UTKActivity activity, int type) {
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AppRunner.idle();
        View tabs = screen(activity).getView();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(type - 1).select();
        AppRunner.idle();
        ViewPager pager = tabs.findViewById(R.id.pager);
        // instantiateItem with finishUpdate commits the adapter's transaction, so the form page
        // has a view to return.
        View form = ((Fragment) pager.getAdapter().instantiateItem(pager, type - 1)).getView();
        pager.getAdapter().finishUpdate(pager);
        return form;
    }

    static void type(View form, int id, String text) {
        ((TextInputLayout) form.findViewById(id)).getEditText().setText(text);
    }

    static String text(View form, int id) {
        return ((TextInputLayout) form.findViewById(id)).getEditText().getText().toString();
    }

    static CharSequence error(View form, int id) {
        return ((TextInputLayout) form.findViewById(id)).getError();
    }

    /**
     * The picker that the last tap started (it must be the app's gallery activity): taps the images in it (in
     * multiple-pick mode, then its done button) and hands its answer back to the app.
     */
    static void pickInGallery(UTKActivity activity, File... images) {
        // The most recent request started for a result; it must resolve to CustomGalleryActivity
        // in the package manager.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomGalleryActivity.class.getName(),
                activity.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        ActivityController<CustomGalleryActivity> gallery =
                Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(request)).setup();
        AppRunner.idle();
        GridView grid = gallery.get().findViewById(R.id.gallery_grid);
        for (File image : images) {
            // The grid position equals the GALLERY index only while no listed file is missing,
            // since the picker drops missing files.
            int position = GALLERY.indexOf(image);
            grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        }
        // In single-pick mode the first tap already finishes the picker; only multiple-pick mode
        // needs the done button.
        if (CustomGalleryActivity.ACTION_MULTIPLE_PICK.equals(request.getAction())) {
            gallery.get().findViewById(R.id.gallery_btn_ok).performClick();
        }
        assertTrue(gallery.get().isFinishing());
        // The result is delivered against the original request intent, so it reaches the app with
        // that request's code.
        shadowOf(activity).receiveResult(request, shadowOf(gallery.get()).getResultCode(),
                shadowOf(gallery.get()).getResultIntent());
        AppRunner.idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the latest dialog's list that shows the text. */
    static void tapInList(String text) {
        // Rows are compared through String.valueOf of each item; the first match is tapped, and
        // its child view is assumed to be laid out at the same index.
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppRunner.idle();
                return;
            }
        }
        // Reached only when no row matches, so a missing entry fails the test with the text it
        // looked for.
        throw new AssertionError(text + " is not in the list");
    }

    /** The texts of the latest alert (the platform's AlertDialog, as Helper shows errors). */
    static List<String> alertTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty list when no dialog exists or the latest one is closed;
        // awaitContentPage adds these texts to its failure message.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : AppRunner.texts(dialog.getWindow().getDecorView());
    }

    /** Taps submit; in the categories dialog it shows, ticks the first tag and confirms. */
    static void submitWithATag(View form) {
        form.findViewById(R.id.layout_add_content_submit_btn).performClick();
        AppRunner.idle();
        AlertDialog tags = latestDialog();
        ListView list = tags.getListView();
        // Ticks position 0 with id 0, the first category.
        list.performItemClick(list.getChildAt(0), 0, 0);
        tags.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /** Waits for the content page that an upload opens, with the item's name; its id. */
    static long awaitContentPage(UTKActivity activity, String name) {
        // On timeout the message shows the current screen and any alert, which often carries the
        // service's error.
        assertTrue(screen(activity) + " " + alertTexts(), AppRunner.waitFor(() -> screen(activity) instanceof ContentViewFragmentStatic
                && AppRunner.texts(screen(activity).getView()).contains(name)));
        String tag = screen(activity).getTag();
        // The text after the first colon is parsed as the id; with no colon, indexOf gives -1, so
        // the whole tag is parsed.
        return Long.parseLong(tag.substring(tag.indexOf(':') + 1));
    }

    /** The item as the service holds it. */
    static JSONObject stored(int type, long id) throws Exception {
        // For example, type 2 with id 5 reads PROTOCOL + "api.contenthub.example/nocache/mods/5".
        try (InputStream in = new URL(Constants.PROTOCOL + "api.contenthub.example/nocache/" + TYPE_WORDS[type] + "/" + id).openStream()) {
            // The response holds an array under the same type word, and its first element is
            // returned; the stream is closed by try-with-resources.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray(TYPE_WORDS[type]).getJSONObject(0);
        }
    }
}
