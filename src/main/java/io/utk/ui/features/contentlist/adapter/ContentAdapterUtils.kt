/*
 * Fills an optional header line of a content list row from the item's interaction, and hides the
 * header whenever there is no text to show. A friend's like becomes a localized sentence with the
 * liker's name in bold and a relative time. Uploads and unrecognized interaction types give empty
 * text, so the header is hidden for them as well. Unrecognized types are also logged.
 */
package io.utk.ui.features.contentlist.adapter

import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.github.marlonlom.utilities.timeago.TimeAgo

import io.utk.android.R
import io.utk.common.setGone
import io.utk.common.setVisible
import io.utk.common.extensions.markdownBold
import io.utk.ui.features.contentlist.model.interaction.Interaction
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction
import io.utk.ui.features.contentlist.model.interaction.UploadInteraction
import io.utk.util.LogUtils

object ContentAdapterUtils {
    fun bindInteraction(
        interactionHeader: Group,
        tvInteraction: TextView,
        interaction: Interaction?
    ) {
        if (interaction == null) {
            setGone(interactionHeader)
        } else {
            val ctx = interactionHeader.context
            var interactionText = ""

            when (interaction) {
                is LikedByFriendInteraction -> {
                    // The double asterisks are markdown bold markers, which markdownBold below
                    // turns into bold styling.
                    val likerName = "**${interaction.likerName}**"
                    val time = TimeAgo.using(interaction.time)

                    interactionText = ctx.getString(R.string.list_interaction_liked_by_friend, likerName, time)
                }
                is UploadInteraction -> {
                    // Uploads show no header text
                }

                else -> {
                    val interactionName = interaction.javaClass.simpleName
                    LogUtils.log(this::class.java, "Interaction not implemented ($interactionName)")
                }
            }

            // The text is assigned even when it is empty, which clears whatever a recycled row
            // showed before.
            tvInteraction.text = interactionText.markdownBold()

            // Visibility depends on the text, not on the type, so an upload hides the header just
            // as a null interaction does.
            if (interactionText.isEmpty()) {
                setGone(interactionHeader)
            } else {
                setVisible(interactionHeader)
            }
        }
    }
}
