/*
 * Feeds a paged list of VideoLink entries to a RecyclerView and adds one footer row after them
 * whenever the paged list counts at least one item, loaded or placeholder. The row type is picked
 * by position: only the last row is the footer, and every other row binds its VideoLink into a
 * VideoViewHolder. Selection state lives in selectedItems, selectionMode and allSelected.
 * toggleSelectAll rewrites all three, redraws every row and then calls the callback.
 */
package com.drareren.screenrecorder.taskallvideo

import android.annotation.SuppressLint
import android.arch.paging.PagedListAdapter
import android.content.Context
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.ViewGroup
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.data.local.entity.VideoLink
import com.drareren.screenrecorder.task.TaskCallback

@SuppressLint("UseSparseArrays")
class VideoListAdapter(context: Context, val actionModeMenuListener: TaskCallback)
    : PagedListAdapter<VideoLink, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Both checks rely on VideoLink equality, so any pair judged unequal is handled as a
         * removal plus an insertion, never as an in-place change.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<VideoLink>() {
            override fun areItemsTheSame(oldItem: VideoLink, newItem: VideoLink): Boolean = oldItem == newItem

            override fun areContentsTheSame(oldItem: VideoLink, newItem: VideoLink): Boolean = oldItem == newItem
        }
    }

    /**
     * Keyed by adapter position, not by item identity.
     */
    val selectedItems = SparseArray<VideoLink>()

    var selectionMode = false
    var allSelected = false

    val requestOptions = RequestOptions()
            .override(context.resources.getDimensionPixelSize(R.dimen.video_thumbnail_width), context.resources.getDimensionPixelSize(R.dimen.video_thumbnail_height))
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.list_video_item_layout -> VideoViewHolder.create(parent, this)
            R.layout.list_layout_item_footer -> FooterViewHolder.create(parent)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == R.layout.list_video_item_layout)
            (holder as VideoViewHolder).bind(getItem(position)!!)
    }

    //have footer
    private fun hasFooter() = super.getItemCount() > 0

    override fun getItemCount(): Int {
        return super.getItemCount() + if (hasFooter()) 1 else 0
    }

    /**
     * Example: three counted items give an itemCount of 4, so position 3 becomes the footer; with
     * no items itemCount is 0 and no footer is shown.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == itemCount - 1) {
            R.layout.list_layout_item_footer
        } else {
            R.layout.list_video_item_layout
        }
    }

    fun toggleSelectAll() {
        // Clearing first means selecting all replaces any partial selection, and deselecting
        // leaves nothing selected.
        selectedItems.clear()
        if (allSelected) {
            selectionMode = false
            allSelected = false
        } else {
            selectionMode = true
            allSelected = true
            // super.getItemCount() leaves out the footer row; null placeholders of pages not loaded yet are left out.
            for (i in 0 until super.getItemCount()) {
                getItem(i)?.let { selectedItems.put(i, it) }
            }
        }

        notifyDataSetChanged()
        actionModeMenuListener.execute()
    }
}
