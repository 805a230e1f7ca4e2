/*
 * Screen for creating a group chat, acting as the View of CreateGroupContract. Taps on the avatar,
 * the add button and the create button go to a CreateGroupPresenter made in onCreate. The avatar
 * passes through an external picker and the Crop activity, whose results come back in
 * onActivityResult. Participant search runs in an AddParticipantDialog that is kept only while it
 * is open. Actions that need the logged-in user do nothing when there is none.
 */
package io.utk.ui.features.messaging.group.create

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.snackbar.Snackbar
import com.soundcloud.android.crop.Crop

import io.utk.android.R
import io.utk.common.glide.GlideApp
import io.utk.ui.features.messaging.MessageListFragment
import io.utk.ui.features.messaging.group.AddParticipantDialog
import io.utk.ui.features.messaging.group.ParticipantAdapter
import io.utk.ui.features.messaging.group.info.Participant
import io.utk.ui.fragment.BaseFragment

import java.io.File

/**
 * Creates a group chat: name, optional avatar and the participants; once created, its chat opens.
 */
class CreateGroupFragment : BaseFragment(), CreateGroupContract.View {

    companion object {
        /**
         * Request code for the picker. The cropper uses Crop.REQUEST_CROP, so the two results can
         * be told apart.
         */
        private const val REQUEST_PICK_AVATAR = 821

        @JvmStatic
        fun newInstance() = CreateGroupFragment()
    }

    private lateinit var presenter: CreateGroupContract.Presenter
    private lateinit var ivAvatar: ImageView
    private lateinit var etName: EditText
    private lateinit var btnCreate: Button
    /**
     * Built when the fragment is constructed, but its callback reads presenter only on a tap.
     */
    private val participantAdapter = ParticipantAdapter { presenter.groupParticipantClicked(it) }
    /**
     * Non-null only while a search dialog is open. closeAddParticipantDialog sets it back to null.
     */
    private var addParticipantDialog: AddParticipantDialog? = null

    override fun actionBarColor() = DEFAULT_COLOR

    override fun actionBarTitle(): CharSequence = getSafeString(R.string.group_create_title)

    override fun actionBarSubTitle(): CharSequence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit presenter must be set before any listener wired in init can fire.
        presenter = CreateGroupPresenter(this)
    }

    override fun onDestroy() {
        // An open search dialog is closed before the presenter is told the view is gone.
        addParticipantDialog?.dismiss()
        presenter.viewDestroyed()
        super.onDestroy()
    }

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_create_group, container, false)
        ivAvatar = view.findViewById(R.id.layout_create_group_iv_avatar)
        etName = view.findViewById(R.id.layout_create_group_et_name)
        btnCreate = view.findViewById(R.id.layout_create_group_btn_create)
        view.findViewById<RecyclerView>(R.id.layout_create_group_recycler_view).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = participantAdapter
        }
        ivAvatar.setOnClickListener { presenter.groupAvatarClicked() }
        view.findViewById<View>(R.id.layout_create_group_btn_add_participant).setOnClickListener {
            // With no logged-in user the tap does nothing.
            utkActivity.currentUser?.let { presenter.addParticipantClicked(it) }
        }
        btnCreate.setOnClickListener {
            // The name is trimmed before it reaches the presenter, so "  Team " is sent as "Team".
            utkActivity.currentUser?.let { presenter.createButtonClicked(etName.text.toString().trim(), it) }
        }
        return view
    }

    override fun load() {
        // Only shows the login error. The buttons stay wired but do nothing without a user.
        if (utkActivity.currentUser == null) {
            showError(true, getSafeString(R.string.conversations_login_or_register_first))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When isLiving is false, the result is dropped before it reaches the presenter or the
        // context.
        if (!isLiving) {
            return
        }
        // The picker returns the chosen file path in the "single_path" extra. A result without
        // that extra is ignored.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == Activity.RESULT_OK && data?.hasExtra("single_path") == true) {
            presenter.groupAvatarPicked(File(data.getStringExtra("single_path")!!), requireContext().cacheDir)
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            val user = utkActivity.currentUser ?: return
            // Crop.getOutput gives back the destination Uri passed to showAvatarCropper, and its
            // path becomes a File again. With no user, the cropped file is not passed on.
            presenter.groupAvatarCropped(GlideApp.with(this), requireContext().cacheDir, File(Crop.getOutput(data).path!!), user)
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) {
            // RESULT_ERROR comes with the Throwable that Crop.getError reads from the intent.
            presenter.groupAvatarCroppedError(Crop.getError(data))
        }
    }

    override fun showAddParticipantsLoadingIndicator(show: Boolean) {
        // This call and the one below do nothing when no dialog is open.
        addParticipantDialog?.showLoading(show)
    }

    override fun showParticipantMatches(matches: List<Participant>) {
        addParticipantDialog?.showMatches(matches)
    }

    override fun showAvatarCropper(source: File, destination: File) {
        // asSquare locks the crop to a 1:1 ratio. The result returns under Crop.REQUEST_CROP.
        startActivityForResult(Crop.of(Uri.fromFile(source), Uri.fromFile(destination)).asSquare()
                .getIntent(requireContext()), Crop.REQUEST_CROP)
    }

    override fun showErrorSnackbar(message: String?) {
        // Skipped when the fragment has no view. A null message is replaced by the generic failure
        // string.
        view?.let { Snackbar.make(it, message ?: getSafeString(R.string.generic_fail), Snackbar.LENGTH_LONG).show() }
    }

    override fun showAvatar(avatar: File) {
        if (isLiving) {
            // The file's last-modified time is the cache signature, so a new crop written to the
            // same path is loaded fresh instead of coming from Glide's cache.
            GlideApp.with(this).load(avatar).signature(ObjectKey(avatar.lastModified())).circleCrop().into(ivAvatar)
        }
    }

    override fun showAvatarPicker() {
        // An explicit intent limited to the io.utk.android package, with DEFAULT_COLOR passed in
        // the "color" extra.
        startActivityForResult(Intent("luminous.ACTION_PICK").putExtra("color", DEFAULT_COLOR)
                .setPackage("io.utk.android"), REQUEST_PICK_AVATAR)
    }

    override fun showAddParticipantDialog(suggestions: List<Participant>) {
        // A new dialog replaces the stored reference. Its query and pick callbacks go straight to
        // the presenter.
        addParticipantDialog = AddParticipantDialog(requireContext(), suggestions,
                { presenter.addParticipantQueryChanged(it) }, { presenter.participantMatchClicked(it) })
    }

    override fun showGroupParticipants(participants: List<Participant>) {
        participantAdapter.setParticipants(participants)
    }

    override fun closeAddParticipantDialog() {
        addParticipantDialog?.dismiss()
        addParticipantDialog = null
    }

    override fun showParticipantOptionMenu(participant: Participant) {
        // A menu with one item. Choosing it asks the presenter to remove this participant.
        AlertDialog.Builder(requireContext())
                .setTitle(participant.displayName)
                .setItems(arrayOf(getSafeString(R.string.group_remove_participant))) { _, _ ->
                    presenter.removeGroupParticipantClicked(participant)
                }
                .show()
    }

    override fun disableCreateButton() {
        btnCreate.isEnabled = false
    }

    override fun enableCreateButton() {
        btnCreate.isEnabled = true
    }

    override fun showCreateSucceeded(groupId: Long) {
        // Opens the new group's chat with the trimmed name from the field. The id as text is the
        // fragment tag.
        if (isLiving) {
            utkActivity.switchFragments(MessageListFragment.newGroupInstance(groupId, etName.text.toString().trim()),
                    groupId.toString())
        }
    }
}
