/*
 * Formats the conversation list's preview text and resolves the placeholder avatar and the image
 * file paths for chat messages. getPreviewText picks a localized string resource for the message
 * type and fills it with a symbol, sender names and fields parsed from JSON in the message text.
 * When that JSON cannot be parsed, it uses the generic unsupported text instead. It then adds a
 * "Name: " prefix, but only for content messages in group conversations. The path helpers build
 * Files under ContentUtil.UTK_DIRECTORY, and isImageDownloaded checks the cache path that
 * getImageFilePath returns.
 */
package io.utk.ui.features.messaging

import android.content.Context

import androidx.annotation.DrawableRes

import hugo.weaving.DebugLog

import io.utk.android.R
import io.utk.content.ContentUtil
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.GroupConversation
import io.utk.ui.features.messaging.model.ImageMessageData
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageType
import io.utk.ui.features.messaging.model.PersonalConversation
import io.utk.util.LogUtils

import java.io.File
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

object MessageListUtilities {

    /**
     * Returns the group placeholder only for a GroupConversation that is not also a
     * PersonalConversation; every other conversation gets the single-person placeholder.
     */
    @DrawableRes
    fun getPlaceholderDrawableResId(conversation: Conversation): Int {
        return if (conversation !is PersonalConversation && conversation is GroupConversation) {
            R.drawable.ic_blank_avatar_group
        } else {
            R.drawable.ic_blank_avatar
        }
    }

    /**
     * Cache location for a downloaded image, grouped by sender: images/<senderUid>/<messageId>
     * under the app directory, with no file extension.
     */
    @JvmStatic
    fun getImageFilePath(message: Message): File {
        return File(ContentUtil.UTK_DIRECTORY, "images/" + message.senderUid + "/" + message.id)
    }

    /**
     * Returns the file an image message is written to when it is saved to the gallery.
     */
    @JvmStatic
    fun getSavedToGalleryImageFilePath(message: Message): File {
        // Calendar.getInstance() uses the device's default time zone, so the file name reflects
        // local time at which the message was sent, not UTC.
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(message.getTime())
        val imageMessageData: ImageMessageData = ImageMessageData.fromJson(message)
        val year = calendar[Calendar.YEAR]
        // Calendar months are zero-based, so January (0) becomes "01" after the +1 and the
        // two-digit zero padding; the other fields are only padded, e.g. 7 seconds becomes "07".
        val month: String = String.format("%02d", calendar[Calendar.MONTH] + 1)
        val day: String = String.format("%02d", calendar[Calendar.DAY_OF_MONTH])
        val hour: String = String.format("%02d", calendar[Calendar.HOUR_OF_DAY])
        val minute: String = String.format("%02d", calendar[Calendar.MINUTE])
        val second: String = String.format("%02d", calendar[Calendar.SECOND])
        // Produces names like IMG-yyyyMMdd-HHmmss.<ext>, where the extension comes from the image
        // metadata in the message JSON; two images sent in the same second get the same name.
        val filename: String = "IMG-" + year + month + day + "-" + hour + minute + second +
                "." + imageMessageData.extension
        return File(ContentUtil.UTK_DIRECTORY, "UTK.io Images/$filename")
    }

    /**
     * Only IMAGE messages can count as downloaded; any other type returns false without touching
     * the file system.
     */
    @JvmStatic
    fun isImageDownloaded(message: Message): Boolean {
        return if (message.getType() != MessageType.IMAGE) {
            false
        } else {
            // An existing but empty file counts as not downloaded, so a zero-length file left by
            // an interrupted write is treated as missing.
            getImageFilePath(message).isFile() &&
                    getImageFilePath(message).length() > 0
        }
    }

    /**
     * Builds the one-line preview for a conversation row; group event types depend on well-formed
     * JSON in the message text.
     */
    @DebugLog
    @JvmStatic
    fun getPreviewText(message: Message?, context: Context): String {

        // A conversation without a last message shows an empty preview rather than the
        // unsupported-message text.
        message ?: return ""

        var messagePreviewText: String = when (message.getType()) {
            MessageType.TEXT -> {
                message.getText()
            }
            MessageType.IMAGE -> {
                context.getString(
                    R.string.conversations_chat_preview_image,
                    "\uD83D\uDCF7"
                )
            }
            MessageType.GROUP_UPDATE_NAME -> {
                // The text is expected to hold {"oldName", "newName"}; the preview shows the
                // sender followed by the old and new names.
                val nameChangePair: Pair<String, String>? = parseNameChangeJson(message.getText())
                if (nameChangePair != null) {
                    context.getString(
                        R.string.conversations_chat_preview_update_name,
                        "\u270F", message.getSenderName(), nameChangePair.first,
                        nameChangePair.second
                    )
                } else {
                    getUnsupportedMessagePreviewText(context)
                }
            }
            MessageType.GROUP_UPDATE_AVATAR -> {
                context.getString(
                    R.string.conversations_chat_preview_update_avatar,
                    "\u270F", message.getSenderName()
                )
            }
            MessageType.GROUP_CREATE -> {
                context.getString(
                    R.string.conversations_chat_preview_group_create,
                    "\u2795", message.getSenderName()
                )
            }
            MessageType.GROUP_NEW_ADMIN -> {
                context.getString(
                    R.string.conversations_chat_preview_group_new_admin,
                    "\u2795", message.getSenderName()
                )
            }
            // GROUP_JOIN covers both joining oneself and being added by someone else; the two
            // cases are told apart by comparing the added uid with the sender.
            MessageType.GROUP_JOIN -> {
                val participantPair: Pair<Long, String>? =
                    parseParticipantAddedJson(message.getText())
                if (participantPair != null) {
                    // The sender's own uid means they joined; any other uid means the sender
                    // invited that participant, whose name comes from the JSON.
                    if (participantPair.first == message.getSenderUid()) {
                        context.getString(
                            R.string.conversations_chat_preview_group_join,
                            "\uD83D\uDEB6", message.getSenderName()
                        )
                    } else {
                        context.getString(
                            R.string.conversations_chat_preview_group_invited,
                            "\uD83D\uDEB6",
                            message.getSenderName(),
                            participantPair.second
                        )
                    }
                } else {
                    getUnsupportedMessagePreviewText(context)
                }
            }
            // Mirrors GROUP_JOIN: a removed uid equal to the sender means they left; otherwise the
            // sender removed that participant.
            MessageType.GROUP_LEAVE -> {
                val participantPair: Pair<Long, String>? =
                    parseParticipantRemovalJson(message.getText())
                if (participantPair != null) {
                    if (participantPair.first == message.getSenderUid()) {
                        context.getString(
                            R.string.conversations_chat_preview_group_leave,
                            "\uD83D\uDEB6", message.getSenderName()
                        )
                    } else {
                        context.getString(
                            R.string.conversations_chat_preview_group_remove,
                            "\uD83D\uDEB6", message.getSenderName(), participantPair.second
                        )
                    }
                } else {
                    getUnsupportedMessagePreviewText(context)
                }
            }
            else -> {
                getUnsupportedMessagePreviewText(context)
            }
        }

        // The prefix is prepended after the type-specific text is chosen, so it also applies to
        // the unsupported fallback for DELETED and UNDEFINED group messages.
        messagePreviewText = optionalUsernamePrefix(message) + messagePreviewText

        return messagePreviewText
    }

    private fun getUnsupportedMessagePreviewText(context: Context): String {
        return context.getString(
            R.string.conversations_chat_preview_unsupported,
            "\u26A0"
        )
    }

    /**
     * Group event previews already name the sender inside their format string, so only content
     * messages (text, image, deleted, undefined) get a "Sender: " prefix. Personal conversations
     * never get one. Because the inner when assigns a val, it must list every MessageType, and a
     * new type will not compile until it is added here.
     */
    private fun optionalUsernamePrefix(message: Message): String {
        val username: String
        when (message.getConversationType()) {
            Conversation.Type.GROUP -> when (message.getType()) {
                MessageType.TEXT, MessageType.IMAGE, MessageType.DELETED, MessageType.UNDEFINED ->
                    username = message.getSenderName() + ": "
                MessageType.GROUP_UPDATE_NAME, MessageType.GROUP_UPDATE_AVATAR, MessageType.GROUP_CREATE, MessageType.GROUP_NEW_ADMIN, MessageType.GROUP_JOIN, MessageType.GROUP_LEAVE ->
                    username = ""
            }
            else ->
                username = ""
        }
        return username
    }

    /**
     * Returns (oldName, newName), or null when the text is not a JSON object or lacks either key;
     * a failure is logged, not thrown.
     */
    private fun parseNameChangeJson(messageText: String?): Pair<String, String>? {
        return try {
            val groupNameObject = JSONObject(messageText!!)
            Pair(groupNameObject.getString("oldName"), groupNameObject.getString("newName"))
        } catch (e: JSONException) {
            LogUtils.log(MessageListUtilities::class.java, "Failed to parse name change JSON.", e)
            null
        }
    }

    /**
     * Returns (uid, name) of the added participant, or null after logging when the JSON is
     * malformed or incomplete.
     */
    private fun parseParticipantAddedJson(messageText: String?): Pair<Long, String>? {
        return try {
            val participantObject = JSONObject(messageText!!)
            Pair(participantObject.getLong("uid"), participantObject.getString("name"))
        } catch (e: JSONException) {
            LogUtils.log(MessageListUtilities::class.java, "Failed to parse participant added JSON.", e)
            null
        }
    }

    /**
     * Same shape as the added-participant parser, but used for leave and removal events; null
     * after logging on malformed JSON.
     */
    private fun parseParticipantRemovalJson(messageText: String?): Pair<Long, String>? {
        return try {
            val participantObject = JSONObject(messageText!!)
            Pair(participantObject.getLong("uid"), participantObject.getString("name"))
        } catch (e: JSONException) {
            LogUtils.log(MessageListUtilities::class.java, "Failed to parse participant removal JSON.", e)
            null
        }
    }
}
