/*
 * Shows a list of apps with an on/off switch per row and keeps the chosen ones as
 * GameLauncherShortCut rows in the database. setApps supplies the list once, and the rows are then
 * built through onCreateViewHolder and onBindViewHolder. Turning a row's switch runs the insert or
 * delete on defaultDispatcher, then updates checkedPositions back on mainDispatcher. The list and
 * checkedPositions are shared by the binding code and the click handlers, which read both by
 * adapter position. The first letter of each app label is used as its section name for the
 * fast-scroll bar.
 */
package com.drareren.screenrecorder.taskgamelauncher

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.util.IconStore
import com.drareren.screenrecorder.util.AppDispatchers.defaultDispatcher
import com.drareren.screenrecorder.util.AppDispatchers.mainDispatcher
import com.drareren.screenrecorder.util.inflate
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.list_item_all_apps_layout.*
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import logging.util.Logger

class AppListAdapter(private val context: Context) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    /**
     * Stays null until setApps runs; onBindViewHolder and the click handler read it with !!, so
     * they rely on getItemCount reporting zero rows before then.
     */
    private var apps: List<AppInfo>? = null

    // Positions whose switch is turned on
    lateinit var checkedPositions: SparseBooleanArray

    /**
     * Fetched once when the adapter is built; every insert and delete goes through it on
     * defaultDispatcher.
     */
    private val appDao = DaoProvider.getDao(context)

    fun setApps(apps: List<AppInfo>) {
        // Only the first list is accepted; later calls are ignored, so the switch states in
        // checkedPositions are never reset after setup.
        if (this.apps == null) {
            this.apps = apps
            checkedPositions = SparseBooleanArray(apps.size)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // The row views btnChecked, imageIcon and txtAppName are found through containerView,
        // since the holder implements LayoutContainer.
        return AppViewHolder(parent.inflate(R.layout.list_item_all_apps_layout))
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bindApp(apps!![position])
    }

    override fun getItemCount(): Int {
        // Reports zero rows until setApps runs, so nothing is bound before checkedPositions exists.
        return apps?.size ?: 0
    }

    inner class AppViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        init {
            itemView.setOnClickListener {
                // The switch flips at once, but checkedPositions only records the change after the
                // database call succeeds.
                val checked = !btnChecked.isChecked
                btnChecked.isChecked = checked

                // The position is read before launch, so the coroutine records its result under
                // the row that was clicked.
                val position = adapterPosition
                val appInfo = apps!![position]

                if (checked) {
                    launch(mainDispatcher) {
                        // The icon is converted to PNG and the row inserted off the main thread;
                        // the insert counts as a success when insertGame returns any value other
                        // than 0L.
                        val isInsertSuccess = async(defaultDispatcher) {
                            val game = GameLauncherShortCut()
                            game.packageName = appInfo.packageName
                            game.appName = appInfo.label
                            appInfo.icon?.let {
                                game.icon = IconStore.bitmapToPng(it)
                            }

                            appDao.insertGame(game) != 0L
                        }.await()

                        if (isInsertSuccess) {
                            checkedPositions.put(position, true)
                            Logger.info("Insert an new app success.")
                        } else {
                            Logger.error("Insert an new app error.")
                        }
                    }
                } else {
                    launch(mainDispatcher) {
                        // Deletes rows by package name; any nonzero count of removed rows counts
                        // as a success.
                        val isDeleteSuccess = async(defaultDispatcher) { appDao.deleteGameByPackageName(appInfo.packageName!!) != 0 }.await()

                        if (isDeleteSuccess) {
                            checkedPositions.delete(position)
                            Logger.info("Delete new app success.")
                        } else {
                            Logger.error("Delete an new app error.")
                        }
                    }
                }
            }
        }

        fun bindApp(appInfo: AppInfo) {
            // An icon is loaded only when the AppInfo has none yet, and it is stored back on that
            // AppInfo, so later binds of the same app reuse it. If IconStore returns null, the
            // ic_android resource is used instead.
            if (appInfo.icon == null) {
                appInfo.icon = IconStore.loadIcon(context, appInfo.packageName!!)
                if (appInfo.icon == null) {
                    appInfo.icon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_android)
                }
            }

            imageIcon.setImageBitmap(appInfo.icon)
            txtAppName.text = appInfo.label
            // Positions missing from checkedPositions show as unchecked.
            btnChecked.isChecked = checkedPositions.get(adapterPosition, false)
        }
    }

    override fun getSectionName(position: Int): String {
        // Uses the first character of the label, so a label of "Camera" gives the section "C".
        return Character.toString(apps?.get(position)?.label!![0])
    }
}
