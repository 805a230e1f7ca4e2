/*
 * A screen that offers several ways to share one Content item: send its link, copy the link, open
 * the link, share its main screenshot as an image file, or view that screenshot enlarged. The
 * static factory stores the item, init builds the views and the progress dialog, and load then
 * decides whether the image area is shown. onClick dispatches on the clicked view's id; the
 * link-sharing and link-opening branches fill one intent that is started at the end, while the
 * other branches finish on their own. Sharing the image downloads the screenshot into the external
 * cache with Ion and passes a FileProvider URI to the chooser.
 */
package io.utk.ui.features.contentview;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.model.Content;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.ShareUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.PhotoViewDialog;

import java.io.File;

public class ShareContentFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivImage;
    private Button btnLink;
    private Button btnLinkCopy;
    private Button btnLinkOpen;
    private Button btnImage;
    private ViewGroup imageContainer;
    /**
     * Set only by newInstance; every entry point checks it for null before use, so the helpers
     * below can read it without checking.
     */
    private Content content;
    private ProgressDialog progressDialog;

    /**
     * The item goes straight into the field rather than into an arguments bundle.
     */
    public static ShareContentFragment newInstance(Content content) {
        ShareContentFragment frag = new ShareContentFragment();
        frag.content = content;
        return frag;
    }

    // ----------------------------------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------------------------------

    @Override
    public int actionBarColor() {
        // Falls back to DEFAULT_COLOR when no item is set; otherwise the colour follows the item's
        // content type.
        return (content == null) ? DEFAULT_COLOR : BaseFragment.getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.generic_share);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return (content == null) ? null : content.getName();
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_share_content, container, false);
        btnLink = (Button) v.findViewById(R.id.layout_share_content_btn_link);
        btnLinkCopy = (Button) v.findViewById(R.id.layout_share_content_btn_link_copy);
        btnLinkOpen = (Button) v.findViewById(R.id.layout_share_content_btn_link_open);
        btnImage = (Button) v.findViewById(R.id.layout_share_content_btn_image);
        imageContainer = (ViewGroup) v.findViewById(R.id.layout_share_content_image_container);
        ivImage = (ImageView) v.findViewById(R.id.layout_share_content_iv_image);

        // Created here so that shareImage can show it and Ion can drive it, so init must run
        // before any click reaches shareImage.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.generic_loading));

        ViewUtils.ripple(btnLink).setOnClickListener(this);
        ViewUtils.ripple(btnLinkCopy).setOnClickListener(this);
        ViewUtils.ripple(btnLinkOpen).setOnClickListener(this);
        ViewUtils.ripple(btnImage).setOnClickListener(this);
        ViewUtils.ripple(ivImage).setOnClickListener(this);

        return v;
    }

    @Override
    public void load() {
        // Stops if the fragment is no longer alive or has no item, leaving the image area in its
        // layout state.
        if (!isLiving()) return;
        if (content == null) return;

        // Display "Share Image"?
        if (!content.getScreenshots().isEmpty() && !TextUtils.isEmpty(content.getMainScreenshot())) {
            imageContainer.setVisibility(View.VISIBLE);
            Picasso.get().load(content.getMainScreenshot())
                  .fit()
                  .centerInside()
                  .into(ivImage);
        } else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Parent handling runs first; the same liveness and null guards as load follow.
        super.onClick(v);
        if (!isLiving()) return;
        if (content == null) return;

        // Only the link and open branches fill this intent; the copy, image and photo branches
        // return before it is started.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.layout_share_content_btn_link:
                trackShareEvent("Share Link");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
                intent.setType("text/plain");
                break;

            case R.id.layout_share_content_btn_link_copy:
                trackShareEvent("Copy Link");
                // The item's name is passed as the clipboard label, and the URL as the copied
                // text.
                Helper.copyToClipboard(getActivity(), content.getName(), getShareUrl());
                Toast.makeText(getActivity(), R.string.content_view_copy_link_success, Toast.LENGTH_SHORT).show();
                return;

            case R.id.layout_share_content_btn_link_open:
                trackShareEvent("Open Link");
                intent.setAction(Intent.ACTION_VIEW);
                // ACTION_VIEW with the share URL as data lets any app that handles that URL, such
                // as a browser, open it.
                intent.setData(Uri.parse(getShareUrl()));
                break;

            case R.id.layout_share_content_btn_image:
                trackShareEvent("Share Image");
                shareImage();
                return;

            case R.id.layout_share_content_iv_image:
                PhotoViewDialog dialog = new PhotoViewDialog(getActivity(), content.getMainScreenshot());
                dialog.allowDownload(true);
                dialog.show();
                return;

            default:
                break;
        }

        // Without this catch, a device with no matching app would throw ActivityNotFoundException
        // from startActivity.
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No app found to handle the request", Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------------------------------

    private void trackShareEvent(String action) {
        // Every tracked share uses the category "Share Content", with the button-specific action
        // text passed in.
        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("Share Content")
                .setAction(action)
                .build());
    }

    private String getShareUrl() {
        // Built from the item's type, id and name, so the send, copy and open buttons all use the
        // same URL.
        return ShareUtils.getShareUrl(content.getContentType(), content.getId(), content.getName());
    }

    private void shareImage() {
        // The target file name comes from the item's hash code, so a hash of 12345 writes
        // "12345.png" in the external cache, and a later share with the same hash writes over that
        // file.
        progressDialog.show();

        // Download the screenshot into the external cache, then share the file
        Ion.with(getActivity())
                .load(content.getMainScreenshot())
                .progressDialog(progressDialog)
                .write(new File(getActivity().getExternalCacheDir(), Integer.toString(content.hashCode()) + ".png"))
                .setCallback(new FutureCallback<File>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, File f) {
                        // The download finishes asynchronously, so the fragment may already be
                        // gone; in that case nothing is touched.
                        if (!isLiving()) return;
                        // The dialog is cancelled only if it is still showing, for example when
                        // Ion has not closed it already.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        // Either an exception or a missing file counts as a failure and shows an
                        // error alert; e may be null when only f is missing.
                        if ((e != null) || (f == null)) {
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        }
                        else if (f.exists() && f.isFile()) {
                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // The authority is the package name plus ".fileprovider", which
                                // must match a provider declared by the app, or getUriForFile
                                // throws.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", f));
                                // Grants the receiving app read access to the content URI; without
                                // it that app could not open the cached file.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("image/*");
                                startActivity(shareIntent);
                            } catch (final ActivityNotFoundException e1) {
                                Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });

    }

    @Override
    public boolean needsInternet() {
        // The screen reports that it needs no internet check, even though the image share
        // downloads a file.
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        // No failure layout is requested for this screen.
        return false;
    }

}
