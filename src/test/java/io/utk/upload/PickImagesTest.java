/*
 * Robolectric tests of the image picker, first started on its own by action and then through the
 * upload form's screenshot button. Both depend on the shared GALLERY list, which the registered
 * media store provider reads on every query. Each picker must therefore be built only after
 * GALLERY holds its images. Grid positions are checked against GALLERY indexes, so the order in
 * which images are added matters.
 */
package io.utk.upload;

import static io.utk.upload.Uploads.GALLERY;
import static io.utk.upload.Uploads.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mitalio.pick.CustomGalleryActivity;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.PickScreenshotFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image picker that the app opens by its actions, and the chosen screenshots in the upload form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickImagesTest {
    /**
     * setup() takes the activity through create, start and resume, so the grid is filled from
     * whatever GALLERY holds at that moment. The intent carries only the action and the app's
     * package.
     */
    private static CustomGalleryActivity gallery(String action) {
        Intent intent = new Intent(action).setPackage("io.utk.android");
        return Robolectric.buildActivity(CustomGalleryActivity.class, intent).setup().get();
    }

    /**
     * Passes the position as the row id too. This relies on the grid's child index matching the
     * adapter position, which holds while every row is laid out, as with the few small images
     * here.
     */
    private static void tap(CustomGalleryActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.gallery_grid);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void theGalleryListsTheDevicesImagesAndReturnsThoseChosen() throws Exception {
        AppRunner.startService();
        // "media" is the media store's authority, so the picker's queries reach
        // Uploads.MediaStoreProvider; with GALLERY empty the picker must show its empty-state
        // view.
        Robolectric.setupContentProvider(Uploads.MediaStoreProvider.class, "media");
        GALLERY.clear();
        assertEquals(View.VISIBLE, gallery(CustomGalleryActivity.ACTION_PICK).findViewById(R.id.gallery_tv_empty).getVisibility());
        // The image is written and then deleted, but its path is still listed first, so the store
        // lists four paths and one of them is missing on disk.
        File gone = new File(image("gone.png", 10, 10, "png").getPath());
        assertTrue(gone.delete());
        GALLERY.add(gone);
        GALLERY.add(image("one.png", 10, 10, "png"));
        GALLERY.add(image("two.png", 10, 10, "png"));
        GALLERY.add(image("three.png", 10, 10, "png"));

        CustomGalleryActivity single = gallery(CustomGalleryActivity.ACTION_PICK);
        // Only 3 rows show, so the picker drops the missing file; grid position 1 is then GALLERY
        // index 2, "two.png".
        assertEquals(3, ((GridView) single.findViewById(R.id.gallery_grid)).getCount());
        // In single-pick mode one tap finishes the picker at once with RESULT_OK and the path
        // under "single_path".
        tap(single, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        assertEquals(GALLERY.get(2).getAbsolutePath(), shadowOf(single).getResultIntent().getStringExtra("single_path"));

        CustomGalleryActivity multiple = gallery(CustomGalleryActivity.ACTION_MULTIPLE_PICK);
        // Taps three (2), one (0), two (1), then one again; the second tap on one deselects it.
        tap(multiple, 2);
        tap(multiple, 0);
        tap(multiple, 1);
        tap(multiple, 0);
        multiple.findViewById(R.id.gallery_btn_ok).performClick();
        // The result lists the paths still selected, in the order they were first tapped: three,
        // then two.
        assertArrayEquals(new String[]{GALLERY.get(3).getAbsolutePath(), GALLERY.get(2).getAbsolutePath()},
                shadowOf(multiple).getResultIntent().getStringArrayExtra("all_path"));
    }

    @Test
    public void chosenScreenshotsShowInTheFormAndOpenFullSize() throws Exception {
        // startLoggedIn clears GALLERY and registers the store, so the images added next are at
        // indexes 0 and 1.
        UTKActivity activity = Uploads.startLoggedIn();
        GALLERY.add(image("first.png", 800, 400, "png"));
        GALLERY.add(image("second.png", 800, 400, "png"));
        View form = Uploads.openForm(activity, 1);
        form.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
        Uploads.pickInGallery(activity, GALLERY.get(0), GALLERY.get(1));

        ViewPager screenshots = form.findViewById(R.id.layout_add_content_screenshot_viewpager);
        assertTrue(screenshots.isShown());
        assertEquals(2, screenshots.getAdapter().getCount());
        // instantiateItem starts the adapter's fragment transaction and finishUpdate commits it;
        // without the commit the page would have no view yet.
        Fragment page = (Fragment) screenshots.getAdapter().instantiateItem(screenshots, 0);
        screenshots.getAdapter().finishUpdate(screenshots);
        assertTrue(page instanceof PickScreenshotFragment);
        ImageView image = (ImageView) ((ViewGroup) page.getView()).getChildAt(0);
        // The thumbnail is loaded after the page shows, so the test polls until a bitmap drawable
        // is set.
        assertTrue(AppRunner.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));

        image.performClick();
        // Tapping the thumbnail must show a dialog whose content view holds an ImageView as the
        // first child of its first child: the full-size picture.
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertTrue(photo.findViewById(android.R.id.content) instanceof ViewGroup
                && ((ViewGroup) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) instanceof ImageView);
    }
}
