/*
 * Contract between the group-creation screen and its presenter. The View reports taps, picked and
 * cropped avatar files and search queries to the Presenter. The Presenter answers through View
 * calls that open the avatar picker and cropper, drive the add dialog, update the participant list
 * and enable or disable the create button.
 */
package io.utk.ui.features.messaging.group.create

import io.utk.common.glide.GlideRequests
import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.messaging.group.info.Participant
import io.utk.ui.features.user.model.LoggedInUser
import java.io.File

interface CreateGroupContract {

    interface View : BaseContract.View {
        fun showAddParticipantsLoadingIndicator(show: Boolean)
        fun showParticipantMatches(matches: List<Participant>)
        /**
         * Starts cropping source into destination. The result comes back to the presenter as
         * groupAvatarCropped or groupAvatarCroppedError.
         */
        fun showAvatarCropper(source: File, destination: File)
        /**
         * A null message is allowed. The view then shows a generic failure text.
         */
        fun showErrorSnackbar(message: String?)
        fun showAvatar(avatar: File)
        fun showAvatarPicker()
        /**
         * Opens the search dialog, first listing the suggested participants.
         */
        fun showAddParticipantDialog(suggestions: List<Participant>)
        fun showGroupParticipants(participants: List<Participant>)
        fun closeAddParticipantDialog()
        fun showParticipantOptionMenu(participant: Participant)
        fun disableCreateButton()
        fun enableCreateButton()
        fun showCreateSucceeded(groupId: Long)
    }

    interface Presenter : BaseContract.Presenter {
        /**
         * The avatar steps run in this order: groupAvatarClicked, then groupAvatarPicked with the
         * chosen file, then either groupAvatarCropped or groupAvatarCroppedError.
         */
        fun groupAvatarPicked(avatar: File, cacheDir: File)
        fun groupAvatarCroppedError(error: Throwable)
        fun groupAvatarCropped(glide: GlideRequests, cacheDir: File, avatar: File, loggedInUser: LoggedInUser)
        fun groupAvatarClicked()
        fun addParticipantClicked(loggedInUser: LoggedInUser)
        fun addParticipantQueryChanged(query: String)
        fun participantMatchClicked(participant: Participant)
        fun groupParticipantClicked(participant: Participant)
        fun removeGroupParticipantClicked(participant: Participant)
        fun createButtonClicked(name: String, loggedInUser: LoggedInUser)
    }
}
