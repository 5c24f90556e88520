/*
 * Backs a quick-settings tile that starts or stops screen recording, depending on whether
 * `ScreenRecorderService.getInstance()` returns a service. When idle, a click opens
 * `ScreenRecordSupportActivity` with `TAKE_VIDEO`. While recording, it sends the
 * `ACTION_STOP_RECORDING` broadcast instead. After either action it requests a listening rebind,
 * so `updateTileState` repaints the tile from the recorder's current instance.
 */
package com.drareren.screenrecorder.service

import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.util.FormatUtils

class RecorderTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()

        if (ScreenRecorderService.getInstance() == null) {
            val intent = Intent(this, ScreenRecordSupportActivity::class.java).apply {
                putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, ScreenRecordSupportActivity.TAKE_VIDEO)
                // `NEW_TASK` is needed to launch from a service context. `CLEAR_TOP` reuses an
                // existing support activity in the task rather than stacking another.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivityAndCollapse(intent)
        } else {
            // The recorder is stopped indirectly by a global broadcast, so the tile does not hold
            // a reference to the service here.
            sendBroadcast(Intent("ACTION_STOP_RECORDING"))
        }

        requestListeningState(this, ComponentName(this, RecorderTileService::class.java.name))
        FormatUtils.sendCloseSystemDialogs(this)
    }

    private fun updateTileState() {
        qsTile?.apply {
            // The tile state mirrors only whether a recorder instance exists, not whether a stop
            // broadcast is still pending.
            state = if (ScreenRecorderService.getInstance() != null) {
                Tile.STATE_ACTIVE
            } else {
                Tile.STATE_INACTIVE
            }
            updateTile()
        }
    }

}
