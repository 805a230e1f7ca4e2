/*
 * Delegate for one kind of row. ContentAdapter inflates getLayoutResId, passes the view to
 * createViewHolder, and then calls bindViewHolder with each item of that kind.
 */
package io.utk.ui.features.contentlist.adapter

import android.view.View

import io.utk.content.model.Content

/**
 * One kind of row of a ContentAdapter: its layout, how its holder is made and how an item is bound.
 */
abstract class BaseContentAdapter<T : Content, VH : BaseContentViewHolder> {

    abstract fun createViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener): VH

    abstract fun bindViewHolder(adapter: ContentAdapter<Content>, holder: VH, content: T, position: Int)

    abstract fun getLayoutResId(): Int
}
