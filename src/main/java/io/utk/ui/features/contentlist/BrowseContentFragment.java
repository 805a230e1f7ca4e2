/*
 * Shows the uploads of one content type as five tabs over a pager: four ContentListFragment pages,
 * one per sort mode, and a fifth page listing the type's tags. The type is stored in the fragment
 * arguments by newInstance and read back through getContentType on every use, so the pages, the
 * tag list, the colours, search and upload all follow the same type. load builds the pager adapter
 * once, then colours the tabs and links them to the pager. Tapping a tag switches the activity to
 * BrowseContentByTagFragment for that tag.
 */
package io.utk.ui.features.contentlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.SearchUtils;

import java.util.Locale;

/**
 * The uploads of one type in tabs: featured, top of new, top, trending, and the tag list.
 */
public class BrowseContentFragment extends BaseFragment {
    private static final String KEY_TYPE = "BrowseContentFragment:ContentType";
    /**
     * Parallel to SORT_TITLES by index, so both arrays must keep the same length and order; the
     * pager takes its page count from SORT_MODES and then reads SORT_TITLES at the same position.
     */
    private static final int[] SORT_MODES = {1001, 1002, 1003, 1004};
    private static final int[] SORT_TITLES = {R.string.browse_featured, R.string.browse_top_new,
            R.string.browse_top, R.string.browse_trending};

    private TabLayout tabs;
    private ViewPager pager;

    /**
     * The type is kept in the arguments so it survives the system recreating the fragment;
     * getContentType reads it back.
     */
    public static BrowseContentFragment newInstance(int contentType) {
        BrowseContentFragment fragment = new BrowseContentFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, contentType);
        fragment.setArguments(args);
        return fragment;
    }

    private int getContentType() {
        // Falls back to 1, which getContentTypeTitle turns into the maps title through its default
        // branch.
        return requireArguments().getInt(KEY_TYPE, 1);
    }

    @Override
    public int actionBarColor() {
        return getColor(getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(getContentTypeTitle(getContentType()));
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * The plural name of a type, e.g. "Maps".
     */
    static int getContentTypeTitle(int contentType) {
        // Any type outside 2 to 6, including 1 and 0, falls through to the maps title.
        switch (contentType) {
            case 2:
                return R.string.content_mods;
            case 3:
                return R.string.content_seeds;
            case 4:
                return R.string.content_servers;
            case 5:
                return R.string.content_skins;
            case 6:
                return R.string.content_texture_packs;
            default:
                return R.string.content_maps;
        }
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
        // The adapter is made only on the first call; later calls to load reuse it and only
        // recolour and relink the tabs.
        if (pager.getAdapter() == null) {
            pager.setAdapter(new SortPagerAdapter(getChildFragmentManager()));
            // Keeps one page on each side of the current one alive, so with five pages the
            // trending list stays loaded while the tag tab is open.
            pager.setOffscreenPageLimit(1);
        }
        tabs.setBackgroundColor(actionBarColor());
        // Builds the tabs from the adapter's getPageTitle, so they must be linked after the
        // adapter is set.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean onSearchClick() {
        SearchUtils.showSearchDialog(utkActivity, getContentType());
        return true;
    }

    /**
     * Uploading from here starts with this type.
     */
    @Override
    public boolean onAddContentClick() {
        // The join prompt appears if any of the three checks holds: no current user, no account
        // list, or an empty account list.
        if (utkActivity.currentUser == null || utkActivity.loggedInUsers == null || utkActivity.loggedInUsers.isEmpty()) {
            new JoinNowDialog(utkActivity, R.string.upload_error_login_first).show();
        } else {
            utkActivity.switchFragments(AddContentTabs.newInstance(getContentType()));
        }
        return true;
    }

    private class SortPagerAdapter extends FragmentStatePagerAdapter {
        SortPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four sort pages plus the tag page gives five tabs; position 4 is the tag list.
            return SORT_MODES.length + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 3 take the matching sort title and position 4 gets browse_tags; the
            // title is upper-cased in the device locale.
            int title = position < SORT_MODES.length ? SORT_TITLES[position] : R.string.browse_tags;
            return getSafeString(title).toUpperCase(Locale.getDefault());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position < SORT_MODES.length) {
                // For example, position 2 gives a list of this type with the third sort mode,
                // 1003.
                return ContentListFragment.newInstance(getContentType(), SORT_MODES[position]);
            }
            return new TagListFragment();
        }
    }

    /**
     * The type's tags; a tag opens its uploads.
     */
    public static class TagListFragment extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The tag page reads its type from the hosting BrowseContentFragment, so it must be a
            // child of this pager; the cast fails under any other parent.
            final int contentType = ((BrowseContentFragment) requireParentFragment()).getContentType();
            ListView listView = new ListView(getActivity());
            // The rows are the string array resource that BrowseContentByTagFragment.getTagsArray
            // picks for the type.
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                    getResources().getStringArray(BrowseContentByTagFragment.getTagsArray(contentType))));
            // Rows are counted from 0 and tag ids from 1, so the first row opens tag 1.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((UTKActivity) getActivity()).switchFragments(BrowseContentByTagFragment.newInstance(contentType, position + 1));
                }
            });
            return listView;
        }
    }
}
