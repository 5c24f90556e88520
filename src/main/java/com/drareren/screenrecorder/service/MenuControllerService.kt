/*
 * Runs the floating menu overlay and publishes itself through a static `instance` that the tile
 * service reads. The first start command creates the `MenuControllerOverlay` and broadcasts
 * `UPDATE_FAB_BUTTON_PLAY` locally. Destruction broadcasts `UPDATE_FAB_BUTTON_STOP`, removes the
 * overlay and clears `instance`.
 */
package com.drareren.screenrecorder.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.view.WindowManager
import com.drareren.screenrecorder.util.SettingsStore

class MenuControllerService() : Service() {

    companion object {
        /**
         * This is set on the first start command and reset to null in `onDestroy`, so it is
         * non-null only while the overlay service is alive.
         */
        var instance: MenuControllerService? = null
            private set
    }

    var overlayController: MenuControllerOverlay? = null
        private set

    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Repeat start commands skip this block, so only one overlay is ever created per service
        // lifetime.
        if (instance == null) {
            instance = this
            val settingStore = SettingsStore.getInstance(this)
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            overlayController = MenuControllerOverlay(this, windowManager, settingStore)
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("UPDATE_FAB_BUTTON_PLAY"))
        }
        // After being killed, the system does not restart the service, so `instance` stays null
        // until a new explicit start.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("UPDATE_FAB_BUTTON_STOP"))
        stopForeground(true)
        overlayController?.removeOverlay()
        instance = null
        super.onDestroy()
    }
}
