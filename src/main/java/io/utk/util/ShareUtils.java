/*
 * Builds share links for content and offers them in a confirmation dialog. getShareUrl turns a
 * content type, id and name into an https link, ending in a slug made by slug. Callers pass that
 * link with a body text to showShareDialog. Its Share button sends both as one plain text through
 * the system chooser, and the dialog can show an image loaded by Glide beneath the text.
 */
package io.utk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import java.text.Normalizer;
import java.util.Locale;

import io.utk.android.R;

/**
 * Share links to content and the dialog that offers to share them.
 */
public class ShareUtils
{
    public static final String SHARE_HOST = "app-site.example";

    /** showShareDialog kind: the user has just uploaded the content. */
    public static final int KIND_UPLOAD = 2;
    /** showShareDialog kind: the user has just liked the content. */
    public static final int KIND_LIKE = 3;

    /**
     * The link that opens the content in the app: https://app-site.example/&lt;type&gt;/&lt;id&gt;/&lt;name&gt;,
     * the form that UTKActivity's deep-link handling reads (type as a path name such as "maps",
     * then the id). The name only makes the link readable: it is reduced to a slug of letters,
     * digits and dashes and left out when nothing of it stays.
     */
    public static String getShareUrl(int contentType, long id, String name)
    {
        // Type 0 and types outside the array fall back to the number itself. For example, type 99
        // gives the path segment "99" instead of throwing.
        final String typeName = contentType > 0 && contentType < Helper.CONTENT_TYPE_NAMES.length
                ? Helper.CONTENT_TYPE_NAMES[contentType]
                : Integer.toString(contentType);
        // Uri.Builder encodes each path segment, so a type or slug cannot add extra slashes or a
        // query.
        final Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(SHARE_HOST)
                .appendPath(typeName)
                .appendPath(Long.toString(id));
        final String slug = slug(name);
        // An empty slug would add an empty segment, so the link then ends at the id.
        if (!slug.isEmpty())
        {
            builder.appendPath(slug);
        }
        return builder.build().toString();
    }

    /**
     * Asks whether to share the link: the body text above an optional image; "Share" hands body and
     * link to the system's share sheet. kind is KIND_UPLOAD or KIND_LIKE (the title follows it).
     */
    public static void showShareDialog(int kind, final Activity activity, final String body, final String url,
                                       @Nullable String imageUrl, @Nullable Object unused)
    {
        // Showing a dialog for a finishing activity can fail with a window token error. Returning
        // quietly lets callers use this after asynchronous work without checking first.
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(kind == KIND_LIKE ? R.string.util_share_title_like : R.string.util_share_title_upload)
                .setMessage(body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.util_share_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Body and link travel in one EXTRA_TEXT, separated by a space, so targets
                        // that read only the text still get both.
                        final Intent intent = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, body + " " + url);
                        try
                        {
                            // The chooser asks the user each time instead of using a default app.
                            // When no app can take the text, the error is only logged and the
                            // dialog closes.
                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.util_share_button)));
                        }
                        catch (final ActivityNotFoundException e)
                        {
                            LogUtils.log(ShareUtils.class, "No app to share with", e);
                        }
                    }
                });
        if (!TextUtils.isEmpty(imageUrl))
        {
            final ImageView imageView = new ImageView(activity);
            // Keeps the image's aspect ratio when the dialog scales it to its width.
            imageView.setAdjustViewBounds(true);
            // Glide ties the load to the activity's lifecycle, so the load stops if the activity
            // is destroyed.
            Glide.with(activity).load(imageUrl).into(imageView);
            builder.setView(imageView);
        }
        builder.show();
    }

    static String slug(String name)
    {
        if (name == null)
        {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes. For example, "Café Ñu" becomes "Cafe Nu".
        final String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Each run of other characters becomes one dash, and dashes at either end are dropped. For
        // example, "Cafe Nu!" gives "cafe-nu". A name made only of symbols or non-Latin script
        // gives "".
        return ascii.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
