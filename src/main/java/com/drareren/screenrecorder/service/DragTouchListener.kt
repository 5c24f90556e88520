/*
 * Drags a floating overlay window by following raw screen touch coordinates. Each move rewrites
 * the x and y of the shared WindowManager.LayoutParams and pushes them to the window manager. When
 * the gesture ends, the final position is written to the settings store under the keys chosen by
 * mode, and the owning overlay reads those keys when it is built.
 */
package com.drareren.screenrecorder.service

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.drareren.screenrecorder.util.SettingsStore

// mode selects which lock setting and saved position apply: 0 banner, 1 camera, 2 logo
class DragTouchListener(private val windowManager: WindowManager,
                        private val params: WindowManager.LayoutParams,
                        private val view: LinearLayout,
                        private val mode: Int,
                        private val appSettings: SettingsStore) : View.OnTouchListener {
    /**
     * These hold the offset from the finger to the window origin at touch-down, not the touch
     * point itself.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning false leaves a locked overlay's touches unconsumed, so nothing moves and
        // nothing is saved.
        if (isTouchDisabled()) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Example: a window at x=100 touched at rawX=130 gives downX=-30; moving the
                // finger to rawX=180 then sets params.x to 150.
                downX = params.x - event.rawX
                downY = params.y - event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                params.x = (event.rawX + downX).toInt()
                params.y = (event.rawY + downY).toInt()

                windowManager.updateViewLayout(view, params)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Other modes, such as 99, match no branch, so the position is not stored.
                when (mode) {
                    0 -> {
                        appSettings.lastXPositionOfBanner = params.x
                        appSettings.lastYPositionOfBanner = params.y
                    }
                    1 -> {
                        appSettings.lastXPositionOfCamera = params.x
                        appSettings.lastYPositionOfCamera = params.y
                    }
                    2 -> {
                        appSettings.lastXPositionOfLogo = params.x
                        appSettings.lastYPositionOfLogo = params.y
                    }
                }
            }
        }

        return true
    }

    private fun isTouchDisabled(): Boolean {
        // Unknown modes are never locked.
        return when (mode) {
            0 -> appSettings.lockPositionBannerText
            1 -> appSettings.lockPositionCamera
            2 -> appSettings.lockPositionLogo
            else -> false
        }
    }
}
