/*
 * Hosts a two-tab pager, with a tuner page and a raw list page, over one options list read through
 * OptionUtils. load re-reads that list into the public options field, which both child fragments
 * read directly. On its first run it also wires the pager, and then it posts a pass that calls
 * load on each child page currently alive. Children call back into load after every write, so each
 * edit leads to a fresh read and a refresh of both tabs.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.utk.android.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OptionsEditorTabs extends BaseFragment
{
    private OptionsEditorTabsAdapter adapter;
    private TabLayout tabs;
    private ViewPager pager;
    private String[] tabTitles;

    /**
     * Shared with both children. If a read fails, it keeps its previous value.
     */
    public ArrayList<Option> options;

    @Override
    public CharSequence actionBarTitle()
    {
        return getSafeString(R.string.options_tuner_title);
    }

    @Override
    public CharSequence actionBarSubTitle()
    {
        return null;
    }

    @Override
    public int actionBarColor()
    {
        return 0xFFFF5722;
    }

    @Override
    public boolean needsInternet()
    {
        return false;
    }

    @Override
    public boolean needsFailureLayout()
    {
        return false;
    }

    /**
     * tabTitles is filled here, and the pager adapter's page count and titles depend on it.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.layout_tabs, container, false);

        adapter = new OptionsEditorTabsAdapter(getChildFragmentManager());

        tabs = (TabLayout) layout.findViewById(R.id.tabs);
        pager = (ViewPager) layout.findViewById(R.id.pager);

        tabTitles = new String[]
                {
                        getString(R.string.options_tuner_tab_tuner),
                        getString(R.string.options_tuner_tab_manual)
                };

        return layout;
    }

    @Override
    public void load()
    {
        // isLiving comes from BaseFragment; tabs and pager are set in init, so load does nothing
        // before init has run.
        if (!isLiving() || tabs == null || pager == null)
            return;

        try
        {
            options = OptionUtils.getOptions();
        }
        catch (IOException e)
        {
            // On a read failure the error layout gets a distinct message when the file is missing,
            // or else the file's path. An alert with the exception follows either way.
            File optionsFile = Option.MCPE_OPTIONS;
            if (!optionsFile.exists())
                showError(true, getString(R.string.options_tuner_error_does_not_exist));
            else
                showError(true, getString(R.string.options_tuner_error_failed_to_read, optionsFile.getAbsolutePath()));

            Helper.showErrorAlert(getActivity(), getString(R.string.options_tuner_error_failed_to_read, optionsFile.getAbsolutePath()), e, true);
        }

        // only do this once
        if (pager.getAdapter() == null)
        {
            // With two titles the limit is 2, so both pages stay alive while swiping and the
            // refresh pass can reach them.
            pager.setAdapter(adapter);
            pager.setOffscreenPageLimit(tabTitles.length);
            tabs.setBackgroundColor(actionBarColor());
            tabs.setupWithViewPager(pager);
        }

        // force reload to update our views with new values
        pager.post(new Runnable()
        {
            // Posted so the pager can instantiate its pages first. Pages not yet created are
            // skipped; they load from their own onResume instead.
            public void run()
            {
                if (!isLiving())
                    return;

                for (int position = 0; position < adapter.getCount(); position++)
                {
                    if (adapter.getFragment(position) == null)
                        continue;

                    Fragment fragment = adapter.getFragment(position);
                    if (fragment instanceof TunerFragment)
                        ((TunerFragment) fragment).load();
                    else if (fragment instanceof ManualEditorFragment)
                        ((ManualEditorFragment) fragment).load();
                }
            }
        });
    }

    /**
     * Creates the two pages and tracks each live page fragment by position, so load's refresh pass
     * can call into it.
     */
    private class OptionsEditorTabsAdapter extends FragmentStatePagerAdapter
    {

        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only fragments
         * currently attached to the pager.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();

        private OptionsEditorTabsAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Upper-cased with the default locale.
            return tabTitles[position].toUpperCase();
        }

        @Override
        public int getCount()
        {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return TunerFragment.newInstance(utkActivity, OptionsEditorTabs.this);
                case 1:
                    return ManualEditorFragment.newInstance(OptionsEditorTabs.this);
                default:
                    // Not reached while getCount returns two.
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // This also runs for fragments the FragmentManager restored, so the map holds the
            // instance actually shown, not only ones made by getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getFragment(int position)
        {
            return fragments.get(position);
        }
    }
}
