/*
 * Shows a tabbed search screen: a ViewPager filled by SearchTabsAdapter with content types 1 to 6
 * plus a user tab, all for one query. The query and starting content type come from saved state
 * first, then from arguments. load attaches the adapter once and selects the starting tab. Page
 * scrolls and selections keep contentType and color current, and these feed the tab strip, the
 * action bar and the search dialog. A new query from the dialog is written into arguments, and the
 * adapter is rebuilt while the visible page is kept.
 */
package io.utk.ui.features.search

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.utk.Constants
import io.utk.R
import io.utk.ui.fragment.BaseFragment
import io.utk.util.AdUtils
import io.utk.util.Helper
import io.utk.util.LogUtils
import io.utk.util.SearchUtils

class SearchTabsFragment : BaseFragment() {

    private var query: String? = null
    /**
     * Content type of the visible page; it picks the page colour and is passed to the search
     * dialog, and it defaults to 1.
     */
    private var contentType = 1
    /**
     * Colour of the tab strip and action bar, recomputed from BaseFragment.getColor as pages
     * change.
     */
    private var color = Color.rgb(15, 157, 88)

    private lateinit var adapter: SearchTabsAdapter

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(io.utk.android.R.layout.layout_tabs, container, false)
        // Saved state is read before arguments, and if neither has a query it stays null.
        query = savedInstanceState?.getString(BUNDLE_QUERY, null)
            ?: arguments?.getString(BUNDLE_QUERY, null)
        // containsKey is checked because getInt returns 0 for a missing key, so the fallback is 1
        // instead.
        contentType = if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CONTENT_TYPE))
            savedInstanceState.getInt(BUNDLE_CONTENT_TYPE)
        else arguments?.takeIf { it.containsKey(BUNDLE_CONTENT_TYPE) }?.getInt(BUNDLE_CONTENT_TYPE) ?: 1
        return view
    }

    override fun actionBarColor(): Int {
        return color
    }

    override fun actionBarTitle(): String {
        return getSafeString(io.utk.android.R.string.generic_search)
    }

    override fun actionBarSubTitle(): String? {
        return query
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Each callback returns early unless isLiving holds, because the callbacks call
            // requireView.
            if(!isLiving)
                return
            if(Constants.ENABLE_ANIMATIONS) {
                // The colours for this page and the next are blended by the scroll fraction. For
                // example, halfway from page 0 to page 1 mixes getColor(1) and getColor(2) at
                // offset 0.5.
                val startColor = BaseFragment.getColor(position + 1)
                val endColor = BaseFragment.getColor(position + 2)
                color = Helper.blendColors(endColor, startColor, positionOffset)
                (requireView().findViewById<View>(R.id.tabs) as TabLayout).setBackgroundColor(color)
                initActionBar()
            }
        }

        override fun onPageSelected(position: Int) {
            if(!isLiving)
                return
            // Without animations the colour changes only on selection, with contentType taken as
            // position + 1.
            if(!Constants.ENABLE_ANIMATIONS) {
                contentType = position + 1
                color = BaseFragment.getColor(contentType)
                (requireView().findViewById<View>(R.id.tabs) as TabLayout).setBackgroundColor(color)
                initActionBar()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            if(!isLiving)
                return
            // Once scrolling settles, contentType and color are synced to the pager's current
            // item, but nothing is repainted here.
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                contentType = (requireView().findViewById<View>(R.id.pager) as ViewPager).currentItem + 1
                color = BaseFragment.getColor(contentType)
            }
        }
    }

    override fun onDestroyView() {
        (requireView().findViewById<View>(R.id.pager) as? ViewPager)?.removeOnPageChangeListener(pageChangeListener)
        super.onDestroyView()
    }

    override fun onSearchClick(): Boolean {
        SearchUtils.showSearchDialog(utkActivity, contentType, query ?: "") {
            if(!isLiving)
                return@showSearchDialog
            // An unchanged query returns early so the pages are not rebuilt.
            if(query == it) {
                LogUtils.log(SearchTabsFragment::class.java, "Not executing new search request because new and old query match.")
                return@showSearchDialog
            }
            query = it
            // The new query also goes into arguments, so a recreated fragment with no saved state
            // still gets it.
            val bundle = arguments ?: Bundle()
            bundle.putString(BUNDLE_QUERY, query)
            arguments = bundle
            updateAdapter()
        }
        return true
    }

    override fun load() {
        super.load()
        // The adapter and listener are attached only on the first load, while later loads only
        // repaint the tab strip and relink it to the pager.
        if((requireView().findViewById<View>(R.id.pager) as ViewPager).adapter == null) {
            updateAdapter()
            if(contentType == -1)
                (requireView().findViewById<View>(R.id.pager) as ViewPager).setCurrentItem(7, false)
            else (requireView().findViewById<View>(R.id.pager) as ViewPager).setCurrentItem(contentType - 1, false)
            (requireView().findViewById<View>(R.id.pager) as ViewPager).offscreenPageLimit = 1
            (requireView().findViewById<View>(R.id.pager) as ViewPager).addOnPageChangeListener(pageChangeListener)
        }
        // The strip colour comes from contentType, so it matches the restored tab before any
        // scroll callback runs.
        requireView().findViewById<TabLayout>(R.id.tabs).setBackgroundColor(BaseFragment.getColor(contentType))
        (requireView().findViewById<View>(R.id.tabs) as TabLayout).setupWithViewPager(requireView().findViewById<View>(R.id.pager) as ViewPager)
    }

    private fun updateAdapter() {
        val pager = requireView().findViewById<View>(R.id.pager) as ViewPager
        // The current page is read before the new adapter replaces the old one, and it is restored
        // afterwards.
        val position = pager.currentItem
        // Seven tabs hold types 1 to 6 and -1 for users, in the same order as SEARCH_TAB_TITLES.
        adapter = SearchTabsAdapter(childFragmentManager, intArrayOf(1, 2, 3, 4, 5, 6, -1), SEARCH_TAB_TITLES.map { getSafeString(it) }, query ?: "")
        (requireView().findViewById<View>(R.id.pager) as ViewPager).adapter = adapter
        (requireView().findViewById<View>(R.id.pager) as ViewPager).setCurrentItem(position, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(BUNDLE_QUERY, query)
        // contentType is saved so init can restore the last visible type in place of the argument
        // value.
        outState.putInt(BUNDLE_CONTENT_TYPE, contentType)
    }

    override fun onBackPressed(): Boolean {
        AdUtils.showSomeAds(activity, 14)
        return super.onBackPressed()
    }

    companion object {
        private const val BUNDLE_QUERY = "SearchTabsFragment.query"
        private const val BUNDLE_CONTENT_TYPE = "SearchTabsFragment.contentType"

        private val SEARCH_TAB_TITLES = intArrayOf(io.utk.android.R.string.content_maps, io.utk.android.R.string.content_mods, io.utk.android.R.string.content_seeds, io.utk.android.R.string.content_servers, io.utk.android.R.string.content_skins, io.utk.android.R.string.content_texture_packs, io.utk.android.R.string.content_users)

        /**
         * The arguments carry the query and content type that init reads when there is no saved
         * state.
         */
        fun newInstance(query: String, contentType: Int): SearchTabsFragment = SearchTabsFragment().apply {
            arguments = Bundle().apply {
                putString(BUNDLE_QUERY, query)
                putInt(BUNDLE_CONTENT_TYPE, contentType)
            }
        }
    }
}
