/*
 * Backs a quick-settings tile that takes a screenshot through a two-step handoff. A click lazily
 * registers a receiver for `ACTION_CLOSE_SYSTEM_DIALOGS`, then sends that same action tagged with
 * `EXTRA_TAKE_SCREENSHOT`. When the receiver sees the tagged broadcast, it waits 100 ms on the
 * main dispatcher and then starts `ScreenRecordSupportActivity` with `TAKE_SCREENSHOT`. The
 * receiver lives as long as the tile service and is unregistered in `onDestroy`.
 */
package com.drareren.screenrecorder.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.service.quicksettings.TileService
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.util.AppDispatchers
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import java.util.concurrent.TimeUnit

class ScreenCaptureTileService : TileService() {

    /**
     * This is null until the first click; afterwards the same receiver is kept, so repeat clicks
     * never register it twice.
     */
    private var screenshotReceiver: ScreenshotReceiver? = null

    override fun onClick() {
        super.onClick()
        if (screenshotReceiver == null) {
            screenshotReceiver = ScreenshotReceiver()
            registerReceiver(screenshotReceiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }

        // The extra marks this broadcast as the tile's own, so the receiver ignores close-dialog
        // broadcasts sent by anything else.
        val intent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        intent.putExtra("EXTRA_TAKE_SCREENSHOT", true)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        // Unregister only when a click registered the receiver; a service destroyed before any
        // click has nothing to remove.
        if (screenshotReceiver != null) {
            unregisterReceiver(screenshotReceiver)
        }
        super.onDestroy()
    }

    private class ScreenshotReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // All three checks must pass: a null intent, another action, or a missing or false
            // extra all leave the broadcast ignored.
            if (intent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent.action &&
                    intent.getBooleanExtra("EXTRA_TAKE_SCREENSHOT", false)) {
                // The work is launched as a coroutine so that the delay does not block
                // `onReceive`.
                launch(AppDispatchers.mainDispatcher) {
                    delay(100, TimeUnit.MILLISECONDS)
                    val i = Intent(context, ScreenRecordSupportActivity::class.java).apply {
                        putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, ScreenRecordSupportActivity.TAKE_SCREENSHOT)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    // Uses the receiver's context, which is why the intent carries
                    // `FLAG_ACTIVITY_NEW_TASK`.
                    context.startActivity(i)
                }
            }
        }
    }

}
