/*
 * Backs a paged grid of ScreenShotLink items, creating each ScreenshotViewHolder with a reference
 * to this adapter so holders can read and change the shared selection state. That state is held in
 * selectedItems, isSelectionMode and allSelected. toggleSelectAll either clears the selection or
 * fills it with every loaded item. It then redraws all rows and calls the ActionModeListener. Item
 * changes from the paged list are diffed with DIFF_CALLBACK.
 */
package com.drareren.screenrecorder.taskallscreenshot

import android.annotation.SuppressLint
import android.arch.paging.PagedListAdapter
import android.content.Context
import android.support.v7.util.DiffUtil
import android.util.SparseArray
import android.view.ViewGroup
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink

class ScreenshotsAdapter @SuppressLint("UseSparseArrays") constructor(
        context: Context, val actionModeMenuListener: ActionModeListener) : PagedListAdapter<ScreenShotLink, ScreenshotViewHolder>(DIFF_CALLBACK) {

    /**
     * Keyed by adapter position, so a key refers to whatever item sits at that position when it is
     * read.
     */
    val selectedItems = SparseArray<ScreenShotLink>()

    val itemPadding = context.resources.getDimensionPixelSize(R.dimen.dimen_16dp)
    /**
     * Glide is asked for a 180 by 180 pixel override, with the disk cache strategy left for Glide
     * to choose.
     */
    val requestOptions: RequestOptions = RequestOptions().override(180, 180).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    var isSelectionMode = false

    var allSelected = false

    override fun onBindViewHolder(holder: ScreenshotViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotViewHolder {
        return ScreenshotViewHolder.create(parent, this)
    }

    /**
     * Clearing first means both branches start from an empty selection. Selecting all stores every
     * loaded position from 0 to itemCount - 1; placeholders of pages not loaded yet are null and left out.
     */
    fun toggleSelectAll() {
        selectedItems.clear()
        if (allSelected) {
            isSelectionMode = false
            allSelected = false
        } else {
            isSelectionMode = true
            allSelected = true
            (0 until itemCount).forEach { position -> getItem(position)?.let { selectedItems.put(position, it) } }
        }
        // A full redraw is used because any row's checkbox may have changed; the listener is
        // called afterwards, so it sees the finished selection.
        notifyDataSetChanged()
        actionModeMenuListener.onSelectionChanged()
    }

    interface ActionModeListener {
        fun onSelectionChanged()
    }

    companion object {

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ScreenShotLink>() {
            // Full equality is used here, so an item whose fields changed counts as a different
            // item and is replaced rather than updated in place.
            override fun areItemsTheSame(oldItem: ScreenShotLink, newItem: ScreenShotLink): Boolean {
                return oldItem == newItem
            }

            // Only reached for items that already passed the equality check above, so this always
            // returns true.
            override fun areContentsTheSame(oldItem: ScreenShotLink, newItem: ScreenShotLink): Boolean {
                return oldItem == newItem
            }
        }
    }

}
