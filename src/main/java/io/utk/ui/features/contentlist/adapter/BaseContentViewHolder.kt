/*
 * A list row holder that keeps the Content it shows and passes taps and long presses on the whole
 * row to the click listener, along with that item.
 */
package io.utk.ui.features.contentlist.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.utk.content.model.Content

open class BaseContentViewHolder(
    itemView: View,
    adapter: ContentAdapter<*>,
    val clickListener: ContentAdapter.ClickListener
) : RecyclerView.ViewHolder(itemView) {

    /**
     * The adapter sets this during binding. Until then it is null, and while it is null both row
     * listeners do nothing.
     */
    var content: Content? = null

    init {
        itemView.setOnClickListener {
            // NO_POSITION means the holder is no longer tied to an adapter row, for example while
            // it is being removed, so taps in that state are ignored.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val item = content

                if (item != null) {
                    clickListener.onItemClick(item)
                }
            }
        }

        itemView.setOnLongClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val item = content

                if (item != null) {
                    clickListener.onItemLongClick(item)
                }
            }

            // Returning true consumes the long press, so releasing it does not also fire a click.
            return@setOnLongClickListener true
        }
    }

}
