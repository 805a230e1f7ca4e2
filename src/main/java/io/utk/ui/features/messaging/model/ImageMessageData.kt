/*
 * Reads an image message's JSON text into typed fields, logging how long the parse took, and falls
 * back to a placeholder with zero sizes and blank strings when it cannot.
 */
package io.utk.ui.features.messaging.model

import io.utk.util.LogUtils

import org.json.JSONObject

data class ImageMessageData(
    private val width: Int,
    private val height: Int,
    private val size: Int,
    val extension: String,
    private val caption: String,
    val url: String
) {
    companion object {
        @JvmStatic
        fun fromJson(message: Message): ImageMessageData {
            val start = System.nanoTime()

            // Non-image messages are logged and given the placeholder, without parsing.
            if (message.type != MessageType.IMAGE) {
                LogUtils.log(ImageMessageData::class.java, "Can't parse image data from message because message type is not MessageType.IMAGE (is ${message.type.name})")
                return ImageMessageData(0, 0, 0, "", "", "")
            }

            return try {
                // Malformed JSON throws here and lands in the catch branch.
                val json = JSONObject(message.text)
                // Missing numeric keys read as 0 instead of throwing.
                val width = json.optInt("width")
                val height = json.optInt("height")
                val size = json.optInt("size")
                // Without an "extension" key this becomes "jpg"; the other string fields become
                // blank.
                val extension = json.optString("extension", "jpg")
                val caption = json.optString("caption")
                val url = json.optString("url")

                val end = System.nanoTime()

                // Integer division truncates the duration, so 2,500,000 ns logs as 2 ms.
                LogUtils.logv(ImageMessageData::class.java, "Parsing image message took ${(end - start) / 1_000_000} ms.")

                ImageMessageData(width, height, size, extension, caption, url)
            } catch (e: Exception) {
                val end = System.nanoTime()

                LogUtils.log(ImageMessageData::class.java, "Parsing image data from message failed (${e.localizedMessage}) and took ${(end - start) / 1_000_000} ms.", e)
                ImageMessageData(0, 0, 0, "", "", "")
            }
        }
    }
}
