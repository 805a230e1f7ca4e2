/*
 * Adds nothing to the base holder, so deleted rows get only the click wiring and the date header.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.View

import io.utk.ui.features.messaging.MessagesAdapter

open class DeletedMessageViewHolder(itemView: View, clickListener: MessagesAdapter.InternalClickListener)
    : BaseMessageViewHolder(itemView, clickListener)
