/*
 * Shows a fixed list of image files in a RecyclerView, each as a centre-cropped ImageView loaded
 * by Glide, and reports taps through a replaceable callback. The adapter owns the list. Each
 * holder sets its click listener once, when it is created. On a tap it reads its current adapter
 * position and looks the file up through getItem, so the callback gets the file shown in that slot
 * at that moment.
 */
package io.utk.ui.features.upload.blog

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import io.utk.android.R
import io.utk.common.glide.GlideApp

import java.io.File

class ImagesAdapter(private val imageFiles: List<File>)
    : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

    /**
     * Starts as a no-op, so taps before a listener is assigned do nothing.
     */
    var imageClickListener: (File) -> Unit = {}

    override fun getItemCount() = imageFiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout's root must itself be an ImageView, or this cast throws.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_post_blog_image, parent, false) as ImageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(imageFiles[position])
    }

    fun getItem(position: Int) = imageFiles[position]

    inner class ViewHolder constructor(private val ivImage: ImageView) : RecyclerView.ViewHolder(ivImage) {

        init {
            ivImage.setOnClickListener {
                // -1 is RecyclerView.NO_POSITION, meaning the holder has no current item. Skipping
                // that case keeps getItem from indexing out of range.
                if (adapterPosition != -1) {
                    imageClickListener.invoke(getItem(adapterPosition))
                }
            }
        }

        fun bind(imageFile: File) {
            GlideApp.with(ivImage)
                    .load(imageFile)
                    .centerCrop()
                    .placeholder(R.drawable.utk_img_placeholder_small)
                    .thumbnail(0.01f)
                    .into(ivImage)
        }
    }
}
