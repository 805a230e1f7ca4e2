/*
 * Builds the start screen: a horizontal row of recent users, six tool buttons that each open a
 * tool fragment, and one hidden feed section per content type from 1 to 6. load runs once per
 * primary user and starts the recent-user and feed requests side by side. Each feed answer shows
 * its section if it has uploads and reports to feedAnswered. feedAnswered counts the six answers
 * to decide when to drop the progress wheel and whether to show the note. A change of primary user
 * clears the loaded flag and runs everything again.
 */
package io.utk.ui.features.home

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.koushikdutta.ion.Ion

import io.utk.Constants
import io.utk.UTKApplication
import io.utk.android.R
import io.utk.analytics.HomeFeedButton
import io.utk.content.GetContent
import io.utk.content.GetContentListener
import io.utk.content.model.Content
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment
import io.utk.tools.converter.ResourcePackConverterFragment
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorListFragment
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackConverterFragment
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorListFragment
import io.utk.tools.optionseditor.ui.fragment.OptionsEditorTabs
import io.utk.ui.features.authentication.JoinNowDialog
import io.utk.ui.features.contentlist.BrowseContentFragment
import io.utk.ui.features.user.UserContentTabs
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.ui.fragment.BaseFragment
import io.utk.ui.fragment.ContentViewFragmentStatic
import io.utk.util.API
import io.utk.util.LocaleUtils
import io.utk.util.LogUtils
import io.utk.util.NumberUtils

import org.json.JSONException
import org.json.JSONObject

/**
 * The start screen: the users seen lately, the creator tools, and a feed of new uploads for each
 * content type (for a signed-in user, the map feed shows what friends uploaded and liked).
 */
class HomeFragment : BaseFragment() {

    private lateinit var rvRecentUsers: RecyclerView
    private lateinit var feedContainer: ViewGroup
    private lateinit var tvFeedError: TextView

    /** Feeds answered so far in this load, and how many of them had uploads. */
    private var feedsAnswered = 0
    private var feedsShown = 0
    /**
     * load sets this so repeated lifecycle calls do not fetch again; only onPrimaryUserChanged
     * clears it.
     */
    private var loaded = false

    override fun actionBarColor(): Int = DEFAULT_COLOR

    override fun actionBarTitle(): CharSequence = getSafeString(R.string.app_name)

    override fun actionBarSubTitle(): CharSequence? = null

    /** The tools work offline; only the feeds need the service. */
    override fun needsInternet(): Boolean = false

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_home, container, false)
        rvRecentUsers = view.findViewById(R.id.layout_home_rv_recent_users)
        feedContainer = view.findViewById(R.id.layout_home_feed_container)
        tvFeedError = view.findViewById(R.id.layout_home_tv_feed_error)
        rvRecentUsers.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        // Each tool gets a factory lambda, so its fragment is created fresh on every tap, not when
        // the screen is built.
        initTool(view, R.id.layout_home_btn_skin_creator, R.string.skincreator_list_title) { SkinCreatorListFragment() }
        initTool(view, R.id.layout_home_btn_texture_pack_creator, R.string.texturescreator_list_title) { TexturePackCreatorListFragment() }
        initTool(view, R.id.layout_home_btn_resource_pack_converter, R.string.home_resource_pack_converter) { ResourcePackConverterFragment() }
        initTool(view, R.id.layout_home_btn_texture_pack_converter, R.string.home_texture_pack_converter) { TexturePackConverterFragment() }
        initTool(view, R.id.layout_home_btn_options_editor, R.string.options_tuner_title) { OptionsEditorTabs() }
        initTool(view, R.id.layout_home_btn_color_changer, R.string.home_color_changer) { ColorChangerFragment() }
        return view
    }

    private fun initTool(view: View, buttonId: Int, titleId: Int, tool: () -> Fragment) {
        view.findViewById<Button>(buttonId).apply {
            text = getSafeString(titleId)
            setOnClickListener { utkActivity.switchFragments(tool()) }
        }
    }

    override fun load() {
        if (!isLiving || loaded) {
            return
        }
        loaded = true
        // The progress wheel uses the same default colour as the action bar.
        setProgressWheelColor(actionBarColor())
        showProgress(true)
        loadRecentUsers()
        loadFeeds()
    }

    override fun onPrimaryUserChanged(user: LoggedInUser?) {
        if (!isLiving) {
            return
        }
        // Clearing the flag is what lets load run again for the new user.
        loaded = false
        load()
    }

    private fun loadFeeds() {
        // Old sections are removed and both counters are zeroed, so the six new answers are
        // counted from scratch. The note goes back to the empty text, which any error answer may
        // replace.
        feedContainer.removeAllViews()
        tvFeedError.setText(R.string.home_feed_empty)
        feedsAnswered = 0
        feedsShown = 0
        // 0 is sent in place of a user id when nobody is signed in.
        val userId = utkActivity.currentUser?.uid ?: 0L
        for (type in 1..6) {
            // Sections are added hidden and in type order before any answer arrives, so the screen
            // keeps maps first and texture packs last whatever order the answers come in.
            val section = layoutInflater.inflate(R.layout.layout_home_feed_section, feedContainer, false)
            section.visibility = View.GONE
            feedContainer.addView(section)
            GetContent().setLoadListener(object : GetContentListener {
                override fun loadFinished(e: Exception?, result: Any?) {
                    if (!isLiving) {
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val items = result as? List<Content> ?: emptyList()
                    if (items.isNotEmpty()) {
                        showSection(section, type, items)
                    }
                    // Each of the three callbacks reports exactly once per type, which
                    // feedAnswered relies on to reach six.
                    feedAnswered(items.isNotEmpty())
                }

                override fun error(e: Exception?, code: Int, message: String?) {
                    if (!isLiving) {
                        return
                    }
                    LogUtils.log(HomeFragment::class.java, "Failed to load feed $type: $code $message", e)
                    // One failed feed switches the note to the error text; the note still shows
                    // only if no feed had uploads.
                    tvFeedError.text = getSafeString(R.string.home_feed_error)
                    feedAnswered(false)
                }

                override fun empty() {
                    if (isLiving) {
                        // An empty answer counts as answered, without uploads.
                        feedAnswered(false)
                    }
                }
            }).getContentListFeed(utkActivity, userId, type, 1)
        }
    }

    private fun showSection(section: View, type: Int, items: List<Content>) {
        section.findViewById<TextView>(R.id.layout_home_feed_section_title).apply {
            // type - 1 indexes the companion arrays: type 1 reads the first entry, the maps title.
            setText(BROWSE_TITLES[type - 1])
            setTextColor(getColor(type))
        }
        section.findViewById<Button>(R.id.layout_home_feed_section_btn_more).setOnClickListener {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(type))
        }
        val adapter = FeedAdapter(requireActivity(), items)
        // Each tap is recorded for analytics under the button of its feed's type before the upload
        // opens.
        adapter.clickListener = { content ->
            UTKApplication.getInstance().analytics2.trackHomeFeedContentClick(FEED_BUTTONS[type - 1])
            utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(content), content.id.toString(), true)
        }
        section.findViewById<RecyclerView>(R.id.layout_home_feed_section_rv).apply {
            // The inner grid does not scroll on its own, so the enclosing layout does the
            // scrolling.
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.feed_span_count))
            this.adapter = adapter
        }
        section.visibility = View.VISIBLE
    }

    /**
     * The screen shows once the first feed has uploads or all have answered; the note shows when
     * no feed had any.
     */
    private fun feedAnswered(shown: Boolean) {
        feedsAnswered++
        if (shown) {
            feedsShown++
        }
        // For example, if the maps feed has uploads and answers first, the screen shows at once.
        // If all six come back empty, it shows on the sixth answer together with the note.
        if (shown || feedsAnswered == 6) {
            showMain(true)
        }
        // Recomputed on every answer, so the note stays hidden until all six feeds have answered.
        tvFeedError.visibility = if (feedsAnswered == 6 && feedsShown == 0) View.VISIBLE else View.GONE
    }

    /**
     * Reads users[] (uid, name, avatar, lastOnline); the current user, or a "join" entry
     * for guests, comes first.
     */
    private fun loadRecentUsers() {
        val user = utkActivity.currentUser
        val languageId = LocaleUtils.userLanguage.id
        // Signed-in users get a URL formatted with their uid and language id; guests get one with
        // the language id alone.
        val url = if (user != null) {
            String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_USER_RECENTS, user.uid, languageId)
        } else {
            String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_USER_RECENTS_GUEST, languageId)
        }
        val me = if (user != null) {
            // The current user leads the row and is stamped as online now.
            RecentUser(user.uid, user.name, avatarUrl(user.uid), System.currentTimeMillis())
        } else {
            // uid 0 marks the join entry; the click handler below and the skip in the response
            // both check for it.
            RecentUser(0, getSafeString(R.string.home_join), "", 0)
        }
        val adapter = RecentUsersAdapter(me) { recentUser ->
            if (recentUser.uid == 0L) {
                JoinNowDialog(utkActivity).show()
            } else {
                utkActivity.switchFragments(UserContentTabs.newInstance(recentUser.uid, recentUser.name), recentUser.uid.toString())
            }
        }
        rvRecentUsers.adapter = adapter
        adapter.submitList(ArrayList())

        Ion.with(requireContext()).load(url).asString().setCallback { e, result ->
            if (!isLiving || e != null || TextUtils.isEmpty(result)) {
                return@setCallback
            }
            try {
                // A response without a users array leaves the row unchanged.
                val users = JSONObject(result).optJSONArray("users") ?: return@setCallback
                val recentUsers = ArrayList<RecentUser>()
                for (i in 0 until users.length()) {
                    val jo = users.getJSONObject(i)
                    val uid = jo.optLong("uid")
                    // Skips the entry for the user who already leads the row; for guests it skips
                    // entries with uid 0.
                    if (uid == me.uid) {
                        continue
                    }
                    val avatar = jo.optString("avatar")
                    // A blank or literal "null" avatar is replaced by the standard avatar URL
                    // built from the uid.
                    recentUsers.add(RecentUser(uid, jo.optString("name"),
                            if (avatar.isEmpty() || avatar == "null") avatarUrl(uid) else avatar,
                            NumberUtils.getMillisecondsFromTimestamp(jo.optString("lastOnline"))))
                }
                adapter.submitList(recentUsers)
            } catch (je: JSONException) {
                LogUtils.log(HomeFragment::class.java, "Failed to read recent users", je)
            }
        }
    }

    private fun avatarUrl(uid: Long) = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, uid)

    companion object {
        // Both arrays are indexed by type - 1, so they must stay six long and in the order of
        // types 1 to 6 used by the loop in loadFeeds.
        private val BROWSE_TITLES = intArrayOf(R.string.content_maps, R.string.content_mods, R.string.content_seeds,
                R.string.content_servers, R.string.content_skins, R.string.content_texture_packs)
        private val FEED_BUTTONS = arrayOf(HomeFeedButton.MAPS, HomeFeedButton.MODS, HomeFeedButton.SEEDS,
                HomeFeedButton.SERVERS, HomeFeedButton.SKINS, HomeFeedButton.TEXTURE_PACKS)
    }
}
