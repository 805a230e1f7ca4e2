/*
 * Shows a user's profile in a ViewPager with tabs: page 0 is the account page, and pages 1 to 6
 * list the user's uploads of each type. The uid and a name come in the arguments. The title uses
 * that name until the account page passes the loaded user to setUser. load builds the pager once
 * and keeps the tab and action bar colour in step with the selected page.
 */
package io.utk.ui.features.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.utk.android.R
import io.utk.ui.features.contentlist.ContentListFragment
import io.utk.ui.features.user.model.User
import io.utk.ui.fragment.BaseFragment
import java.util.Locale

/**
 * A user's profile: the account page first, then the user's uploads of each content type.
 */
class UserContentTabs : BaseFragment() {

    private var user: User? = null
    /**
     * Starts as the default colour because the first page is the account page.
     */
    private var color = DEFAULT_COLOR

    /**
     * requireArguments throws if the fragment was not made through newInstance.
     */
    private val uid: Long
        get() = requireArguments().getLong(ARG_UID)

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.layout_tabs, container, false)

    override fun actionBarColor() = color

    /**
     * The loaded user's name wins; with a null name and no user there is no title.
     */
    override fun actionBarTitle(): CharSequence? = user?.displayName ?: arguments?.getString(ARG_NAME)

    override fun actionBarSubTitle(): CharSequence? = null

    /**
     * Called by the account page once it has loaded the user.
     */
    fun setUser(user: User) {
        this.user = user
        // Rebuilds the action bar so the title switches from the passed name to the user's own.
        initActionBar()
    }

    override fun load() {
        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        val tabs = requireView().findViewById<TabLayout>(R.id.tabs)
        // load can run more than once; the adapter and listener are only added the first time.
        if (pager.adapter == null) {
            pager.adapter = Adapter(childFragmentManager, TAB_TITLES.map { getSafeString(it) })
            // Keeps one page on either side of the one on screen in memory.
            pager.offscreenPageLimit = 1
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    if (!isLiving) {
                        return
                    }
                    // Page 0 is the account, page n the uploads of content type n.
                    color = if (position == 0) DEFAULT_COLOR else getColor(position)
                    tabs.setBackgroundColor(color)
                    initActionBar()
                }
            })
        }
        // Set on every load, since the colour lives in the field while the tab view may be new.
        tabs.setBackgroundColor(color)
        tabs.setupWithViewPager(pager)
    }

    private inner class Adapter(fm: FragmentManager, private val titles: List<String>) : FragmentStatePagerAdapter(fm) {

        /**
         * One page per title, seven in all, so TAB_TITLES has to stay in content type order for
         * getItem's position to be the right type.
         */
        override fun getCount() = titles.size

        override fun getPageTitle(position: Int): CharSequence = titles[position].uppercase(Locale.getDefault())

        override fun getItem(position: Int): Fragment =
                if (position == 0) UserAccountFragment.newInstance(uid) else ContentListFragment.newUserInstance(position, uid)
    }

    companion object {
        private const val ARG_UID = "UserContentTabs:uid"
        private const val ARG_NAME = "UserContentTabs:name"

        /**
         * Index 0 is the account page; index n is the title of content type n, 1 to 6.
         */
        private val TAB_TITLES = intArrayOf(R.string.user_tab_account, R.string.content_maps, R.string.content_mods,
                R.string.content_seeds, R.string.content_servers, R.string.content_skins, R.string.content_texture_packs)

        @JvmStatic
        fun newInstance(uid: Long, name: String?): UserContentTabs = UserContentTabs().apply {
            arguments = Bundle().apply {
                putLong(ARG_UID, uid)
                putString(ARG_NAME, name)
            }
        }
    }
}
