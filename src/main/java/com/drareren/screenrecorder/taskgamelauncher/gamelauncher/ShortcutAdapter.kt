/*
 * Shows the stored game shortcuts in a grid, with a footer row after them when the list is
 * non-empty. The list comes from updateItems, and the selection state (selectedNames,
 * selectionMode, allSelected) is shared with each holder. Holders toggle that state on clicks and
 * report every change through FabListener. Deleting runs the DAO calls in a coroutine added to
 * jobs, then clears the selection at once without waiting for the deletes.
 */
package com.drareren.screenrecorder.taskgamelauncher.gamelauncher

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.taskallvideo.FooterViewHolder
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.IconStore
import com.drareren.screenrecorder.util.inflate
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.list_item_game_launcher_layout.*
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

/**
 * Grid of the saved game shortcuts followed by a full-width footer. A tap launches the game; a
 * long press starts selecting, and the selection is kept by package name.
 */
class ShortcutAdapter(
        private val activity: FragmentActivity,
        private val listener: FabListener,
        private var jobs: List<Job>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface FabListener {
        fun onSelectionChanged()
    }

    private var items: List<GameLauncherShortCut> = emptyList()

    /**
     * Holds package names rather than positions, so the selected names stay set when the list is
     * reloaded or reordered.
     */
    val selectedNames = HashSet<String>()

    var selectionMode = false

    /**
     * True while every shortcut is selected, so the next toggleSelectAll clears the selection.
     */
    var allSelected = false

    private val appDao = DaoProvider.getDao(activity)

    /**
     * Takes the observed list as LiveData hands it over, possibly null.
     */
    fun updateItems(items: List<GameLauncherShortCut>?) {
        // A null list is shown as empty, which also removes the footer.
        this.items = items ?: emptyList()
        notifyDataSetChanged()
    }

    /**
     * The rows of the selected package names are deleted in the background; the observed list then
     * brings the new items.
     */
    fun deleteSelected() {
        // Copied before launching because the set is cleared right after, while the coroutine may
        // still be running.
        val packageNames = selectedNames.toList()
        // The job is appended by building a new list and assigning it to jobs, since the property
        // holds a read-only List.
        jobs += launch(AppDispatchers.defaultDispatcher) {
            packageNames.forEach { appDao.deleteGameByPackageName(it) }
        }

        selectedNames.clear()
        selectionMode = false
        allSelected = false
        notifyDataSetChanged()
        listener.onSelectionChanged()
    }

    /**
     * Selects every shortcut, or clears the selection when every shortcut is already selected.
     */
    fun toggleSelectAll() {
        selectedNames.clear()
        if (allSelected) {
            selectionMode = false
            allSelected = false
        } else {
            selectionMode = true
            allSelected = true
            // Shortcuts whose package name is null cannot be selected and are skipped.
            items.mapNotNullTo(selectedNames) { it.packageName }
        }
        notifyDataSetChanged()
        listener.onSelectionChanged()
    }

    //have footer
    private fun hasFooter() = items.isNotEmpty()

    /**
     * The footer sits at index items.size, one past the last shortcut; with 3 shortcuts the count
     * is 4 and position 3 is the footer.
     */
    fun isFooterPosition(position: Int) = hasFooter() && position == items.size

    override fun getItemCount(): Int {
        return items.size + if (hasFooter()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (isFooterPosition(position)) {
            // Layout ids double as view type ids, so onCreateViewHolder compares against the same
            // constant.
            R.layout.list_layout_item_footer
        } else {
            R.layout.list_item_game_launcher_layout
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.list_layout_item_footer) {
            FooterViewHolder.create(parent)
        } else {
            ShortcutViewHolder(parent.inflate(R.layout.list_item_game_launcher_layout))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer holder needs no binding.
        if (holder is ShortcutViewHolder) {
            holder.bind(items[position])
        }
    }

    inner class ShortcutViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(shortcut: GameLauncherShortCut) {
            // The icon is stored as bytes and decoded on every bind; a missing icon clears the
            // image.
            imageIcon.setImageBitmap(shortcut.icon?.let { IconStore.bytesToBitmap(it) })
            txtAppName.text = shortcut.appName
            checkBoxLayout.visibility = if (selectedNames.contains(shortcut.packageName)) View.VISIBLE else View.GONE

            itemView.setOnClickListener {
                if (selectionMode) {
                    toggle(shortcut)
                } else {
                    // A package with no launch intent, such as one no longer installed, does
                    // nothing on tap.
                    shortcut.packageName?.let { packageName ->
                        activity.packageManager.getLaunchIntentForPackage(packageName)?.let { activity.startActivity(it) }
                    }
                }
            }

            itemView.setOnLongClickListener {
                selectionMode = true
                toggle(shortcut)
                true
            }
        }

        /**
         * Removing the last selected name ends selection mode.
         */
        private fun toggle(shortcut: GameLauncherShortCut) {
            val packageName = shortcut.packageName ?: return
            // remove returns false when the name was absent, so one call both tests for the name
            // and unselects it.
            if (!selectedNames.remove(packageName)) {
                selectedNames.add(packageName)
            } else if (selectedNames.isEmpty()) {
                selectionMode = false
            }
            // Compared with items.size, which counts shortcuts only and leaves out the footer.
            allSelected = selectedNames.size == items.size
            notifyItemChanged(adapterPosition)
            listener.onSelectionChanged()
        }
    }
}
