/*
 * Declares both sides of the blog-post dialog. The view methods let the presenter show progress,
 * field errors, server results and dismissal. The presenter methods are what the view calls on
 * close and on post.
 */
package io.utk.ui.features.upload.blog

import androidx.annotation.StringRes

import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.user.model.LoggedInUser

import java.io.File

interface PostBlogContract {

    interface View : BaseContract.View {
        fun hideProgressBar()
        fun showProgressBar()
        fun hideErrors()
        /**
         * The varargs are format arguments for the string resource, such as 1 and 100 for a length
         * error.
         */
        fun showTitleError(@StringRes resId: Int, vararg additionalStrings: Any)
        fun showDescriptionError(@StringRes resId: Int, vararg additionalStrings: Any)
        /**
         * The code and message come from the server's JSON reply when the post is rejected.
         */
        fun showPostError(code: Int, message: String)
        fun showPostSuccess(blogId: Long)
        fun showRequestError(cause: Throwable)
        fun showCancelConfirmation()
        fun cancelDialog()
    }

    interface Presenter : BaseContract.Presenter {
        /**
         * Receives the current inputs so the presenter can tell whether anything would be lost.
         */
        fun closeDialogClicked(title: String, description: String, imageFiles: List<File>)
        fun postClicked(user: LoggedInUser, title: String, description: String, imageFiles: List<File>)
    }
}
