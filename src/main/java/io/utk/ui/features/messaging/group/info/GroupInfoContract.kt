/*
 * Contract between the group-info screen and its presenter. The Presenter starts with viewCreated
 * and reloads on swipe. It receives every admin and member action together with the logged-in
 * user. The View shows the loaded GroupInfo with an admin flag, shows dialogs for renaming,
 * leaving and adding participants, and runs the avatar pick, crop and upload steps.
 */
package io.utk.ui.features.messaging.group.info

import io.utk.common.glide.GlideRequests
import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.user.model.LoggedInUser
import java.io.File

interface GroupInfoContract {

    interface View : BaseContract.View {
        fun showAddParticipantLoadingIndicator(show: Boolean)
        fun showParticipantMatches(matches: List<Participant>)
        fun showAvatarPreview(avatarUrl: String)
        fun showAvatarPicker()
        fun showAvatarCropper(source: File, destination: File)
        fun showError(error: Throwable)
        fun showAvatar(avatar: File)
        fun showLoadingIndicator()
        fun hideLoadingIndicator()
        fun showAvatarUpdateSuccess()
        fun showErrorSnackbar(message: String?)
        /**
         * Opens the search dialog, first listing the suggested participants.
         */
        fun showAddParticipantDialog(suggestions: List<Participant>)
        /**
         * isAdmin decides whether admin actions are offered in addition to viewing the profile.
         */
        fun showParticipantContextMenu(groupInfo: GroupInfo, participant: Participant, isAdmin: Boolean)
        fun showNameChangeDialog(currentName: String)
        fun showExitGroupConfirmationDialog()
        fun showExitGroupSuccess()
        fun showGroupInfo(groupInfo: GroupInfo, isAdmin: Boolean)
        /**
         * Failure of a group load. The view shows it full-screen when no rows are shown yet, and
         * as a snackbar otherwise.
         */
        fun showLoadError(error: Throwable)
    }

    interface Presenter : BaseContract.Presenter {
        fun viewCreated(groupId: Long, loggedInUser: LoggedInUser)
        fun onSwipeRefresh(loggedInUser: LoggedInUser)
        fun groupAvatarClicked(loggedInUser: LoggedInUser)
        fun groupAvatarUploadClicked(loggedInUser: LoggedInUser)
        fun groupAvatarPicked(avatar: File, cacheDir: File)
        fun groupAvatarCroppedError(error: Throwable)
        fun groupAvatarCropped(glide: GlideRequests, cacheDir: File, avatar: File, loggedInUser: LoggedInUser)
        fun addParticipantClicked(loggedInUser: LoggedInUser)
        fun addParticipantQueryChanged(query: String)
        fun participantMatchClicked(participant: Participant, loggedInUser: LoggedInUser)
        fun participantClicked(participant: Participant, loggedInUser: LoggedInUser)
        /**
         * adminStatus is 1 to make a participant admin and 0 to remove admin, as the view sends
         * it.
         */
        fun setAdminStatusClicked(participant: Participant, adminStatus: Int, loggedInUser: LoggedInUser)
        fun removeParticipantClicked(participant: Participant, loggedInUser: LoggedInUser)
        fun changeNameClicked(loggedInUser: LoggedInUser)
        fun newNameEntered(groupName: String, loggedInUser: LoggedInUser)
        /**
         * Takes no user, because it only leads to the confirmation. confirmExitClicked carries the
         * user.
         */
        fun exitGroupClicked()
        fun confirmExitClicked(loggedInUser: LoggedInUser)
    }
}
