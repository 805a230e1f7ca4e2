/*
 * Drives the group info screen: it loads a group and its participants from the server and lets the
 * user rename the group, change its avatar, add, remove or promote participants, and leave. Each
 * user action becomes an Rx chain that makes a blocking Ion request on the io scheduler and
 * reports back to the view on the main thread. Most changes go through andThenReloadGroupInfo, so
 * the screen is redrawn from a fresh server copy after each change. The last loaded GroupInfo is
 * cached and gates the admin-only actions, and every subscription is collected in
 * compositeDisposable.
 */
package io.utk.ui.features.messaging.group.info

import android.net.Uri
import com.koushikdutta.ion.Ion
import io.realm.Realm
import io.utk.UTKApplication
import io.utk.common.ApiException
import io.utk.common.extensions.toJSONObject
import io.utk.common.extensions.toJSONObjectList
import io.utk.common.glide.GlideFileTarget
import io.utk.common.glide.GlideRequests
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.features.messaging.getGroupParticipantSuggestions
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.util.API
import io.utk.util.LogUtils
import io.utk.util.NumberUtils
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class GroupInfoPresenter(view: GroupInfoContract.View) : BasePresenter<GroupInfoContract.View>(view), GroupInfoContract.Presenter {

    /**
     * Opened when the presenter is built and closed in viewDestroyed, so addParticipantClicked
     * must not run after the view is destroyed.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * Written by getGroupInfo on each successful load and null until the first one, so the click
     * handlers that read it do nothing before data arrives.
     */
    private var groupInfo: GroupInfo? = null
    /**
     * Stays -1 until viewCreated stores the real id, which onSwipeRefresh and all later requests
     * reuse.
     */
    private var groupId = -1L

    private val participantsQuerySubject: PublishSubject<String> = PublishSubject.create()
    /**
     * Typing "a", "ab" and "abc" within 500 ms gives one search for "abc", and switchMap drops the
     * result of any search still running when a newer query gets past the debounce.
     */
    private val participantsQuerySubscriber: Subscription = participantsQuerySubject
        .filter(String::isNotBlank)
        .distinctUntilChanged()
        .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .switchMap { query ->
            LogUtils.log(GroupInfoPresenter::class.java, "Searching for $query")
            // Runs the blocking search on an io thread, so a search switched out in mid-request
            // can end in InterruptedException.
            Observable
                .fromCallable { searchForParticipants(query) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext { throwable ->
                    if (throwable is InterruptedException) {
                        // An interrupted search counts as no matches instead of an error that
                        // would tear down the pipeline.
                        Observable.just(listOf())
                    } else {
                        // Other errors are passed on, and retry() below subscribes again to the
                        // subject so later queries are still searched.
                        Observable.error(throwable)
                    }
                }
                .doOnError { LogUtils.log(GroupInfoPresenter::class.java, "Failed to load users", it) }
                .doOnNext { LogUtils.log(GroupInfoPresenter::class.java, "Found ${it.size} users.") }
                .doOnSubscribe { view.showAddParticipantLoadingIndicator(true) }
                .doOnCompleted { view.showAddParticipantLoadingIndicator(false) }
        }
        .distinctUntilChanged().retry()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { view.showParticipantMatches(it) },
            { LogUtils.log(GroupInfoPresenter::class.java, "Search request failed.", it) })

    /**
     * Group avatar
     */

    var groupAvatar: File? = null

    /**
     * Property initialisers and init blocks run in declaration order, so the subscriber above
     * already exists here and is added to compositeDisposable with the request subscriptions.
     */
    init {
        compositeDisposable.add(participantsQuerySubscriber)
    }

    override fun viewDestroyed() {
        realm.close()
        super.viewDestroyed()
    }

    /**
     * The id is stored before the first load so that refreshes and edits reuse it.
     */
    override fun viewCreated(groupId: Long, loggedInUser: LoggedInUser) {
        this.groupId = groupId
        compositeDisposable.add(andThenReloadGroupInfo(Completable.complete(), groupId, loggedInUser))
    }

    override fun onSwipeRefresh(loggedInUser: LoggedInUser) {
        compositeDisposable.add(andThenReloadGroupInfo(Completable.complete(), groupId, loggedInUser))
    }

    /**
     * A group with a blank avatar gets no preview.
     */
    override fun groupAvatarClicked(loggedInUser: LoggedInUser) {
        val groupInfo = groupInfo
        if (groupInfo != null && groupInfo.group.avatar.isNotBlank()) {
            view!!.showAvatarPreview(groupInfo.group.avatar)
        }
    }

    /**
     * Only a participant whose entry in the last loaded list is marked admin may pick a new
     * avatar.
     */
    override fun groupAvatarUploadClicked(loggedInUser: LoggedInUser) {
        val groupInfo = groupInfo
        // Check for admin status to limit uploads to group admins.
        if (groupInfo != null && isAdmin(groupInfo.participants, loggedInUser)) {
            view!!.showAvatarPicker()
        }
    }

    /**
     * The crop output sits next to the cache files under the picked name plus ".cropped", so
     * "photo.jpg" crops to "photo.jpg.cropped".
     */
    override fun groupAvatarPicked(avatar: File, cacheDir: File) {
        view!!.showAvatarCropper(avatar, File(cacheDir, avatar.name + ".cropped"))
    }

    override fun groupAvatarCroppedError(error: Throwable) {
        view!!.showError(error)
    }

    /**
     * The cropped image is shown right away, then scaled and centre-cropped to 512 by Glide, saved
     * and uploaded, and the group info is not reloaded afterwards.
     */
    override fun groupAvatarCropped(glide: GlideRequests, cacheDir: File, avatar: File, loggedInUser: LoggedInUser) {
        view!!.showAvatar(avatar)

        // The cache file is named after the hash code of the cropped file's path, which can be
        // negative, such as "-123456".
        val cachedFile = File(cacheDir, avatar.absolutePath.hashCode().toString())
        glide.asBitmap().load(avatar).override(512).centerCrop().into(object : GlideFileTarget(cachedFile, 512) {

            override fun onFileSaved(savedFile: File) {
                // Holds the last saved avatar file so the rest of the presenter can reach it after
                // the callback returns.
                groupAvatar = savedFile

                view!!.showAvatar(savedFile)
                compositeDisposable.add(Completable.fromCallable { submitNewAvatar(groupId, savedFile, loggedInUser) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { view!!.showLoadingIndicator() }
                    .doAfterTerminate { view!!.hideLoadingIndicator() }
                    .subscribe(
                        { view!!.showError(it) },
                        { view!!.showAvatarUpdateSuccess() }))
            }

            // A save failure stops the flow before any upload, so the cropped preview stays on
            // screen without reaching the server.
            override fun onFileSaveError(error: Throwable) {
                LogUtils.log(GroupInfoPresenter::class.java, "Failed to save group avatar", error)
                view!!.showErrorSnackbar(error.localizedMessage)
            }
        })
    }

    /**
     * Add/remove participants
     */

    override fun addParticipantClicked(loggedInUser: LoggedInUser) {
        // Suggestions come from the local Realm, keyed by the logged-in uid, before any search is
        // typed.
        view!!.showAddParticipantDialog(realm.getGroupParticipantSuggestions(loggedInUser.uid))
    }

    /**
     * Each keystroke is pushed into the debounced search pipeline, and blank queries are dropped
     * there.
     */
    override fun addParticipantQueryChanged(query: String) {
        participantsQuerySubject.onNext(query)
    }

    /**
     * The user is added first and the group is reloaded only if the add succeeds.
     */
    override fun participantMatchClicked(participant: Participant, loggedInUser: LoggedInUser) {
        compositeDisposable.add(andThenReloadGroupInfo(
            Completable.fromCallable { addParticipant(groupId, participant.uid, loggedInUser) },
            groupId, loggedInUser))
    }

    /**
     * Tapping your own entry opens no menu, and other entries need loaded group info so the menu
     * can be told whether you are admin.
     */
    override fun participantClicked(participant: Participant, loggedInUser: LoggedInUser) {
        if (participant.uid != loggedInUser.uid) {
            groupInfo
                ?.also { view!!.showParticipantContextMenu(it, participant, isAdmin(it.participants, loggedInUser)) }
        }
    }

    /**
     * The admin status is sent to the server as given, and the list is then reloaded so the change
     * shows.
     */
    override fun setAdminStatusClicked(participant: Participant, adminStatus: Int, loggedInUser: LoggedInUser) {
        compositeDisposable.add(andThenReloadGroupInfo(
            Completable.fromCallable { setAdminStatus(groupId, participant.uid, adminStatus, loggedInUser) },
            groupId, loggedInUser))
    }

    override fun removeParticipantClicked(participant: Participant, loggedInUser: LoggedInUser) {
        compositeDisposable.add(andThenReloadGroupInfo(
            Completable.fromCallable { removeParticipant(groupId, participant.uid, loggedInUser) },
            groupId, loggedInUser))
    }

    /**
     * Group name
     */

    override fun changeNameClicked(loggedInUser: LoggedInUser) {
        val groupInfo = groupInfo
        if (groupInfo != null && isAdmin(groupInfo.participants, loggedInUser)) {
            view!!.showNameChangeDialog(groupInfo.group.name)
        }
    }

    /**
     * An unchanged name sends no request; with no info loaded the comparison is against "", so an
     * empty name is ignored too.
     */
    override fun newNameEntered(groupName: String, loggedInUser: LoggedInUser) {
        val groupInfo = groupInfo
        if (groupName == groupInfo?.group?.name.orEmpty()) {
            return
        }

        compositeDisposable.add(andThenReloadGroupInfo(
            Completable.fromCallable { updateName(groupId, groupName, loggedInUser) },
            groupId, loggedInUser))
    }

    /**
     * Exit group
     */

    override fun exitGroupClicked() {
        view!!.showExitGroupConfirmationDialog()
    }

    /**
     * Leaving reuses the removal request for your own uid and does not reload, since the group is
     * being left.
     */
    override fun confirmExitClicked(loggedInUser: LoggedInUser) {
        compositeDisposable.add(Completable.fromCallable { exitGroup(groupId, loggedInUser) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view!!.showLoadingIndicator() }
            .doAfterTerminate { view!!.hideLoadingIndicator() }
            .subscribe(
                { view!!.showErrorSnackbar(it.localizedMessage) },
                { view!!.showExitGroupSuccess() }))
    }

    /**
     * Util
     */

    private fun andThenReloadGroupInfo(completable: Completable, groupId: Long, loggedInUser: LoggedInUser): Subscription {
        return completable.andThen(Single.fromCallable { getGroupInfo(groupId, loggedInUser) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view!!.showLoadingIndicator() }
            .doAfterTerminate { view!!.hideLoadingIndicator() }
            .subscribe(
                { view!!.showGroupInfo(it, isAdmin(it.participants, loggedInUser)) },
                { view!!.showLoadError(it) })
    }

    /**
     * Requests
     */

    private fun getGroupInfo(groupId: Long, loggedInUser: LoggedInUser): GroupInfo {
        // The blocking get waits at most 30 seconds and throws otherwise, which the calling chain
        // turns into an error.
        val response = Ion.with(UTKApplication.getInstance())
            .load(API.URL_MESSAGING_GROUP_INFO)
            .setMultipartParameters(hashMapOf(
                "groupId" to listOf(groupId.toString()),
                "me" to listOf(loggedInUser.uid.toString()),
                "token" to listOf(loggedInUser.token)
            ))
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        // This endpoint reports failure through a "success" flag of 1, while the change requests
        // below check "code" for 200.
        if (response.getInt("success") != 1) {
            throw RuntimeException("Failed to get group info, message: " + response.optString("message"))
        }

        // id and status use getLong and getInt and throw if missing, while name and avatar fall
        // back to "" through optString.
        val id = response.getLong("id")
        val name = response.optString("name")
        val avatar = response.optString("avatar")
        val status = response.getInt("status")
        // created_at is turned into milliseconds by NumberUtils.
        val createdAt = NumberUtils.getMillisecondsFromTimestamp(response.optString("created_at"))
        val group = Group(id, name, avatar, status, createdAt)
        val participants = response.optJSONArray("participants").toJSONObjectList()
            .map {
                val uid = it.getLong("uid")
                val participantName = it.optString("name")
                val participantAvatar = it.optString("avatar")
                val rank = it.getInt("rank")
                val admin = it.getInt("admin")
                Participant(uid, participantName, participantAvatar, rank, admin)
            }
        // Caches the result for the admin checks and dialogs, even though this runs on an io
        // thread.
        return GroupInfo(group, participants).also { groupInfo = it }
    }

    /**
     * User search
     */

    fun searchForParticipants(query: String): List<Participant> {
        val response = Ion.with(UTKApplication.getInstance())
            .load(String.format(API.URL_USER_SEARCH, Uri.encode(query)))
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        // Check success/404
        if (response.getInt("code") == 404) {
            // A 404 code means no users matched and is checked before success, so it gives an
            // empty list, not an error.
            return listOf()
        }
        if (response.getInt("success") != 1) {
            throw RuntimeException(response.getString("message"))
        }

        // displayName is required, but a missing avatarUrl becomes "", and the rank and admin
        // fields are left out of these matches.
        return response.getJSONArray("users")
            .toJSONObjectList()
            .map {
                val uid = it.getLong("uid")
                val name = it.getString("displayName")
                val avatar = it.optString("avatarUrl", "")
                Participant(uid, name, avatar)
            }
    }

    /**
     * Update group name
     */

    private fun updateName(groupId: Long, name: String, loggedInUser: LoggedInUser) {
        val response = Ion.with(UTKApplication.getInstance())
            .load(API.URL_MESSAGING_GROUP_UPDATE_NAME)
            .setMultipartParameters(hashMapOf(
                "name" to listOf(name),
                "groupId" to listOf(groupId.toString()),
                "me" to listOf(loggedInUser.uid.toString()),
                "token" to listOf(loggedInUser.token)
            ))
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        // Any code other than 200, such as 403, throws an ApiException carrying that code and the
        // server message, which fails the surrounding Completable.
        val responseCode = response.getInt("code")
        if (responseCode != 200) {
            throw ApiException(responseCode, response.optString("message"))
        }
    }

    /**
     * Exit group
     */

    private fun exitGroup(groupId: Long, loggedInUser: LoggedInUser) = removeParticipant(groupId, loggedInUser.uid, loggedInUser)

    /**
     * Add/remove participant
     */

    private fun addParticipant(groupId: Long, participantUid: Long, loggedInUser: LoggedInUser) {
        // Sends the target uid together with your own uid and token, and checks the result by code
        // 200 in the same way as updateName.
        val response = Ion.with(UTKApplication.getInstance())
            .load(API.URL_MESSAGING_GROUP_PARTICIPANTS_ADD)
            .setMultipartParameters(hashMapOf(
                "uid" to listOf(participantUid.toString()),
                "groupId" to listOf(groupId.toString()),
                "me" to listOf(loggedInUser.uid.toString()),
                "token" to listOf(loggedInUser.token)
            ))
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        val responseCode = response.getInt("code")
        if (responseCode != 200) {
            throw ApiException(responseCode, response.optString("message"))
        }
    }

    /**
     * Removes any uid, including the caller's own when exitGroup uses it.
     */
    private fun removeParticipant(groupId: Long, participantUid: Long, loggedInUser: LoggedInUser) {
        val response = Ion.with(UTKApplication.getInstance())
            .load(API.URL_MESSAGING_GROUP_PARTICIPANTS_REMOVE)
            .setMultipartParameters(hashMapOf(
                "uid" to listOf(participantUid.toString()),
                "groupId" to listOf(groupId.toString()),
                "me" to listOf(loggedInUser.uid.toString()),
                "token" to listOf(loggedInUser.token)
            ))
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        val responseCode = response.getInt("code")
        if (responseCode != 200) {
            throw ApiException(responseCode, response.optString("message"))
        }
    }

    /**
     * Set admin status
     */

    private fun setAdminStatus(id: Long, participantUid: Long, adminStatus: Int, loggedInUser: LoggedInUser) {
        // The group id arrives as id here but is sent under "groupId" like the other requests.
        val response = Ion.with(UTKApplication.getInstance())
            .load(API.URL_MESSAGING_GROUP_SET_ADMIN)
            .setMultipartParameters(hashMapOf(
                "uid" to listOf(participantUid.toString()),
                "adminStatus" to listOf(adminStatus.toString()),
                "groupId" to listOf(id.toString()),
                "me" to listOf(loggedInUser.uid.toString()),
                "token" to listOf(loggedInUser.token)
            ))
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        val responseCode = response.getInt("code")
        if (responseCode != 200) {
            throw ApiException(responseCode, response.optString("message"))
        }
    }

    /**
     * Upload new avatar
     */

    fun submitNewAvatar(groupId: Long, avatar: File, loggedInUser: LoggedInUser) {
        val response = Ion.with(UTKApplication.getInstance())
            .load(API.URL_MESSAGING_GROUP_UPDATE_AVATAR)
            .setMultipartParameters(hashMapOf(
                "groupId" to listOf(groupId.toString()),
                "me" to listOf(loggedInUser.uid.toString()),
                "token" to listOf(loggedInUser.token)
            ))
            .setMultipartFile("avatar", avatar)
            .asString()
            .get(30, TimeUnit.SECONDS)
            .toJSONObject()

        // Handle the response.
        val responseCode = response.getInt("code")
        if (responseCode != 200) {
            throw ApiException(responseCode, response.optString("message"))
        }
    }

    /**
     * Uses the first entry whose uid matches, and a user missing from the list counts as not
     * admin.
     */
    private fun isAdmin(participants: List<Participant>, loggedInUser: LoggedInUser): Boolean {
        return participants.firstOrNull { it.uid == loggedInUser.uid }?.isAdmin ?: false
    }
}
