/*
 * Drives the app under Robolectric to the share page of one upload and checks what each share
 * button hands to Android. Both tests start the app, open the upload at maps/101 titled Sky
 * Castle, tap its share button and then act on the fragment shown on top. The first checks the
 * link that is sent, copied to the clipboard and opened. The second checks the image sent as a
 * stream and the PNG file behind it.
 */
package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentview.ShareContentFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing an upload: its link (shared, copied, opened) and its screenshot. */
@RunWith(RobolectricTestRunner.class)
public class ShareContentTest {

    /**
     * The send text, the clipboard text and the opened URI must each equal this link exactly.
     */
    private static final String LINK = "https://app-site.example/maps/101/sky-castle";

    @Test
    public void sharesCopiesAndOpensTheLink() {
        UTKActivity activity = AppRunner.start();
        ContentPages.click(ContentPages.open(activity, "maps/101", "Sky Castle"), R.id.layout_view_content_btn_share);
        Fragment share = ContentPages.shown(activity);
        assertTrue(share instanceof ShareContentFragment);

        ContentPages.click(share, R.id.layout_share_content_btn_link);
        // AppRunner.started finds the activity launched with the given action; a send intent
        // carries the link as its plain text extra.
        Intent sent = AppRunner.started(activity, Intent.ACTION_SEND);
        assertEquals(LINK, sent.getStringExtra(Intent.EXTRA_TEXT));

        ContentPages.click(share, R.id.layout_share_content_btn_link_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is checked, and it must hold the link as text.
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ContentPages.click(share, R.id.layout_share_content_btn_link_open);
        Intent opened = AppRunner.started(activity, Intent.ACTION_VIEW);
        assertEquals(Uri.parse(LINK), opened.getData());
    }

    @Test
    public void sharesTheScreenshotAsAnImage() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.click(ContentPages.open(activity, "maps/101", "Sky Castle"), R.id.layout_view_content_btn_share);
        Fragment share = ContentPages.shown(activity);
        ContentPages.click(share, R.id.layout_share_content_btn_image);
        Intent sent = AppRunner.started(activity, Intent.ACTION_SEND);
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // a content link of the app's file provider (a file link would end the app on Android 7 and later)
        assertEquals("content://io.utk.android.fileprovider/shared/", image.toString().replace(image.getLastPathSegment(), ""));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The name in the URI is looked up in the external cache folder, so the provider's shared
        // path must map to that folder.
        byte[] png = Files.readAllBytes(new File(activity.getExternalCacheDir(), image.getLastPathSegment()).toPath());
        // In every PNG file, bytes 1 to 3 spell the ASCII letters P, N and G, so this confirms the
        // format without decoding the image.
        assertEquals("PNG", new String(png, 1, 3));
    }
}
