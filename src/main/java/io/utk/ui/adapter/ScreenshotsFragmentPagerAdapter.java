/*
 * Gives each screenshot URL, copied from the Content, its own ScreenshotFragment page. Each
 * fragment receives only its URL, through its arguments, so FragmentStatePagerAdapter can destroy
 * it and the framework can rebuild it later. The fragment loads its image with Picasso, cropped to
 * fill the page. A tap opens the image in a PhotoViewDialog with downloading allowed.
 */
package io.utk.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.squareup.picasso.Picasso;

import io.utk.android.R;
import io.utk.content.model.Content;
import io.utk.widget.PhotoViewDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of an upload's screenshots on its content page; a tap opens the screenshot full size.
 */
public class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> screenshots;

    public ScreenshotsFragmentPagerAdapter(FragmentManager fm, Content content) {
        super(fm);
        // A copy, so the clear in destroy leaves the Content's own list untouched.
        screenshots = new ArrayList<>(content.getScreenshots());
    }

    @Override
    public int getCount() {
        return screenshots.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return ScreenshotFragment.newInstance(screenshots.get(position));
    }

    /**
     * Every page is dropped when the list changes (see destroy).
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes the pager remove each existing page on
        // notifyDataSetChanged and ask getItem for a new one, rather than keeping the old
        // fragment.
        return POSITION_NONE;
    }

    /**
     * Empties the pager so that its page fragments are let go with the content page.
     */
    public void destroy() {
        // The list is cleared before the notify call, so getCount is 0 when the pager rechecks its
        // pages and every page is removed.
        screenshots.clear();
        notifyDataSetChanged();
    }

    public static class ScreenshotFragment extends Fragment {
        private static final String KEY_URL = "ScreenshotFragment:Url";

        static ScreenshotFragment newInstance(String url) {
            ScreenshotFragment fragment = new ScreenshotFragment();
            Bundle args = new Bundle();
            args.putString(KEY_URL, url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read from the arguments rather than from a field, so a fragment the framework
            // recreates still has its URL; it is final so the click listener can capture it.
            final String url = requireArguments().getString(KEY_URL);
            // The view is built in code, so no layout resource is needed; the MATCH_PARENT params
            // make it fill the page.
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription("Screenshot");
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoViewDialog dialog = new PhotoViewDialog(v.getContext(), url);
                    dialog.allowDownload(true);
                    dialog.show();
                }
            });
            // fit() waits until the view has a size, which the MATCH_PARENT params give it, and
            // centerCrop matches the view's own scale type; the placeholder shows until the image
            // arrives.
            Picasso.get().load(url).placeholder(R.drawable.utk_img_placeholder_small).fit().centerCrop().into(imageView);
            return imageView;
        }
    }
}
