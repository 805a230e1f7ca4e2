/*
 * Runs the create-group screen: it adds and removes participants, searches users as the query text
 * changes, squares the picked avatar and posts the new group. Query text goes through a subject
 * into a debounced search whose results the view shows. Picked participants and the resized avatar
 * file are kept in fields that executeCreateRequest reads when the create button is pressed. The
 * view is updated on the main thread, and the network calls block on IO threads. The Realm opened
 * at construction serves the participant suggestions until viewDestroyed closes it.
 */
package io.utk.ui.features.messaging.group.create

import android.net.Uri
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import io.realm.Realm
import io.utk.UTKApplication
import io.utk.common.glide.GlideFileTarget
import io.utk.common.glide.GlideRequests
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.features.messaging.getGroupParticipantSuggestions
import io.utk.ui.features.messaging.group.info.Participant
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.util.API
import io.utk.util.LogUtils
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class CreateGroupPresenter(view: CreateGroupContract.View) : BasePresenter<CreateGroupContract.View>(view),
        CreateGroupContract.Presenter {
    override fun viewDestroyed() {
        // The Realm is closed before the base teardown, so addParticipantClicked, which reads
        // suggestions from it, must not run after this.
        realm.close()
        super.viewDestroyed()
    }

    /**
     * A Realm instance is confined to the thread that opened it, so getGroupParticipantSuggestions
     * must be called on the thread that constructed this presenter.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * The picked participants, kept unique by uid. Their uids become the participants[] values
     * sent when the group is created.
     */
    private val participants = mutableListOf<Participant>()

    private val participantsQuerySubject = PublishSubject.create<String>()

    /**
     * Blank queries are dropped and a query equal to the previous one is skipped. The 500 ms
     * debounce means typing "ab" then "abc" within that window sends only "abc". switchMap
     * unsubscribes the previous search, so an older query's results never reach the view. retry
     * resubscribes after an error, so later queries still run.
     */
    private val participantsQuerySubscriber = participantsQuerySubject
            .filter { query -> query.isNotBlank() }
            .distinctUntilChanged()
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { }
            .switchMap { query ->
                executeSearchQueryRequest(query)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .toObservable()
                        .doOnSubscribe {
                            // This runs once for each query that passes the debounce.
                            view.showAddParticipantsLoadingIndicator(true)
                        }
                        .doOnCompleted {
                            view.showAddParticipantsLoadingIndicator(false)

                        }
            }
            .retry()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ matches ->
                view.showParticipantMatches(matches)
            }, { e ->
                LogUtils.log(CreateGroupPresenter::class.java, "Search request failed.", e)
            })

    /**
     * This is set only after the square resize has been saved, so the upload uses the resized
     * file. While it is null, the create request is sent without an avatar part.
     */
    private var groupAvatar: File? = null

    init {
        // Here the eager search subscription is registered with the base presenter's disposables,
        // alongside the create requests.
        compositeDisposable.add(participantsQuerySubscriber)
    }

    override fun groupAvatarPicked(avatar: File, cacheDir: File) {
        // The crop output goes into the cache directory, next to the name of the source, for
        // example "photo.jpg" becomes "photo.jpg.cropped".
        view.showAvatarCropper(avatar, File(cacheDir, "${avatar.name}.cropped"))
    }

    override fun groupAvatarCroppedError(error: Throwable) {
        view.showErrorSnackbar(error.localizedMessage)
    }

    override fun groupAvatarCropped(glide: GlideRequests, cacheDir: File, avatar: File, loggedInUser: LoggedInUser) {
        // The unresized crop is shown at once and is replaced by the square file when saving
        // succeeds.
        view.showAvatar(avatar)

        // Need to process avatar so it is a square
        val avatarSize = 512
        // The file is named by the hash of the path, so cropping the same path again writes to the
        // same cache file.
        val avatarCacheFile = File(cacheDir, avatar.absolutePath.hashCode().toString())
        // override(512) with centerCrop fills a 512 by 512 bitmap, so avatars of any shape come
        // out square.
        glide .asBitmap()
                .load(avatar)
                .override(avatarSize)
                .centerCrop()
                .into(object : GlideFileTarget(avatarCacheFile, avatarSize) {
                    override fun onFileSaved(file: File) {
                        // Able to re-size the avatar, reflect this change in the view and in the presenter
                        groupAvatar = file
                        view.showAvatar(file)
                    }

                    // On failure groupAvatar keeps its earlier value, so the request uses the last
                    // successful avatar or none.
                    override fun onFileSaveError(error: Throwable) {
                        LogUtils.log(CreateGroupPresenter::class.java, "Failed to save group avatar", error)
                        view.showErrorSnackbar(error.localizedMessage)
                    }

                })
    }

    override fun groupAvatarClicked() {
        view.showAvatarPicker()
    }

    override fun addParticipantClicked(loggedInUser: LoggedInUser) {
        view.showAddParticipantDialog(
                realm.getGroupParticipantSuggestions(loggedInUser.uid)
        )
    }

    override fun addParticipantQueryChanged(query: String) {
        participantsQuerySubject.onNext(query)
    }

    override fun participantMatchClicked(participant: Participant) {
        // Picking a participant who is already listed leaves the list unchanged, but the dialog
        // still closes.
        if (!participants.any { it.uid == participant.uid }) {
            participants.add(participant)
        }

        view.showGroupParticipants(participants)
        view.closeAddParticipantDialog()
    }

    override fun groupParticipantClicked(participant: Participant) {
        view.showParticipantOptionMenu(participant)
    }

    override fun removeGroupParticipantClicked(participant: Participant) {
        // Every entry with the same uid is removed, matching the uniqueness kept when participants
        // are added.
        participants.removeAll { it.uid == participant.uid }
        view.showGroupParticipants(participants)
    }

    override fun createButtonClicked(name: String, loggedInUser: LoggedInUser) {
        // The blocking request runs on an IO thread, and its result is handled on the main thread.
        compositeDisposable.add(Single.fromCallable {
            executeCreateRequest(name, loggedInUser)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Disable the create button while the request runs
                    view.disableCreateButton()
                }
                .subscribe({ response ->
                    if (response["success"].asInt == 1) {
                        // Request succeeded
                        val groupId = response["group_id"].asLong
                        // Only a success value of 1 counts as created. Any other value shows the
                        // server message and enables the button again, as an error does.
                        LogUtils.log(CreateGroupFragment::class.java, "Group with id $groupId successfully created.")
                        view.showCreateSucceeded(groupId)
                    } else {
                        view.showErrorSnackbar(response["message"].asString)
                        view.enableCreateButton()
                    }
                }, { e ->
                    view.showErrorSnackbar(e.localizedMessage)
                    view.enableCreateButton()
                }))
    }

    private fun executeCreateRequest(name: String, user: LoggedInUser) : JsonObject {
        // participants[] carries one value per uid, for example uids 4 and 9 give two
        // participants[] parts.
        val params = hashMapOf(
                Pair("name", listOf(name)),
                Pair("participants[]", participants.map { it.uid.toString() }),
                Pair("me", listOf(user.uid.toString())),
                Pair("token", listOf(user.token))
        )

        // get blocks the calling thread for up to 30 seconds, which is why the caller wraps this
        // in Single.fromCallable on an IO scheduler.
        return Ion.with(UTKApplication.getInstance())
                .load(API.URL_MESSAGING_GROUP_NEW)
                .setMultipartParameters(params)
                .let {
                    // The avatar part is attached only when the resize has produced a file.
                    if (groupAvatar != null) {
                        it.setMultipartFile("avatar", groupAvatar)
                    } else {
                        it
                    }
                }
                .asJsonObject()
                .get(30, TimeUnit.SECONDS)
    }

    /**
     * The Single emits the parsed matches. An empty list is returned for a 404 code, and an error
     * for any other response whose success is not 1.
     */
    internal fun executeSearchQueryRequest(query: String) : Single<List<Participant>> =
            Single.fromCallable {
                Ion.with(UTKApplication.getInstance())
                        .load(String.format(API.URL_USER_SEARCH, Uri.encode(query)))
                        .asJsonObject()
                        .get(30, TimeUnit.SECONDS)
            }
                    .onErrorResumeNext { e ->
                        LogUtils.log(CreateGroupPresenter::class.java, "Executing user search failed.", e)

                        // An interrupted blocking get is turned into a made-up 404 response, so it
                        // reaches the view as an empty match list instead of an error.
                        if (e is InterruptedException) {
                            // The request was interrupted, treat it like no results
                            Single.just(JsonObject().apply {
                                addProperty("code", 404)
                            })
                        } else {
                            // Some other error occurred
                            Single.error(e)
                        }
                    }
                    .flatMap { response ->
                        LogUtils.log(CreateGroupPresenter::class.java, "User search query succeeded.")

                        // The 404 code is checked before success, so a no-results response never
                        // reaches the message branch.
                        if (response["code"].asInt == 404) {
                            // No search results available
                            Single.just(listOf())
                        } else {
                            if (response["success"].asInt != 1) {
                                // Request failed unexpectedly
                                Single.error(Throwable(response["message"].asString))
                            } else {
                                // Deserialize json search results
                                Observable.from(response.getAsJsonArray("users"))
                                        .map { it.asJsonObject }
                                        .map {
                                            Participant(
                                                    uid = it["uid"].asLong,
                                                    avatarUrl = if (it["avatarUrl"].isJsonNull) {
                                                        ""
                                                    } else {
                                                        it["avatarUrl"].asString
                                                    },
                                                    displayName = it["displayName"].asString
                                            )
                                        }
                                        .toList()
                                        .toSingle()
                            }
                        }
                    }
}
