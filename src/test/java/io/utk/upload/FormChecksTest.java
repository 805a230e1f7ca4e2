/*
 * Checks that the upload form's checks stop a bad upload before anything reaches the service. Each
 * test submits repeatedly, fixing one field at a time and reading the message for the next check.
 * It compares the user's upload listing before and after to prove nothing was sent. The Uploads
 * helpers supply the gallery files, the field typing and the alert texts.
 */
package io.utk.upload;

import static io.utk.upload.Uploads.GALLERY;
import static io.utk.upload.Uploads.alertTexts;
import static io.utk.upload.Uploads.error;
import static io.utk.upload.Uploads.image;
import static io.utk.upload.Uploads.pickInGallery;
import static io.utk.upload.Uploads.tapInList;
import static io.utk.upload.Uploads.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import io.utk.AppRunner;
import io.utk.Constants;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.ui.activity.UTKActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The upload form's checks stop the upload before any call, each with its message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormChecksTest {
    /**
     * Set at the start of each test; pickInGallery needs the activity.
     */
    private UTKActivity activity;

    private void submit(View form) {
        form.findViewById(R.id.layout_add_content_submit_btn).performClick();
        AppRunner.idle();
    }

    /** Alice's uploads of the type as the service lists them. */
    private static String uploads(int contentType) throws Exception {
        // This reads user 3's uploads of one type from the service's listing, on its uncached
        // path, so the before/after comparison sees the current state.
        try (InputStream in = new URL(Constants.PROTOCOL + "api.contenthub.example/nocache/user/3/content/" + contentType
                + "/page=1").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void nameDescriptionAndScreenshotsAreCheckedFirst() throws Exception {
        activity = Uploads.startLoggedIn();
        String before = uploads(1);
        View form = Uploads.openForm(activity, 1);

        // With every field empty, the name is checked first.
        submit(form);
        assertEquals("Enter a name", error(form, R.id.layout_add_content_name));
        type(form, R.id.layout_add_content_name, "Tiny");
        submit(form);
        // A name of 4 characters fails the 6 to 100 range.
        assertEquals("Use between 6 and 100 characters", error(form, R.id.layout_add_content_name));
        type(form, R.id.layout_add_content_name, "Tiny island");
        submit(form);
        assertEquals("Enter a description", error(form, R.id.layout_add_content_description));
        type(form, R.id.layout_add_content_description, "Small");
        submit(form);
        // "Small" has 5 characters, under the description's minimum of 10.
        assertEquals("Use between 10 and 4000 characters", error(form, R.id.layout_add_content_description));
        type(form, R.id.layout_add_content_description, "A small island in the sea.");
        submit(form);
        // Index 1 is the alert's message text.
        assertEquals("Choose at least 2 screenshots (you chose 0).", alertTexts().get(1));

        // 300x150 is under the 400x200 minimum, and 800x400 meets it.
        GALLERY.add(image("small.png", 300, 150, "png"));
        GALLERY.add(image("big.png", 800, 400, "png"));
        form.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
        pickInGallery(activity, GALLERY.get(0), GALLERY.get(1));
        // The too-small screenshot is left out with a message naming its path, and the other one
        // is kept.
        assertTrue(alertTexts().get(1).startsWith("These screenshots are smaller than 400x200 pixels and were left out:\n"
                + GALLERY.get(0).getAbsolutePath()));
        submit(form);
        // One valid screenshot is still under the minimum of 2, so the check fails again, now
        // counting 1.
        assertEquals("Choose at least 2 screenshots (you chose 1).", alertTexts().get(1));

        // The listing is unchanged, so none of the failed submits reached the service.
        assertEquals(before, uploads(1));
    }

    @Test
    public void theFileMustBeOfItsTypeAndSize() throws Exception {
        // A JPEG is not a skin, and 64x48 is not a valid skin size; both are made so the same
        // check can be hit twice.
        File photo = image("photo.jpg", 64, 64, "jpg");
        File wideSkin = image("wide.png", 64, 48, "png");
        for (File file : new File[]{photo, wideSkin}) {
            // Moving the files into the skin directory is what makes the file chooser list them.
            File skin = Uploads.file(ContentUtil.SKIN_DIRECTORY, file.getName());
            assertTrue(file.renameTo(skin));
        }
        activity = Uploads.startLoggedIn();
        String before = uploads(5);
        View form = Uploads.openForm(activity, 5);
        type(form, R.id.layout_add_content_name, "Not a skin");
        type(form, R.id.layout_add_content_description, "A photo and a skin of a wrong size.");

        form.findViewById(R.id.layout_add_content_file_choose_btn).performClick();
        AppRunner.idle();
        tapInList("photo.jpg");
        // The first submit goes through submitWithATag so that every earlier check passes and only
        // the file check is left to fail.
        Uploads.submitWithATag(form);
        assertEquals("Your selected Skin is invalid.", alertTexts().get(1));
        form.findViewById(R.id.layout_add_content_file_choose_btn).performClick();
        AppRunner.idle();
        // The list row is found by the text "wide".
        tapInList("wide");
        // The tag chosen before is still set, so a plain submit reaches the file check again.
        submit(form);
        assertEquals("Your selected Skin is invalid.", alertTexts().get(1));
        assertEquals(before, uploads(5));

        View packForm = Uploads.openForm(activity, 6);
        type(packForm, R.id.layout_add_content_texturepack_resolution, "24");
        // 24 is not a power of two; the hint shows as the value is typed, without any submit.
        assertTrue(AppRunner.texts(packForm).contains("Must be a power of 2 (e.g. 16 or 32)"));
    }
}
