/*
 * Supplies shared window layout parameters for floating overlay views: a wrap-content,
 * translucent, non-focusable window of the overlay type suited to the OS version, anchored
 * top-left. Subclasses provide context, window manager and settings by overriding the open
 * properties.
 */
package com.drareren.screenrecorder.service

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import com.drareren.screenrecorder.util.SettingsStore

abstract class OverlayWindowBase {

    open val context: Context? = null
    open val appSettings: SettingsStore? = null
    open val windowManager: WindowManager? = null

    /**
     * TYPE_APPLICATION_OVERLAY is required for app overlays from O onward. FLAG_NOT_FOCUSABLE
     * leaves key input with the app underneath.
     */
    protected var layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
    ).apply {
        // With TOP|START, x and y are offsets from the screen's top-left corner.
        gravity = Gravity.TOP or Gravity.START
    }

}
