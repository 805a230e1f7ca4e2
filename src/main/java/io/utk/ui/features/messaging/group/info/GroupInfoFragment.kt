/*
 * Screen for one group chat's details, acting as the View of GroupInfoContract. newInstance stores
 * the group id and name as arguments. load hands the id and the logged-in user to a
 * GroupInfoPresenter, which answers through showGroupInfo and the other View calls. Taps, swipe
 * refresh and dialog choices go through withUser, so they do nothing without a logged-in user.
 * Avatar changes pass through an external picker and the Crop activity, then back into
 * onActivityResult.
 */
package io.utk.ui.features.messaging.group.info

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.snackbar.Snackbar
import com.soundcloud.android.crop.Crop

import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.ui.features.messaging.group.AddParticipantDialog
import io.utk.ui.features.messaging.group.ParticipantAdapter
import io.utk.ui.features.user.UserContentTabs
import io.utk.ui.fragment.BaseFragment
import io.utk.widget.PhotoViewDialog

import java.io.File

/**
 * A group chat's name, avatar and participants. Admins rename the group, change its avatar, add
 * and remove participants and make others admin; everyone may leave.
 */
class GroupInfoFragment : BaseFragment(), GroupInfoContract.View {

    companion object {
        private const val ARG_GROUP_ID = "GroupInfoFragment:groupId"
        private const val ARG_GROUP_NAME = "GroupInfoFragment:groupName"
        /**
         * Differs from Crop.REQUEST_CROP, so onActivityResult can tell the picker's result from
         * the cropper's.
         */
        private const val REQUEST_PICK_AVATAR = 822

        @JvmStatic
        fun newInstance(groupId: Long, groupName: String?) = GroupInfoFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_GROUP_ID, groupId)
                putString(ARG_GROUP_NAME, groupName)
            }
        }
    }

    private lateinit var presenter: GroupInfoContract.Presenter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var ivAvatar: ImageView
    private lateinit var tvName: TextView
    private lateinit var btnAddParticipant: View
    /**
     * A row tap asks the presenter for the participant menu, only when a user is logged in.
     */
    private val participantAdapter = ParticipantAdapter { participant ->
        utkActivity.currentUser?.let { presenter.participantClicked(participant, it) }
    }
    private var addParticipantDialog: AddParticipantDialog? = null
    /**
     * Title text: the argument at first, then the name from each showGroupInfo call.
     */
    private var groupName: String? = null

    override fun actionBarColor() = DEFAULT_COLOR

    override fun actionBarTitle(): CharSequence? = groupName

    override fun actionBarSubTitle(): CharSequence = getSafeString(R.string.group_info_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here so the action bar has a title before the group loads.
        groupName = arguments?.getString(ARG_GROUP_NAME)
        presenter = GroupInfoPresenter(this)
    }

    override fun onDestroy() {
        addParticipantDialog?.dismiss()
        presenter.viewDestroyed()
        super.onDestroy()
    }

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_group_info, container, false)
        swipeRefreshLayout = view.findViewById(R.id.layout_group_info_swipe_refresh)
        ivAvatar = view.findViewById(R.id.layout_group_info_iv_avatar)
        tvName = view.findViewById(R.id.layout_group_info_tv_name)
        btnAddParticipant = view.findViewById(R.id.layout_group_info_btn_add_participant)
        view.findViewById<RecyclerView>(R.id.layout_group_info_recycler_view).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = participantAdapter
        }
        // Each listener looks up the user at tap time instead of keeping one, so taps after a
        // logout do nothing.
        swipeRefreshLayout.setOnRefreshListener { withUser { presenter.onSwipeRefresh(it) } }
        ivAvatar.setOnClickListener { withUser { presenter.groupAvatarClicked(it) } }
        view.findViewById<View>(R.id.layout_group_info_btn_change_avatar).setOnClickListener {
            withUser { presenter.groupAvatarUploadClicked(it) }
        }
        tvName.setOnClickListener { withUser { presenter.changeNameClicked(it) } }
        btnAddParticipant.setOnClickListener { withUser { presenter.addParticipantClicked(it) } }
        // Exit needs no user yet. The confirmation dialog supplies it later.
        view.findViewById<View>(R.id.layout_group_info_btn_exit).setOnClickListener { presenter.exitGroupClicked() }
        return view
    }

    override fun load() {
        val user = utkActivity.currentUser
        if (user == null) {
            // Without a user nothing is loaded and only the login error shows.
            showError(true, getSafeString(R.string.conversations_login_or_register_first))
            return
        }
        // requireArguments throws when the fragment was made without arguments. A missing id reads
        // as 0.
        presenter.viewCreated(requireArguments().getLong(ARG_GROUP_ID), user)
    }

    /**
     * Runs action with the current user, or skips it when there is none.
     */
    private fun withUser(action: (io.utk.ui.features.user.model.LoggedInUser) -> Unit) {
        utkActivity.currentUser?.let(action)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive once isLiving is false are dropped.
        if (!isLiving) {
            return
        }
        // The picker's chosen path comes in the "single_path" extra. Results without it are
        // ignored.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == Activity.RESULT_OK && data?.hasExtra("single_path") == true) {
            presenter.groupAvatarPicked(File(data.getStringExtra("single_path")!!), requireContext().cacheDir)
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            withUser {
                // Crop.getOutput returns the destination Uri given to showAvatarCropper, which is
                // turned back into a File.
                presenter.groupAvatarCropped(GlideApp.with(this), requireContext().cacheDir, File(Crop.getOutput(data).path!!), it)
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) {
            presenter.groupAvatarCroppedError(Crop.getError(data))
        }
    }

    override fun showAddParticipantLoadingIndicator(show: Boolean) {
        addParticipantDialog?.showLoading(show)
    }

    override fun showParticipantMatches(matches: List<Participant>) {
        addParticipantDialog?.showMatches(matches)
    }

    override fun showAvatarPreview(avatarUrl: String) {
        PhotoViewDialog(utkActivity, avatarUrl).show()
    }

    override fun showAvatarPicker() {
        startActivityForResult(Intent("luminous.ACTION_PICK").putExtra("color", DEFAULT_COLOR)
                .setPackage("io.utk.android"), REQUEST_PICK_AVATAR)
    }

    override fun showAvatarCropper(source: File, destination: File) {
        startActivityForResult(Crop.of(Uri.fromFile(source), Uri.fromFile(destination)).asSquare()
                .getIntent(requireContext()), Crop.REQUEST_CROP)
    }

    override fun showError(error: Throwable) {
        // localizedMessage may be null. showErrorSnackbar then uses the generic failure text.
        showErrorSnackbar(error.localizedMessage)
    }

    override fun showAvatar(avatar: File) {
        if (isLiving) {
            // Using the last-modified time as the signature makes Glide reload a new crop written
            // to the same file.
            GlideApp.with(this).load(avatar).signature(ObjectKey(avatar.lastModified())).circleCrop().into(ivAvatar)
        }
    }

    override fun showLoadingIndicator() {
        // The swipe layout's spinner also serves as the loading indicator for presenter work.
        swipeRefreshLayout.isRefreshing = true
    }

    override fun hideLoadingIndicator() {
        swipeRefreshLayout.isRefreshing = false
    }

    override fun showAvatarUpdateSuccess() {
        view?.let { Snackbar.make(it, R.string.group_info_avatar_updated, Snackbar.LENGTH_SHORT).show() }
    }

    override fun showErrorSnackbar(message: String?) {
        view?.let { Snackbar.make(it, message ?: getSafeString(R.string.generic_fail), Snackbar.LENGTH_LONG).show() }
    }

    override fun showAddParticipantDialog(suggestions: List<Participant>) {
        // Query changes go to the presenter. A pick is sent with the current user, and then the
        // dialog closes.
        addParticipantDialog = AddParticipantDialog(requireContext(), suggestions,
                { presenter.addParticipantQueryChanged(it) },
                { participant ->
                    withUser { presenter.participantMatchClicked(participant, it) }
                    addParticipantDialog?.dismiss()
                })
    }

    override fun showParticipantContextMenu(groupInfo: GroupInfo, participant: Participant, isAdmin: Boolean) {
        // Each entry pairs a label with its action, so the item index the dialog reports picks the
        // matching action.
        val actions = mutableListOf<Pair<Int, () -> Unit>>(R.string.group_info_view_profile to {
            // Offered to everyone. Opens the participant's content tabs, using the uid as text for
            // the fragment tag.
            utkActivity.switchFragments(UserContentTabs.newInstance(participant.uid, participant.displayName),
                    participant.uid.toString())
        })
        if (isAdmin) {
            // Label and status follow the participant's current flag. An admin gets the
            // remove-admin label and status 0; anyone else gets make-admin and status 1.
            actions += (if (participant.isAdmin) R.string.group_info_remove_admin else R.string.group_info_make_admin) to {
                withUser { presenter.setAdminStatusClicked(participant, if (participant.isAdmin) 0 else 1, it) }
            }
            actions += R.string.group_remove_participant to {
                withUser { presenter.removeParticipantClicked(participant, it) }
            }
        }
        AlertDialog.Builder(requireContext())
                .setTitle(participant.displayName)
                .setItems(actions.map { getSafeString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
                .show()
    }

    override fun showNameChangeDialog(currentName: String) {
        // Prefilled with the current name. The entered text is trimmed before it goes to the
        // presenter.
        val editText = EditText(requireContext()).apply { setText(currentName) }
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.group_info_change_name)
                .setView(editText)
                .setPositiveButton(R.string.generic_save) { _, _ ->
                    withUser { presenter.newNameEntered(editText.text.toString().trim(), it) }
                }
                .setNegativeButton(R.string.generic_cancel, null)
                .show()
    }

    override fun showExitGroupConfirmationDialog() {
        AlertDialog.Builder(requireContext())
                .setMessage(R.string.group_info_exit_confirm)
                .setPositiveButton(R.string.group_info_exit) { _, _ -> withUser { presenter.confirmExitClicked(it) } }
                .setNegativeButton(R.string.generic_cancel, null)
                .show()
    }

    override fun showExitGroupSuccess() {
        if (isLiving) {
            // Leaves this screen by going back once the exit succeeded.
            utkActivity.onBackPressed()
        }
    }

    override fun showGroupInfo(groupInfo: GroupInfo, isAdmin: Boolean) {
        if (!isLiving) {
            return
        }
        // Brings back the main content, which an earlier full-screen error may have replaced.
        showMain(true)
        // Stored so that initActionBar below shows the loaded name as the title.
        groupName = groupInfo.group.name
        tvName.text = groupInfo.group.name
        // Only admins see the add button. GONE also frees its space.
        btnAddParticipant.visibility = if (isAdmin) View.VISIBLE else View.GONE
        participantAdapter.setParticipants(groupInfo.participants)
        // The group placeholder shows while loading and when the URL fails. circleCrop makes the
        // avatar round.
        GlideApp.with(this)
                .load(groupInfo.group.avatar)
                .placeholder(R.drawable.ic_blank_avatar_group)
                .error(R.drawable.ic_blank_avatar_group)
                .circleCrop()
                .into(ivAvatar)
        initActionBar()
    }

    override fun showLoadError(error: Throwable) {
        // With no rows yet there is nothing on screen, so the error fills the screen. Otherwise
        // the list stays and a snackbar reports the error.
        if (participantAdapter.itemCount == 0) {
            showError(true, error.localizedMessage ?: getSafeString(R.string.generic_fail))
        } else {
            showError(error)
        }
    }
}
