/*
 * Displays one recorded video row and reacts to taps on it. bind stores the item, sets the
 * checkbox from the adapter's shared selectedItems, wires click and long-click handlers, and fills
 * the details from a MediaStore query. Selection lives in the adapter's selectedItems and
 * selectionMode. toggleItem changes them, rebinds the row and calls the adapter's
 * actionModeMenuListener. The popup menu offers delete after a confirmation, share, and trim. When
 * MediaStore has no row for the link, the record is deleted from the local database instead.
 */
package com.drareren.screenrecorder.taskallvideo

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.hardware.screenrecorder.R
import com.bumptech.glide.Glide
import com.drareren.screenrecorder.customview.PopupMenuHelper
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.VideoLink
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivity
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.AppDispatchers.defaultDispatcher
import com.drareren.screenrecorder.util.inflate
import com.drareren.screenrecorder.util.AppDispatchers.mainDispatcher
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.list_video_item_layout.*
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class VideoViewHolder(override val containerView: View, private val adapter: VideoListAdapter) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Set on every bind and read at click time, so the single clickListener instance always acts
     * on the current row.
     */
    private var videoItem: VideoLink? = null

    /**
     * Clicks arriving before the first bind are ignored, because videoItem is still null.
     */
    private val clickListener = View.OnClickListener {
        val id = it.id
        videoItem?.let {
            val button = btnPopupMenu
            if (id == button.id) {
                showPopupMenu(button, it)
            }
        }
    }

    fun bind(videoItem: VideoLink) {

        this.videoItem = videoItem

        // Visibility is recomputed on every bind, because a recycled holder would otherwise keep
        // the previous row's checkbox state.
        if (adapter.selectedItems.get(adapterPosition, null) != null) {
            showCheckBox()
        } else {
            hideCheckBox()
        }

        // Listeners are replaced on each bind so they capture this bind's videoItem; in selection
        // mode a tap toggles the row instead of playing it.
        itemView.setOnClickListener {
            if (adapter.selectionMode) {
                toggleItem()
            } else {
                //play video
                playVideo(videoItem)
            }
        }

        // Returning true consumes the long press, so the click listener does not also fire and
        // toggle the row a second time.
        itemView.setOnLongClickListener {
            adapter.selectionMode = true
            toggleItem()
            true
        }

        btnPopupMenu?.setOnClickListener(clickListener)

        this.videoItem?.let { bindDetails(it) }
    }

    private fun showPopupMenu(view: View, videoItem: VideoLink) {
        val context = view.context
        val popup = PopupMenuHelper(context, view)
        popup.menuInflater.inflate(R.menu.popup_action_menu, popup.menu)

        popup.setOnMenuItemClickListener(object : PopupMenuHelper.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val context = itemView.context
                when (item.itemId) {
                    R.id.action_delete -> {
                        confirmDelete(videoItem)
                        return true
                    }
                    R.id.action_share -> {
                        val videoPath = videoItem.videoLink

                        val shareIntent = ScreenUtils.createShareVideoIntent(videoPath!!)
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_to)))
                        return true
                    }
                    R.id.action_trim -> {
                        val intent = Intent(context, TrimVideoActivity::class.java)
                        intent.putExtra("com.drareren.screenrecorder.TRIM_VIDEO_URI", videoItem.videoLink)
                        context.startActivity(intent)
                        return true
                    }
                    else -> return false
                }
            }

            private fun confirmDelete(videoItem: VideoLink) {
                val context = itemView.context
                val dialog = AlertDialog.Builder(context, R.style.MyAlertDialogAppCompatStyle)
                        .setTitle(R.string.delete_video)
                        .setMessage(context.getString(R.string.delete_message) + txtRecordTime!!.text + '?')
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            launch(mainDispatcher) {
                                val deleteVideoTask = async(defaultDispatcher) {
                                    ScreenUtils.deleteVideo(context,
                                            videoItem.videoLink, videoItem.videoLinkSdCard)
                                }
                                deleteVideoTask.await()
                            }
                        }

                dialog.show()
            }
        })

        popup.show()
    }

    private fun playVideo(video: VideoLink) {
        try {
            val videoLink = video.videoLink
            // A null or empty link skips playback without any error.
            if (!TextUtils.isEmpty(videoLink)) {
                val intent = ScreenUtils.createViewVideoIntent(videoLink!!)
                itemView.context.startActivity(intent)
            }
        } catch (e: IndexOutOfBoundsException) {
            // Only IndexOutOfBoundsException is caught; it is logged with the row's adapter
            // position.
            timber.log.Timber.e("Error get data at position -> %d %s", adapterPosition, e.message)
        }

    }

    private fun toggleItem() {
        // The position is read once, so the remove or put and the notify all use the same index.
        val position = adapterPosition

        if (adapter.selectedItems.get(adapterPosition, null) != null) {
            adapter.selectedItems.remove(position)
            // Deselecting the last item leaves selection mode; for example, with one item
            // selected, removing it gives a size of 0 and clears selectionMode.
            if (adapter.selectedItems.size() == 0) {
                adapter.selectionMode = false
            }
        } else {
            adapter.selectedItems.put(position, videoItem)
        }

        // Rebinding this row makes bind show or hide its checkbox; the listener is called
        // afterwards, so it sees the updated selection.
        adapter.notifyItemChanged(position)
        adapter.actionModeMenuListener.execute()
    }

    private fun showCheckBox() {
        checkBoxLayout.visibility = View.VISIBLE
    }

    private fun hideCheckBox() {
        checkBoxLayout.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun bindDetails(video: VideoLink) {
        val context = itemView.context
        val uri = Uri.parse(video.videoLink)

        // The query asks only for the four PROJECTION columns of the row at the video's uri.
        val cursor = MediaStore.Video.query(context.contentResolver, uri, PROJECTION)

        // Only the first row is read; a null or empty cursor is treated as media that no longer
        // exists.
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                Glide.with(context).load(video.videoLink)
                        .apply(adapter.requestOptions)
                        .into(videoThumbnail)

                // Columns are looked up by name, following PROJECTION's order: 0 is the name, 1
                // the duration, 2 the resolution and 3 the size.
                txtRecordTime.text = cursor.getString(cursor.getColumnIndex(PROJECTION[0]))

                txtVideoDuration.text = context.getString(R.string.duration) +
                        FormatUtils.formatDuration(cursor.getLong(cursor.getColumnIndex(PROJECTION[1])))

                txtVideoResolution.text = context.getString(R.string.resolution) +
                        cursor.getString(cursor.getColumnIndex(PROJECTION[2]))

                txtVideoSize.text = context.getString(R.string.size) +
                        FormatUtils.formatMegabytes(cursor.getLong(cursor.getColumnIndex(PROJECTION[3])))
            }
            // The cursor is closed on both branches, including when moveToFirst fails.
            cursor.close()
        } else {
            cursor?.close()
            // Media not found: remove the stale record
            launch(defaultDispatcher) {
                // The bound video itself, not videoItem, which a later bind may have changed.
                DaoProvider.getDao(context).deleteVideo(video)
            }
        }
    }

    companion object {
        private val PROJECTION = arrayOf(
                MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.RESOLUTION, MediaStore.Video.VideoColumns.SIZE)

        /**
         * Inflates list_video_item_layout and hands the adapter to the holder, which uses it for
         * selection state and request options.
         */
        fun create(parent: ViewGroup, adapter: VideoListAdapter): VideoViewHolder {
            return VideoViewHolder(parent.inflate(R.layout.list_video_item_layout), adapter)
        }
    }
}
