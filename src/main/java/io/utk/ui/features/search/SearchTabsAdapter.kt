/*
 * Supplies a search pager with one page per entry in contentTypes, titled by the entry at the same
 * index in titles. Entry -1 becomes a user-list page loaded from a user-search URL built from the
 * query, and any other entry becomes a content-list page for that type and query.
 */
package io.utk.ui.features.search

import android.graphics.Color
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import io.utk.Constants
import io.utk.ui.features.contentlist.ContentListFragment
import io.utk.ui.features.user.UserListFragment
import io.utk.util.API
import io.utk.util.AccountUtils
import java.util.Locale

class SearchTabsAdapter(fm: FragmentManager, private val contentTypes: IntArray, private val titles: List<String>, private val query: String) : FragmentStatePagerAdapter(fm) {

    override fun getPageTitle(position: Int): CharSequence {
        // Titles are upper-cased in the default locale, and titles must have at least as many
        // entries as contentTypes.
        return titles[position].uppercase(Locale.getDefault())
    }

    override fun getCount(): Int {
        return contentTypes.size
    }

    private fun getItemType(position: Int): Int {
        return contentTypes[position]
    }

    override fun getItem(position: Int): Fragment {
        return when(getItemType(position)) {
            // -1 marks the user search tab
            -1 -> {
                // Illegal name characters are stripped from the query, and the rest is URL-encoded
                // before being formatted into the user-search URL.
                val url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_SEARCH, Uri.encode(AccountUtils.stripIllegalNameCharacters(query)))
                UserListFragment.newInstance(Color.rgb(59, 134, 134), 10, url, false)
            }
            else -> ContentListFragment.newInstance(contentTypes[position], query)
        }
    }
}
