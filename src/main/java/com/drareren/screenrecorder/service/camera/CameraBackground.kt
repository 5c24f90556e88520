/*
 * Runs work on one background HandlerThread. Start creates the thread and a Handler on its looper,
 * which callers can read but not set; stop quits the thread, joins it, then clears both fields.
 */
package com.drareren.screenrecorder.service.camera

import android.annotation.TargetApi
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CameraBackground {
    private var backgroundThread: HandlerThread? = null
    var handler: Handler? = null
        private set

    fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        handler = Handler(backgroundThread!!.looper)
    }

    fun stopBackgroundThread() {
        try {
            backgroundThread?.run {
                quitSafely()

                join()
            }

            backgroundThread = null
            handler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}
