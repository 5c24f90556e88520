/*
 * On every broadcast it receives, reads the stop-when-screen-off setting and, if it is on, sends
 * the stop-recording broadcast limited to this app's package.
 */
package com.drareren.screenrecorder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drareren.screenrecorder.util.SettingsStore

/**
 * Registered by ScreenRecorderService for ACTION_SCREEN_OFF. Stops the recording the way the
 * notification's Stop button does, when the setting asks for it.
 */
class ScreenOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (SettingsStore.getInstance(context).stopWhenScreenOff) {
            // setPackage keeps other apps from receiving the stop broadcast.
            context.sendBroadcast(Intent("ACTION_STOP_RECORDING").setPackage(context.packageName))
        }
    }
}
