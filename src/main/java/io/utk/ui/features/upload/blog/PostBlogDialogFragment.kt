/*
 * Shows a dialog where the user writes a blog post: a title, a description and images chosen in an
 * external picker activity. The Post and cancel buttons, and the back key, hand the current field
 * text and image list to the presenter. The presenter answers through the view methods here, which
 * show progress, field errors, request or post failures, a discard prompt or success.
 * onCreateDialog must run first, because it sets the lateinit presenter, rootView and imageFiles
 * that every other method reads. Field text and image paths are saved to the instance bundle under
 * keys prefixed with TAG and read back when the dialog is rebuilt.
 */
package io.utk.ui.features.upload.blog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import io.utk.Constants
import io.utk.R
import io.utk.common.Toast
import io.utk.common.getTextString
import io.utk.common.setGone
import io.utk.common.setText
import io.utk.common.setVisible
import io.utk.common.setWheelColor
import io.utk.common.track
import io.utk.ui.activity.UTKActivity
import io.utk.ui.fragment.ContentViewFragmentStatic
import io.utk.util.Helper
import io.utk.util.ShareUtils
import io.utk.util.ViewUtils
import io.utk.widget.PhotoViewDialog

import java.io.File

class PostBlogDialogFragment : DialogFragment(), PostBlogContract.View {
    companion object {
        private const val TAG = "PostBlogDialogFragment"

        /**
         * Creates a fresh fragment each time and shows it under TAG.
         */
        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            PostBlogDialogFragment().show(fragmentManager, TAG)
        }
    }

    /**
     * Built in onCreateDialog with this view and the host activity, and told in onDestroy that the
     * view is gone.
     */
    private lateinit var presenter: PostBlogContract.Presenter

    private lateinit var utkActivity: UTKActivity
    private lateinit var rootView: ViewGroup

    /**
     * One list shared by the adapter, the picker result handler and every presenter call, so it is
     * changed in place instead of being replaced.
     */
    private lateinit var imageFiles: MutableList<File>
    /**
     * Null until images are first shown, and reset to null on every onCreateDialog.
     */
    private var imagesAdapter: ImagesAdapter? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps the same fragment object across activity recreation, so fields such as
        // imagesAdapter survive unless they are reset.
        retainInstance = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // If a layout is not found, let still runs with null, and an empty string is stored so the
        // restore path reads "" instead of null.
        rootView.findViewById<TextInputLayout>(R.id.etTitle)
                ?.getTextString().let { outState.putString("${TAG}.title", it ?: "") }
        rootView.findViewById<TextInputLayout>(R.id.etDescription)
                ?.getTextString().let { outState.putString("${TAG}.description", it ?: "") }
        // Only absolute paths are saved; onCreateDialog rebuilds File objects from them.
        outState.putStringArray("${TAG}.imageFiles", imageFiles.map { it.absolutePath }
                .toTypedArray())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the host activity is not a UTKActivity.
        utkActivity = activity as UTKActivity

        presenter = PostBlogPresenter(this, utkActivity)

        rootView = utkActivity.layoutInflater.inflate(io.utk.android.R.layout.layout_post_blog, null) as ViewGroup

        // The listener reads imageFiles only when clicked, after the assignment further down, so
        // the lateinit list is set by then.
        rootView.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            presenter.closeDialogClicked(
                    rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString(),
                    rootView.findViewById<TextInputLayout>(R.id.etDescription).getTextString(),
                    imageFiles)
        }
        rootView.findViewById<TextInputLayout>(R.id.etTitle).setText(savedInstanceState?.getString("${TAG}.title")
                ?: "")
        rootView.findViewById<TextInputLayout>(R.id.etDescription).setText(savedInstanceState?.getString("${TAG}.description")
                ?: "")
        rootView.findViewById<Button>(R.id.btnAttachImages).setOnClickListener {
            startActivityForResult(Intent("luminous.ACTION_MULTIPLE_PICK")
                    .putExtra("color", -6543440)
                    .setPackage("io.utk.android"), 431)
        }
        rootView.findViewById<Button>(R.id.btnPost).setOnClickListener {
            presenter.postClicked(utkActivity.currentUser,
                    rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString(),
                    rootView.findViewById<TextInputLayout>(R.id.etDescription).getTextString(),
                    imageFiles)
        }
        rootView.findViewById<ProgressBar>(R.id.progressBar).setWheelColor(-6543440)
        if (Constants.ENABLE_ANIMATIONS) {
            ViewUtils.enableLayoutTransitions(rootView)
        }

        // With no saved state, for example on first open, the list starts empty and no image strip
        // is shown.
        imageFiles = savedInstanceState?.getStringArray("${TAG}.imageFiles")
                ?.map { File(it) }?.toMutableList()
                ?: mutableListOf()
        // The retained instance may still hold an adapter built around the previous list, so it is
        // cleared to make displayImages build one around the new list.
        imagesAdapter = null
        if (imageFiles.isNotEmpty()) {
            displayImages()
        }

        val builder = AlertDialog.Builder(utkActivity)
        builder.setView(rootView)
        // Together with the back key handler and no cancel on outside touch, the dialog closes
        // only by Post success or the presenter's decision.
        builder.setCancelable(false)

        return builder.create().also {
            it.setOnKeyListener { _, keyCode, event ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        // Only the key-up of a back press reaches the presenter, so each press
                        // triggers one close request; the key-down returns false.
                        when (event.action) {
                            KeyEvent.ACTION_UP -> {
                                presenter.closeDialogClicked(
                                        rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString(),
                                        rootView.findViewById<TextInputLayout>(R.id.etDescription).getTextString(),
                                        imageFiles)
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
            it.setCanceledOnTouchOutside(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            431 -> {
                // A cancelled or failed pick keeps the current selection unchanged.
                if (resultCode != Activity.RESULT_OK) return
                // A new pick replaces the old one: choosing three images and then two leaves two,
                // not five. If the "all_path" extra is missing, the list ends up empty and
                // displayImages hides the strip.
                imageFiles.clear()
                data?.getStringArrayExtra("all_path")
                        ?.forEach {
                            imageFiles.add(File(it))
                        }
                displayImages()
            }
        }
    }

    override fun showProgressBar() {
        rootView.findViewById<Group>(R.id.progressGroup).setVisible()
    }

    override fun hideProgressBar() {
        rootView.findViewById<Group>(R.id.progressGroup).setGone()
    }

    /**
     * Formats the string resource with the given arguments and shows it as the title field's error
     * text.
     */
    override fun showTitleError(resId: Int, vararg params: Any) {
        rootView.findViewById<TextInputLayout>(R.id.etTitle).error = getString(resId, *params)
    }

    override fun showDescriptionError(resId: Int, vararg params: Any) {
        rootView.findViewById<TextInputLayout>(R.id.etDescription).error = getString(resId, *params)
    }

    override fun showRequestError(error: Throwable) {
        activity?.also {
            Helper.showErrorAlert(it, "Failed to send post request", error, true)
        }
    }

    override fun showPostError(errorCode: Int, message: String) {
        activity?.also {
            Helper.showErrorAlert(it, "Failed to post blog.\n\n" +
                    "Error code: $errorCode\n" +
                    "Message: $message")
        }
    }

    override fun showPostSuccess(postId: Long) {
        activity?.also {
            Toast.makeText(it, io.utk.android.R.string.upload_success, Toast.LENGTH_LONG).show()
            // Opens the new post by its id in the activity, with the id as the fragment tag,
            // before the share dialog appears.
            utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, 7, postId),
                    "$postId", true)
            ShareUtils.showShareDialog(2, it,
                    getString(io.utk.android.R.string.share_dialog_body_upload_generic),
                    ShareUtils.getShareUrl(7, postId, rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString()),
                    null, null)
            cancelDialog()
        }
    }

    override fun showLoading(loadingId: Int, resId: Int) {
        TODO("not implemented")
    }

    /**
     * Asks before discarding; Discard dismisses the dialog, while Keep editing leaves it open.
     * Each choice, and the prompt itself, is tracked as a separate event.
     */
    override fun showCancelConfirmation() {
        activity?.also {
            AlertDialog.Builder(it)
                    .setTitle(io.utk.android.R.string.blogs_post_discard_confirmation_title)
                    .setMessage(io.utk.android.R.string.blogs_post_discard_confirmation_body)
                    .setCancelable(true)
                    .setPositiveButton(io.utk.android.R.string.blogs_post_discard_confirmation_yes_discard) { _, _ ->
                        track("post_blog_dialog", "cancel_confirmation", "confirm")
                        dismiss()
                    }
                    .setNegativeButton(io.utk.android.R.string.blogs_post_discard_confirmation_no_keep_editing) { _, _ ->
                        track("post_blog_dialog", "cancel_confirmation", "abort")
                    }
                    .show()
            track("post_blog_dialog", "cancel_confirmation", "show")
        }
    }

    override fun cancelDialog() {
        // Allows dismissal after the state has been saved, which can happen when a presenter
        // callback arrives late.
        dismissAllowingStateLoss()
    }

    override fun hideErrors() {
        // Turning errors off as well as clearing the text also removes the space the error line
        // takes under the field.
        rootView.findViewById<TextInputLayout>(R.id.etTitle).apply {
            error = null
            isErrorEnabled = false
        }
        rootView.findViewById<TextInputLayout>(R.id.etDescription).apply {
            error = null
            isErrorEnabled = false
        }
    }

    private fun displayImages() {
        // Built once, with a click handler that opens the tapped file in a photo viewer while an
        // activity is attached.
        if (imagesAdapter == null) {
            // The adapter is built once per dialog around the imageFiles list itself, so later changes to
            // that list only need a notifyDataSetChanged.
            imagesAdapter = ImagesAdapter(imageFiles).also {
                it.imageClickListener = { file ->
                    activity?.also { activity ->
                        PhotoViewDialog(activity, file).show()
                    }
                }
            }
        }
        rootView.findViewById<RecyclerView>(R.id.rvImages).also {
            // The first call attaches a one-row horizontal grid and the adapter; later calls only
            // refresh the already attached adapter.
            if (it.adapter == null) {
                it.layoutManager = GridLayoutManager(it.context, 1, GridLayoutManager.HORIZONTAL, false)
                it.adapter = imagesAdapter
            } else {
                imagesAdapter?.notifyDataSetChanged()
            }
            // The strip stays hidden while the list is empty, as after a pick that returned no
            // paths.
            if (imageFiles.isNotEmpty()) {
                it.setVisible()
            } else {
                it.setGone()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The presenter is told before the superclass tears the fragment down.
        presenter.viewDestroyed()
        super.onDestroy()
    }
}
