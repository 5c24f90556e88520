/*
 * Backs a quick-settings tile that toggles the floating menu service on or off. Its state comes
 * only from whether `MenuControllerService.instance` is set. A click either opens
 * `ScreenRecordSupportActivity` with `OPEN_MENU` or stops the running service. It then asks the
 * system to rebind the tile so that `onStartListening` re-reads that instance and repaints the
 * tile.
 */
package com.drareren.screenrecorder.service

import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.util.FormatUtils

class FloatingToolBoxTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()

        // A null instance means no menu service is running, so the click starts one through the
        // support activity instead of stopping it.
        if (MenuControllerService.instance == null) {
            val intent = Intent(this, ScreenRecordSupportActivity::class.java).apply {
                putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, ScreenRecordSupportActivity.OPEN_MENU)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivityAndCollapse(intent)
        } else {
            stopService(Intent(this, MenuControllerService::class.java))
        }

        // This makes the system call `onStartListening` again, so `updateTileState` shows the
        // toggled state.
        requestListeningState(this, ComponentName(this, FloatingToolBoxTileService::class.java.name))
        FormatUtils.sendCloseSystemDialogs(this)
    }

    private fun updateTileState() {
        qsTile?.apply {
            // The tile shows active only while a service instance exists.
            state = if (MenuControllerService.instance != null) {
                Tile.STATE_ACTIVE
            } else {
                Tile.STATE_INACTIVE
            }
            updateTile()
        }
    }
}
