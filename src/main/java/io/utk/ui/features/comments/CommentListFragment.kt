/*
 * Keeps one comment list, which the adapter and the indent decoration both read. loadPage fills
 * the list page by page from the comments service, and reload empties it. The page counter, the
 * loading flag, lastPage and generation together decide whether a request is sent and whether its
 * answer still counts. Posting, reporting and deleting send the current user's uid and token as
 * multipart fields. A successful post or delete then reloads from page 1. Every network callback
 * first checks isLiving, so no views are touched once the fragment is gone.
 */
package io.utk.ui.features.comments

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.koushikdutta.ion.Ion

import io.utk.Constants
import io.utk.android.R
import io.utk.common.Toast
import io.utk.content.model.Content
import io.utk.ui.features.authentication.JoinNowDialog
import io.utk.ui.features.user.UserContentTabs
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.ui.fragment.BaseFragment
import io.utk.util.API
import io.utk.util.Helper
import io.utk.util.LogUtils
import io.utk.util.NumberUtils
import io.utk.util.UserPermissions

import org.json.JSONException
import org.json.JSONObject

/**
 * The comments of an upload in threads, as the service orders them: newest thread first, each
 * followed by its replies (indented by their depth). Embedded in the content page it shows the
 * latest few (a tap on the comment card opens them all); full screen it pages through all of them
 * and has a field to write one. A tap on a comment offers the author's profile, a reply (full
 * screen), reporting and deleting.
 */
class CommentListFragment : BaseFragment() {

    /**
     * Both this and embedded are set only from the arguments in onCreate.
     */
    private var content: Content? = null
    private var embedded = false

    private lateinit var rvComments: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var inputGroup: View
    private lateinit var etComment: EditText
    private lateinit var btnSend: Button

    /**
     * Passed to the adapter when it is built. The list is changed only in this class, and every
     * change is followed by notifyDataSetChanged.
     */
    private val comments = ArrayList<Comment>()
    /** The comment that the next one answers; null for a new thread. */
    private var replyTo: Comment? = null
    private val adapter = CommentsAdapter(comments)
    /**
     * The last page loaded successfully. 0 means nothing has been loaded yet, and load uses that
     * to start with page 1.
     */
    private var page = 0
    /**
     * True while a page request is out, so repeated scroll events can't send a second request for
     * the same page.
     */
    private var loading = false
    /**
     * Set when a page comes back with code 404, without a comments array or with an empty one; no
     * further pages are requested until reload resets it.
     */
    private var lastPage = false
    /** Counts reloads, so that a page requested before one is ignored. */
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? gives null when the argument is missing or of another type, and every network method
        // then returns at once.
        content = arguments?.getSerializable(KEY_CONTENT) as? Content
        embedded = arguments?.getBoolean(KEY_EMBEDDED) ?: false
        // Set here, before any view exists, so every row the adapter binds already has the
        // listener.
        adapter.clickListener = { showCommentOptions(it) }
    }

    override fun actionBarColor(): Int = content?.let { getColor(it.contentType) } ?: DEFAULT_COLOR

    override fun actionBarTitle(): CharSequence = getSafeString(R.string.comments_title)

    override fun actionBarSubTitle(): CharSequence? = content?.name

    /**
     * Inside the content page, that page owns the action bar.
     */
    override fun initActionBar() {
        if (parentFragment == null) {
            super.initActionBar()
        }
    }

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_comment_list, container, false)
        rvComments = view.findViewById(R.id.layout_comment_list_rv)
        tvEmpty = view.findViewById(R.id.layout_comment_list_tv_empty)
        inputGroup = view.findViewById(R.id.layout_comment_list_input)
        etComment = view.findViewById(R.id.layout_comment_list_et_comment)
        btnSend = view.findViewById(R.id.layout_comment_list_btn_send)

        val layoutManager = LinearLayoutManager(activity)
        rvComments.layoutManager = layoutManager
        rvComments.adapter = adapter
        val indent = resources.getDimensionPixelSize(R.dimen.comments_reply_indent)
        rvComments.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // Each row is pushed right by its depth times the reply indent; for example depth
                // 2 with a 16px indent gives 32px. A view with no adapter position gets no offset.
                outRect.left = if (position == RecyclerView.NO_POSITION) 0 else adapter.getItem(position).depth * indent
            }
        })
        if (embedded) {
            // Embedded in the content page, the list scrolls with that page, never loads past page
            // 1 and has no input field.
            rvComments.isNestedScrollingEnabled = false
            inputGroup.visibility = View.GONE
        } else {
            rvComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Fires only on downward scrolls, once the last visible row is within three
                    // rows of the end; with 20 rows, reaching position 17 asks for the next page.
                    // loadPage ignores repeat calls while a request is out.
                    if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) {
                        loadPage(page + 1)
                    }
                }
            })
            btnSend.setOnClickListener { postComment() }
        }
        return view
    }

    override fun load() {
        if (!isLiving || content == null) {
            return
        }
        // Comments already loaded are kept when load runs again. While page is still 0, as after a
        // failed first request, page 1 is requested again.
        if (page == 0) {
            loadPage(1)
        }
    }

    override fun onPrimaryUserChanged(user: LoggedInUser?) {
        if (!isLiving) {
            return
        }
        // Comments carry nothing that depends on the user, only what may be done with them.
        adapter.notifyDataSetChanged()
    }

    private fun reload() {
        // Bumping generation first makes the callback of any request still in flight return
        // without touching the list. Clearing loading keeps that stale request from blocking the
        // new one.
        generation++
        loading = false
        page = 0
        lastPage = false
        comments.clear()
        adapter.notifyDataSetChanged()
        loadPage(1)
    }

    /**
     * Reads one page of comments: comments[] with id, author_uid, author_name, author_rank,
     * author_avatar, comment, parent, depth, points, created_at and updated_at.
     */
    private fun loadPage(pageToLoad: Int) {
        val content = content ?: return
        // The embedded view stops after page 1, and lastPage stops the full view after an empty
        // page.
        if (loading || lastPage || (embedded && pageToLoad > 1)) {
            return
        }
        loading = true
        // Captured so the callback can tell whether a reload happened while the request was out.
        val gen = generation
        val url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENTS, content.contentType, content.id, pageToLoad)
        // noCache makes a reload after a post or delete fetch the server's current list instead of
        // a stored answer.
        Ion.with(requireContext()).load(url).noCache().asString().setCallback { e, result ->
            if (!isLiving || gen != generation) {
                return@setCallback
            }
            // Cleared only for a current answer; a stale one has already returned, because reload
            // reset loading for its own request.
            loading = false
            // On a network error or an empty body, the list and page stay as they were, so the
            // next scroll asks for the same page again.
            if (e != null || TextUtils.isEmpty(result)) {
                LogUtils.log(CommentListFragment::class.java, "Failed to load comments", e)
                showEmptyText()
                return@setCallback
            }
            try {
                val response = JSONObject(result)
                val items = response.optJSONArray("comments")
                if (response.optInt("code") == 404 || items == null || items.length() == 0) {
                    lastPage = true
                } else {
                    for (i in 0 until items.length()) {
                        val jo = items.getJSONObject(i)
                        val authorUid = jo.optLong("author_uid")
                        val avatar = jo.optString("author_avatar")
                        // An empty avatar, or the text "null", falls back to the avatar URL built
                        // from the author's uid. Parent and depth are taken as given, and rows
                        // keep the order the service sent them in.
                        comments.add(Comment(content, jo.optLong("id"), authorUid, jo.optInt("author_rank"),
                                jo.optString("author_name"),
                                if (avatar.isEmpty() || avatar == "null") String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, authorUid) else avatar,
                                jo.optString("comment"), jo.optLong("parent"), jo.optInt("depth"), jo.optInt("points"),
                                NumberUtils.getMillisecondsFromTimestamp(jo.optString("created_at")),
                                NumberUtils.getMillisecondsFromTimestamp(jo.optString("updated_at"))))
                    }
                    // The embedded view keeps only the first EMBEDDED_COUNT comments; for example
                    // 10 returned on page 1 become 3.
                    if (embedded && comments.size > EMBEDDED_COUNT) {
                        comments.subList(EMBEDDED_COUNT, comments.size).clear()
                    }
                    // page advances only after the whole page has been parsed.
                    page = pageToLoad
                    adapter.notifyDataSetChanged()
                }
            } catch (je: JSONException) {
                LogUtils.log(CommentListFragment::class.java, "Failed to parse comments", je)
            }
            // Runs after a filled page, an empty last page or a parse error, so the empty text
            // matches the list in each case.
            showEmptyText()
        }
    }

    private fun showEmptyText() {
        tvEmpty.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun postComment() {
        val content = content ?: return
        // Posting needs a logged-in user; without one, the join dialog opens and nothing is sent.
        val user = utkActivity.currentUser
        if (user == null) {
            JoinNowDialog(utkActivity).show()
            return
        }
        val text = etComment.text.toString().trim()
        // The length is checked on the trimmed text, so surrounding spaces don't count; the same 2
        // and 1000 fill in the error message.
        if (!Helper.checkLength(text, 2, 1000)) {
            etComment.error = getString(R.string.upload_error_invalid_length, 2, 1000)
            return
        }
        // Disabled until the answer arrives, so a second tap cannot post the same text twice. The
        // callback re-enables it on every outcome, as long as the fragment is still alive.
        btnSend.isEnabled = false
        val url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENT_CREATE, content.contentType, content.id)
        // parent is 0 for a new thread, or otherwise the id of the comment being answered.
        Ion.with(requireContext()).load(url)
                .setMultipartParameter("comment", text)
                .setMultipartParameter("parent", (replyTo?.id ?: 0).toString())
                .setMultipartParameter("me", user.uid.toString())
                .setMultipartParameter("token", user.token)
                .asString()
                .setCallback { e, result ->
                    if (!isLiving) {
                        return@setCallback
                    }
                    btnSend.isEnabled = true
                    val response = try {
                        if (e == null && !TextUtils.isEmpty(result)) JSONObject(result) else null
                    } catch (je: JSONException) {
                        null
                    }
                    when {
                        // response is null after a network error, an empty body or text that is
                        // not JSON. Besides the 429 case, any other failure shows the service's
                        // own message.
                        response == null -> Helper.showErrorAlert(activity, "Failed to post comment", e, true)
                        response.optInt("success") == 1 -> {
                            etComment.setText("")
                            setReplyTo(null)
                            // A successful post clears the field and the reply target, then
                            // reloads from page 1 so the new comment appears in its thread.
                            reload()
                        }
                        response.optInt("code") == 429 ->
                            Toast.makeText(activity, "You're trying to comment too fast. Try again later.", Toast.LENGTH_LONG).show()
                        else -> Helper.showErrorAlert(activity, response.optString("message"), null, true)
                    }
                }
    }

    private fun showCommentOptions(comment: Comment) {
        val user = utkActivity.currentUser
        // Deleting is offered to the comment's author, and to any user when
        // getUsersWithPermission(…, 9) returns anyone.
        val mayDelete = user != null && (user.uid == comment.authorUid || UserPermissions.getUsersWithPermission(utkActivity, 9).isNotEmpty())
        // The choice is dispatched by comparing the chosen label, so this list and the when below
        // must use the same strings. The else branch can only be delete, the one label left.
        val options = arrayListOf(getString(R.string.comments_view_profile))
        // No reply is offered in the embedded view, because its input field is hidden.
        if (user != null && !embedded) {
            options.add(getString(R.string.comments_reply))
        }
        if (user != null) {
            options.add(getString(R.string.generic_report))
        }
        if (mayDelete) {
            options.add(getString(R.string.generic_delete))
        }
        AlertDialog.Builder(requireActivity())
                .setTitle(comment.authorName)
                .setItems(options.toTypedArray()) { _, which ->
                    when (options[which]) {
                        // The author's uid, as text, serves as the tag for the profile fragment in
                        // switchFragments.
                        getString(R.string.comments_view_profile) ->
                            utkActivity.switchFragments(UserContentTabs.newInstance(comment.authorUid, comment.authorName), comment.authorUid.toString())
                        getString(R.string.comments_reply) -> setReplyTo(comment)
                        getString(R.string.generic_report) -> sendCommentAction(API.URL_CONTENT_COMMENT_REPORT, comment, R.string.comments_reported)
                        else -> sendCommentAction(API.URL_CONTENT_COMMENT_DELETE, comment, R.string.comments_deleted)
                    }
                }
                .show()
    }

    private fun setReplyTo(comment: Comment?) {
        replyTo = comment
        // The hint names the author being answered; passing null brings back the plain hint.
        etComment.hint = if (comment == null) getString(R.string.comments_hint) else getString(R.string.comments_reply_hint, comment.authorName)
        if (comment != null) {
            etComment.requestFocus()
        }
    }

    private fun sendCommentAction(urlTemplate: String, comment: Comment, successText: Int) {
        val content = content ?: return
        val user = utkActivity.currentUser ?: return
        // The comment id fills the template's third slot, after the content type and the content
        // id.
        val url = String.format(Constants.STRING_FORMAT_LOCALE, urlTemplate, content.contentType, content.id, comment.id)
        Ion.with(requireContext()).load(url)
                .setMultipartParameter("me", user.uid.toString())
                .setMultipartParameter("token", user.token)
                .asString()
                .setCallback { e, result ->
                    if (!isLiving) {
                        return@setCallback
                    }
                    val success = try {
                        // An error, an empty body, text that is not JSON, or a success value other
                        // than 1 all count as failure.
                        e == null && !TextUtils.isEmpty(result) && JSONObject(result).optInt("success") == 1
                    } catch (je: JSONException) {
                        false
                    }
                    if (success) {
                        Toast.makeText(activity, successText, Toast.LENGTH_SHORT).show()
                        // Only a delete reloads the list; a report leaves it as it is.
                        if (urlTemplate == API.URL_CONTENT_COMMENT_DELETE) {
                            reload()
                        }
                    } else {
                        Helper.showErrorAlert(activity, "Failed, please try again later.", e, true)
                    }
                }
    }

    companion object {
        private const val KEY_CONTENT = "CommentListFragment:Content"
        private const val KEY_EMBEDDED = "CommentListFragment:Embedded"
        private const val EMBEDDED_COUNT = 3

        @JvmStatic
        fun newInstance(content: Content, embedded: Boolean): CommentListFragment = CommentListFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_CONTENT, content)
                putBoolean(KEY_EMBEDDED, embedded)
            }
        }
    }
}
