/*
 * Builds a tab strip over a ViewPager. The content type chooses a tag string array, and each tag
 * becomes a page. Each page is a ContentListFragment for the same type, given the tag's number.
 * The starting tag comes from the arguments and becomes a zero-based page index, held inside the
 * list's range. The tabs take the action bar colour and are linked to the pager each time load
 * runs.
 */
package io.utk.ui.features.contentlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.utk.android.R;
import io.utk.ui.fragment.BaseFragment;

import java.util.Locale;

/**
 * The uploads of one type by tag, one tab a tag. Tags are numbered from 1 in the order of the
 * type's tag list; the list service takes the tag as its sort mode.
 */
public class BrowseContentByTagFragment extends BaseFragment {
    private static final String KEY_TYPE = "BrowseContentByTagFragment:ContentType";
    private static final String KEY_TAG = "BrowseContentByTagFragment:Tag";

    private TabLayout tabs;
    private ViewPager pager;

    /**
     * @param tag the tag shown first, from 1 (the number in a "/maps/list/3/..." link)
     */
    public static BrowseContentByTagFragment newInstance(int contentType, int tag) {
        BrowseContentByTagFragment fragment = new BrowseContentByTagFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, contentType);
        args.putInt(KEY_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Types 2 to 6 each have their own tag array. Type 1 and any other number fall back to the map
     * tags, so an unknown type still gets tabs.
     */
    static int getTagsArray(int contentType) {
        switch (contentType) {
            case 2:
                return R.array.mod_tags;
            case 3:
                return R.array.seed_tags;
            case 4:
                return R.array.server_tags;
            case 5:
                return R.array.skin_tags;
            case 6:
                return R.array.texturepack_tags;
            default:
                return R.array.map_tags;
        }
    }

    private int getContentType() {
        // Defaults to 1 when the argument is missing, which with getTagsArray means the map tags.
        return requireArguments().getInt(KEY_TYPE, 1);
    }

    @Override
    public int actionBarColor() {
        return getColor(getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(BrowseContentFragment.getContentTypeTitle(getContentType()));
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return getSafeString(R.string.browse_tags);
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_tabs, container, false);
        tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void load() {
        if (!isLiving()) {
            return;
        }
        // The adapter is set only once, so a later load keeps the existing pages and the tab the
        // user was on.
        if (pager.getAdapter() == null) {
            final String[] tags = getResources().getStringArray(getTagsArray(getContentType()));
            pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
                @Override
                public int getCount() {
                    return tags.length;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Titles are upper-cased using the device's locale.
                    return tags[position].toUpperCase(Locale.getDefault());
                }

                @NonNull
                @Override
                public Fragment getItem(int position) {
                    // Page position 0 is tag 1, matching the numbering newInstance takes.
                    return ContentListFragment.newInstance(getContentType(), position + 1);
                }
            });
            // Keeps one page on each side of the current one alive while swiping.
            pager.setOffscreenPageLimit(1);
            int tag = requireArguments().getInt(KEY_TAG, 1);
            // Tag 3 opens page index 2. Tag 0 or below opens the first tab, and a tag past the end
            // opens the last one; for example tag 9 with 6 tags gives index 5. An empty array
            // still gives 0. Passing false jumps there without animation.
            pager.setCurrentItem(Math.max(0, Math.min(tags.length - 1, tag - 1)), false);
        }
        // Done on every load, outside the one-time adapter setup above.
        tabs.setBackgroundColor(actionBarColor());
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(pager);
    }
}
