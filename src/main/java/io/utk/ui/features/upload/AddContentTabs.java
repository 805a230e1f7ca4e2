package io.utk.ui.features.upload;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.utk.android.R;
import io.utk.ui.fragment.BaseFragment;

import java.io.File;
import java.util.Locale;

/**
 * The upload screen: one upload form a content type, in tabs. It can start on a type and with a
 * file made elsewhere (a skin from the skin creator, a pack from the texture pack creator).
 */
public class AddContentTabs extends BaseFragment {
    /**
     * The name of each content type, at index type - 1.
     */
    public static String[] CONTENT_TITLES = {"Map", "Mod", "Seed", "Server", "Skin", "Texture Pack"};

    private static final String KEY_TYPE = "AddContentTabs:ContentType";
    private static final String KEY_FILE = "AddContentTabs:File";

    private TabLayout tabs;
    private ViewPager pager;
    private int contentType = 1;

    public static AddContentTabs newInstance(int contentType) {
        return newInstance(contentType, null);
    }

    public static AddContentTabs newInstance(int contentType, File file) {
        AddContentTabs fragment = new AddContentTabs();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, contentType);
        if (file != null) {
            args.putString(KEY_FILE, file.getAbsolutePath());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TYPE)) {
            contentType = savedInstanceState.getInt(KEY_TYPE);
        } else if (getArguments() != null) {
            contentType = getArguments().getInt(KEY_TYPE, 1);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TYPE, contentType);
    }

    @Override
    public int actionBarColor() {
        return getColor(contentType);
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.upload_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return CONTENT_TITLES[contentType - 1];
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
        // The forms list the accounts to upload with, so at least one is needed.
        if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0) {
            showError(true, getSafeString(R.string.upload_error_login_first));
            return;
        }
        if (pager.getAdapter() == null) {
            pager.setAdapter(new UploadPagerAdapter(getChildFragmentManager()));
            pager.setCurrentItem(contentType - 1, false);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (!isLiving()) {
                        return;
                    }
                    contentType = position + 1;
                    tabs.setBackgroundColor(actionBarColor());
                    initActionBar();
                }
            });
        }
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setBackgroundColor(actionBarColor());
        tabs.setupWithViewPager(pager);
    }

    /**
     * Already uploading.
     */
    @Override
    public boolean onAddContentClick() {
        return true;
    }

    /**
     * The forms start their pickers through this fragment, so their results are handed on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isAdded()) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof AddContentFragment) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private class UploadPagerAdapter extends FragmentStatePagerAdapter {
        UploadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return CONTENT_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT_TITLES[position].toUpperCase(Locale.getDefault());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            int type = position + 1;
            // Opened without arguments (new AddContentTabs()) there is no file.
            Bundle args = getArguments();
            String path = args == null ? null : args.getString(KEY_FILE);
            // The file belongs to the type the screen was opened with; the form of that type
            // takes it.
            Pair<Integer, File> initialFile = path == null ? null
                    : new Pair<>(args.getInt(KEY_TYPE), new File(path));
            return AddContentFragment.newInstance(type, initialFile);
        }
    }
}
