/*
 * Drives the blog-posting dialog through the real activity under Robolectric, as a logged-in user.
 * Each test opens the blogs screen by deep link, clicks the toolbar's upload item and finds the
 * dialog by its fragment tag. One test fills the form, picks two gallery images, posts, then reads
 * the stored blog back by the id in the opened page's fragment tag. Another checks the field
 * errors and the discard confirmation. The third holds Ion's network thread so the post is still
 * in flight when it is discarded, then searches the service to show nothing arrived.
 */
package io.utk.upload;

import static io.utk.upload.Uploads.GALLERY;
import static io.utk.upload.Uploads.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;

import io.utk.AppRunner;
import io.utk.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentlist.BrowseContentFragment;
import io.utk.util.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Posting a blog: the blogs' upload button opens the post dialog, which sends the post with its pictures and
 * opens the new blog's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostBlogTest {
    /**
     * Set by openPostDialog, so each test must call it first; the tests then use it for results,
     * dialogs and screen checks.
     */
    private UTKActivity activity;

    /** The blogs (deep link), then the toolbar's upload button: the post dialog's view. */
    private View openPostDialog() throws Exception {
        activity = Uploads.startLoggedIn();
        // The deep link reaches the running activity as a new intent; the idle that follows lets
        // the fragment transaction finish before the screen check.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/blogs")));
        AppRunner.idle();
        assertTrue(Uploads.screen(activity) instanceof BrowseContentFragment);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(io.utk.android.R.id.menu_upload);
        AppRunner.idle();
        // The same tag is looked up again at the end of the tests, where a null result shows the
        // dialog was removed.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PostBlogDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        // The window's root view lets the helper below find any field in the dialog.
        return dialog.getDialog().findViewById(R.id.etTitle).getRootView();
    }

    /**
     * The ids name TextInputLayouts, not the edit texts inside them, so the cast fails if an id
     * names any other view.
     */
    private static void type(View dialog, int id, String text) {
        ((TextInputLayout) dialog.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void postsTheBlogWithItsPicturesAndOpensItsPage() throws Exception {
        View dialog = openPostDialog();
        type(dialog, R.id.etTitle, "Building week");
        type(dialog, R.id.etDescription, "What we built this week, in pictures.");
        GALLERY.add(image("castle.png", 800, 400, "png"));
        GALLERY.add(image("bridge.jpg", 800, 400, "jpg"));
        dialog.findViewById(R.id.btnAttachImages).performClick();
        // Answers the gallery request started by the click with both images, which the image
        // list's adapter then shows as two items.
        Uploads.pickInGallery(activity, GALLERY.get(0), GALLERY.get(1));
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.rvImages)).getAdapter().getItemCount());
        // backing out of the gallery keeps them
        dialog.findViewById(R.id.btnAttachImages).performClick();
        // The second click starts another gallery request; answering it with RESULT_CANCELED and
        // no data must leave both images in place.
        Intent gallery = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        AppRunner.idle();
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.rvImages)).getAdapter().getItemCount());

        dialog.findViewById(R.id.btnPost).performClick();

        // The post goes over the network, so the check is polled until the blog's page opens.
        assertTrue(AppRunner.waitFor(() -> Uploads.screen(activity) instanceof io.utk.ui.fragment.ContentViewFragmentStatic));
        String tag = Uploads.screen(activity).getTag();
        // The page's tag holds the id after its first colon, so a tag such as "x:1234" gives 1234.
        JSONObject blog = Uploads.stored(7, Long.parseLong(tag.substring(tag.indexOf(':') + 1)));
        assertEquals("Building week", blog.getString("name"));
        assertEquals("What we built this week, in pictures.", blog.getString("description"));
        assertEquals(LocaleUtils.getUserLanguage().getId(), blog.getInt("language"));
        assertEquals(2, blog.getJSONArray("screenshots").length());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("PostBlogDialogFragment"));
    }

    @Test
    public void titleAndDescriptionAreCheckedAndClosingAsksBeforeDiscarding() throws Exception {
        View dialog = openPostDialog();
        // With both fields empty only the title error is expected; the description error shows
        // only once the title is filled.
        dialog.findViewById(R.id.btnPost).performClick();
        assertEquals("Enter a name", ((TextInputLayout) dialog.findViewById(R.id.etTitle)).getError());
        type(dialog, R.id.etTitle, "Half a post");
        dialog.findViewById(R.id.btnPost).performClick();
        assertEquals(null, ((TextInputLayout) dialog.findViewById(R.id.etTitle)).getError());
        assertEquals("Enter a description", ((TextInputLayout) dialog.findViewById(R.id.etDescription)).getError());
        // nothing was sent: the progress shows while a post is sent
        assertEquals(View.GONE, dialog.findViewById(R.id.progressGroup).getVisibility());

        // Closing asks for confirmation, and its positive button discards the dialog.
        dialog.findViewById(R.id.ivCancel).performClick();
        AppRunner.idle();
        androidx.appcompat.app.AlertDialog confirmation = Uploads.latestDialog();
        assertTrue(AppRunner.texts(confirmation.getWindow().getDecorView()).contains(
                activity.getString(io.utk.android.R.string.blogs_post_discard_confirmation_title)));
        confirmation.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("PostBlogDialogFragment"));
    }

    @Test
    public void aPostDiscardedWhileItIsSentIsNotPosted() throws Exception {
        View dialog = openPostDialog();
        type(dialog, R.id.etTitle, "Second thoughts");
        type(dialog, R.id.etDescription, "Sent, then discarded.");
        // Ion's network thread is held until the post is discarded
        CountDownLatch held = new CountDownLatch(1);
        // The task blocks Ion's server thread on the latch, so the post request queued behind it
        // cannot go out until countDown.
        Ion.getDefault(activity).getServer().post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        try {
            dialog.findViewById(R.id.btnPost).performClick();
            // VISIBLE progress shows the send has begun, so the discard below happens mid-send.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressGroup).getVisibility());
            dialog.findViewById(R.id.ivCancel).performClick();
            AppRunner.idle();
            Uploads.latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppRunner.idle();
            assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("PostBlogDialogFragment"));
        } finally {
            // In finally so the server thread is released even when an assertion fails.
            held.countDown();
        }

        URL search = new URL(io.utk.Constants.PROTOCOL + "api.contenthub.example/nocache/7/search?q=" + Uri.encode("Second thoughts"));
        // waitFor must return false: within the limit of 3000 no search result contains the title;
        // the IOException is wrapped because the lambda cannot throw checked exceptions.
        assertFalse(AppRunner.waitFor(() -> {
            try (InputStream in = search.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Second thoughts");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, 3000));
    }
}
