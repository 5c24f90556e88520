/*
 * Binds one screenshot cell of a paged grid: it loads the thumbnail with Glide, shows a check
 * overlay when its position is selected, and handles taps and long presses. Selection lives in the
 * adapter's selectedItems, keyed by adapter position, alongside isSelectionMode and allSelected.
 * Every toggle updates these, redraws the cell and notifies the action mode listener. When the
 * file behind a record no longer exists, the record is deleted on a background dispatcher instead
 * of being shown.
 */
package com.drareren.screenrecorder.taskallscreenshot

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import com.drareren.screenrecorder.util.AppDispatchers.defaultDispatcher
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.UriChecker
import com.drareren.screenrecorder.util.inflate
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.list_screenshot_item_layout.*
import kotlinx.coroutines.experimental.launch

class ScreenshotViewHolder(override val containerView: View, private val adapter: ScreenshotsAdapter) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Kept so the click listeners act on the item this holder currently shows.
     */
    private var screenshotItem: ScreenShotLink? = null

    /**
     * The item is null while its page is not loaded yet; the cell then stays empty.
     */
    fun bind(item: ScreenShotLink?) {

        this.screenshotItem = item

        // As in the video list, the checkbox follows the position key in selectedItems.
        if (adapter.selectedItems.get(adapterPosition, null) != null) {
            showCheckBox()
        } else {
            hideCheckBox()
        }

        // Listeners are set again on every bind because the holder is reused for other positions.
        itemView.setOnClickListener {
            if (adapter.isSelectionMode) {
                toggleItem()
            } else {
                screenshotItem?.let { viewImage(it) }
            }
        }

        itemView.setOnLongClickListener {
            // A long press always turns selection mode on before toggling. Returning true consumes
            // the press, so no click follows.
            adapter.isSelectionMode = true
            toggleItem()
            true
        }

        if (item != null) {
            bindImage(item)
        } else {
            // Clearing drops any request and image left over from an earlier item this reused
            // holder showed.
            Glide.with(itemView.context).clear(imgScreenshot)
        }
    }

    private fun viewImage(screenshot: ScreenShotLink) {
        ScreenUtils.viewImage(itemView.context, Uri.parse(screenshot.screenShotLink))
    }

    /**
     * Removing the last selected entry ends selection mode; allSelected stays true only while every
     * position is selected.
     */
    private fun toggleItem() {
        val position = adapterPosition

        // Example: with 10 items, selecting the tenth position makes the size 10, equal to
        // itemCount, so allSelected becomes true.
        if (adapter.selectedItems.get(position, null) != null) {
            adapter.selectedItems.remove(position)
            if (adapter.selectedItems.size() == 0) {
                adapter.isSelectionMode = false
            }
        } else {
            adapter.selectedItems.put(position, screenshotItem)
        }
        adapter.allSelected = adapter.selectedItems.size() == adapter.itemCount

        // The changed cell rebinds, and bind then shows or hides its check overlay from the map.
        adapter.notifyItemChanged(position)
        adapter.actionModeMenuListener.onSelectionChanged()
    }

    /**
     * A selected cell shows the check overlay and its thumbnail is inset by the adapter's padding.
     */
    private fun showCheckBox() {
        checkBoxLayout.visibility = View.VISIBLE
        imgScreenshot.setPadding(adapter.itemPadding, adapter.itemPadding, adapter.itemPadding, adapter.itemPadding)
    }

    private fun hideCheckBox() {
        checkBoxLayout.visibility = View.GONE
        imgScreenshot.setPadding(0, 0, 0, 0)
    }

    private fun bindImage(screenshot: ScreenShotLink) {
        val context = itemView.context
        val uri = Uri.parse(screenshot.screenShotLink)

        // Glide loads only when the uri still resolves to an existing file.
        if (UriChecker.fileExists(context, uri)) {
            Glide.with(context).load(screenshot.screenShotLink)
                    .apply(adapter.requestOptions)
                    .into(imgScreenshot)
        } else {
            // The image is gone: remove the stale record
            launch(defaultDispatcher) {
                DaoProvider.getDao(context).deleteScreenShot(screenshot)
            }
        }
    }

    companion object {
        fun create(parent: ViewGroup, adapter: ScreenshotsAdapter): ScreenshotViewHolder {
            return ScreenshotViewHolder(parent.inflate(R.layout.list_screenshot_item_layout), adapter)
        }
    }
}
