/*
 * Builds and shows an action dialog for a single chat message. show collects MenuEntry items,
 * starting with a no-op entry holding the formatted date and time. It then adds a save action for
 * downloaded images or a copy action for text; any other type gets no dialog. Tapping an entry
 * runs its lambda with the message. Saving goes through performSaveTask, which checks the source
 * and reports duplicates through ImageAlreadySavedException. When a different file already
 * occupies the target, it takes a numbered name from findAlternativeImageTarget.
 */
package io.utk.ui.features.messaging

import android.content.Context
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog

import io.utk.android.R
import io.utk.common.Toast
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageType
import io.utk.util.Helper
import io.utk.util.LogUtils

import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date

object MessageContextMenu {
    @JvmStatic
    fun show(context: Context, message: Message) {
        // Action lambdas reach the context only through this weak reference and return without
        // acting if it has been cleared.
        val weakContext = WeakReference(context)

        val actions = ArrayList<MenuEntry>()

        val formattedTimestamp =
            DateFormat.getDateTimeInstance().format(Date(message.time))
        val dateLabelItemId = 93812
        // Added before the type switch, so an image that is not yet downloaded still gets a dialog
        // showing only this timestamp. The else branch removes it again.
        actions += MenuEntry(dateLabelItemId, formattedTimestamp) { _ ->
            // Do nothing, just display the time
        }

        when (val type = message.type) {
            MessageType.IMAGE -> {
                if (MessageListUtilities.isImageDownloaded(message)) {
                    val labelId = R.string.conversations_chat_message_image_save
                    val label = context.getString(labelId)
                    actions += MenuEntry(labelId, label) { _ ->
                        val ctx = weakContext.get() ?: return@MenuEntry
                        // An ImageAlreadySavedException gets its own toast. Every other failure,
                        // including the validation RuntimeExceptions and copy errors, goes to an
                        // error alert.
                        try {
                            performSaveTask(message)
                            Toast.makeText(ctx, R.string.conversations_chat_message_image_saved, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            when (e) {
                                is ImageAlreadySavedException -> Toast.makeText(
                                    ctx,
                                    R.string.conversations_chat_message_image_already_saved,
                                    0
                                ).show()
                                else -> Helper.showErrorAlert(
                                    ctx,
                                    "Failed to save image",
                                    e,
                                    true
                                )
                            }
                        }
                    }
                }
            }
            MessageType.TEXT -> {
                val labelId = R.string.conversations_chat_message_copy
                val label = context.getString(labelId)
                actions += MenuEntry(labelId, label) { _ ->
                    val ctx = weakContext.get() ?: return@MenuEntry

                    Helper.copyToClipboard(ctx, message.senderName, message.text)
                    Toast.makeText(ctx, R.string.conversations_chat_message_copied, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // Ignore
                actions.clear()
            }
        }
        // Only the else branch empties the list, so unsupported message types show nothing.
        if (actions.isEmpty()) return
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, actions)
        val builder = AlertDialog.Builder(context)
        // which is the tapped row's position, mapped back to its MenuEntry so that entry's action
        // runs with this message.
        builder.setAdapter(adapter) { _, which ->
            val selectedAction = adapter.getItem(which) ?: return@setAdapter
            selectedAction.clickAction?.invoke(message)
        }
        builder.show()
    }

    /**
     * Steps run in order: validate the source, treat a same-size target as already saved, rename
     * when the target differs, otherwise create a missing parent directory, then copy.
     */
    private fun performSaveTask(message: Message) {
        val sourceImage = MessageListUtilities.getImageFilePath(message)
        var targetImage = MessageListUtilities.getSavedToGalleryImageFilePath(message)

        // Check we should save this at all

        if (!sourceImage.isFile || sourceImage.length() == 0L) {
            LogUtils.log(
                MessageContextMenu::class.java,
                "Can't save image to gallery because source is invalid. Source: ${sourceImage.absolutePath}"
            )
            throw RuntimeException("Can't save image to gallery because source is invalid. Source: ${sourceImage.absolutePath}")
        }

        // If image of same size exists, ignore as already saved
        if (targetImage.isFile && targetImage.length() == sourceImage.length()) {
            LogUtils.logv(
                MessageContextMenu::class.java,
                "Image already exists in gallery"
            )
            // Thrown rather than returned so show can tell this case apart from a failure.
            throw ImageAlreadySavedException(targetImage)
        }

        // Image of different size exists at targetImage, find other target name

        if (targetImage.isFile && targetImage.length() != sourceImage.length()) {
            // Content seems to be different, look for a different name
            LogUtils.logv(
                MessageContextMenu::class.java,
                "Image in gallery has different size, looking for an alternative name."
            )
            val originalTarget = targetImage
            // Example: if gallery/photo.jpg is taken, the result is photo-1.jpg, or photo-2.jpg
            // when that also exists.
            targetImage = findAlternativeImageTarget(originalTarget)
            LogUtils.logv(
                MessageContextMenu::class.java,
                "Found alternative image name: ${targetImage.name}"
            )
        } else if (!targetImage.exists() && !targetImage.parentFile.exists()) {
            // mkdir creates only the last directory level, so this fails if a higher directory is
            // also missing.
            if (!targetImage.parentFile.mkdir()) {
                throw RuntimeException("Failed to create directory to save image. Directory: ${targetImage.parent}")
            }
        }

        // Time to save
        sourceImage.copyTo(targetImage, overwrite = true)
        // Stamps the copy with message.time, the same value shown in the dialog's date entry.
        targetImage.setLastModified(message.time)
    }

    /**
     * Called only when originalTarget exists, so the loop runs at least once. tryNum is
     * incremented before each new name, so suffixes -1 through -101 are tried. If -101 is also
     * taken, the check at the top of the loop throws.
     */
    private fun findAlternativeImageTarget(originalTarget: File): File {
        var tryNum = 0
        var currentTarget = originalTarget
        while (currentTarget.exists()) {
            if (tryNum > 100) {
                LogUtils.logv(
                    MessageContextMenu::class.java,
                    "Didn't find an alternative image name after 100 tries."
                )
                throw RuntimeException("Can't save image to gallery because to suitable target file exists.")
            }

            // Found a previous image, try alternative name
            currentTarget = File(
                originalTarget.parentFile,
                originalTarget.nameWithoutExtension + "-" + (++tryNum) + "." + originalTarget.extension
            )
        }
        // This one is unoccupied, return it
        return currentTarget
    }

    private class MenuEntry(
        id: Int,
        val label: String,
        val clickAction: (Message) -> Unit
    ) {
        /**
         * ArrayAdapter displays each item's toString, so this makes the list show the label.
         */
        override fun toString(): String {
            return label
        }
    }

    /**
     * Passed from performSaveTask to show as a signal, with the target path in its message.
     */
    private class ImageAlreadySavedException(target: File) :
        RuntimeException("Image already saved to ${target.absolutePath}")
}
