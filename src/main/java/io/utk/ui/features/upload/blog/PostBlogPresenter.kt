/*
 * Validates a blog post's title and description, then sends them with the images as a multipart
 * request through Ion. The JSON reply is turned into a success or error call on the view.
 * Validation stops at the first failing field, title before description. Only the latest request
 * future is kept, and viewDestroyed cancels it. closeDialogClicked decides between closing at once
 * and asking for confirmation.
 */
package io.utk.ui.features.upload.blog

import android.content.Context

import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion

import io.utk.android.R
import io.utk.common.extensions.setMultipartFiles
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.util.API
import io.utk.util.LocaleUtils

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class PostBlogPresenter(
        mView: PostBlogContract.View,
        private val context: Context
) : BasePresenter<PostBlogContract.View>(mView), PostBlogContract.Presenter {

    /**
     * Replaced on each post, so only the most recent request can be cancelled.
     */
    private var requestFuture: Future<String>? = null

    /**
     * A post still being sent when the dialog goes (discarded, or closed with the screen) is cancelled.
     */
    override fun viewDestroyed() {
        requestFuture?.cancel()
        super.viewDestroyed()
    }

    override fun closeDialogClicked(title: String, description: String, imageFiles: List<File>) {
        // Whitespace counts as blank, so a title of "  " with nothing else closes without asking.
        if (title.isBlank() && description.isBlank() && imageFiles.isEmpty()) {
            view.cancelDialog()
        } else {
            view.showCancelConfirmation()
        }
    }

    override fun postClicked(user: LoggedInUser, title: String, description: String, imageFiles: List<File>) {

        // Clears earlier messages so only the current failure is shown.
        view.hideErrors()

        // check the title length
        if (title.isEmpty()) {
            view.showTitleError(R.string.upload_error_no_name)
        } else if (title.length !in 1..100) {
            view.showTitleError(R.string.upload_error_invalid_length, 1, 100)
        }

        // check the description length
        else if (description.isEmpty()) {
            view.showDescriptionError(R.string.upload_error_no_description)
        } else if (description.length !in 1..4000) {
            // The same rule as the title, with a 4000-character limit.
            view.showDescriptionError(R.string.upload_error_invalid_length, 1, 4000)
        }

        else {
            view.showProgressBar()

            val urlBlogSubmit = API.URL_BLOG_SUBMIT

            // skip the cache
            val uploadRequest = Ion.with(context)
                    .load(urlBlogSubmit)
                    .noCache()
                    // set base multipart parameters (name, description, language, auth)
                    .setMultipartParameter("name", title)
                    .setMultipartParameter("description", description)
                    .setMultipartParameter("language", LocaleUtils.userLanguage.id.toString())
                    .setMultipartParameter("me", user.uid.toString())
                    .setMultipartParameter("token", user.token)

            // Images go under the field name pics[]. The reply is read as a raw string and parsed
            // in the callback.
            requestFuture = uploadRequest.setMultipartFiles("pics[]", imageFiles)
                    .asString()
                    .also { it.setCallback(object : FutureCallback<String> {
                        override fun onCompleted(e: Exception?, result: String?) {
                            // Hidden before any branch, so the spinner goes away on both failure
                            // and success.
                            view.hideProgressBar()
                            if (e != null) {
                                view.showRequestError(e)
                            } else {
                                try {
                                    val body = JSONObject(result)
                                    // Both conditions must hold. For example, success 1 with code
                                    // 200 still goes to showPostError(200, message).
                                    val success = body.getInt("success") == 1
                                    val resCode = body.getInt("code")
                                    // A missing key or a reply that is not JSON throws
                                    // JSONException, which is reported like a network failure.
                                    val resMessage = body.getString("message")

                                    if (!success || resCode != 201) {
                                        view.showPostError(resCode, resMessage)
                                    } else {
                                        // The id is read only on success, so a rejected reply
                                        // needs no id field.
                                        view.showPostSuccess(body.getLong("id"))
                                    }
                                } catch (je: JSONException) {
                                    view.showRequestError(je)
                                }
                            }
                        }
                    }) }
        }
    }

    companion object
}
