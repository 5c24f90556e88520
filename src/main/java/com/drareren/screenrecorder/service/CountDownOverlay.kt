/*
 * Shows a centered countdown overlay: construction inflates the layout, seeds the circle with the
 * stored countdown time and adds it to the window at once. Callers then push remaining seconds
 * through setCountDownTime and remove it with dismiss.
 */
package com.drareren.screenrecorder.service

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.RelativeLayout
import com.github.pavlospt.CircleView
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.SettingsStore

class CountDownOverlay(
    override val context: Context,
    override val windowManager: WindowManager,
    override val appSettings: SettingsStore
) : OverlayWindowBase() {
    private var downTimeLayout: RelativeLayout? = null
    private val countDownCircle: CircleView

    init {

        // Set before addView below, since the params are passed when the view is added.
        layoutParams.gravity = Gravity.CENTER

        downTimeLayout = LayoutInflater.from(context).inflate(R.layout.down_time_dialog_layout, null) as RelativeLayout
        countDownCircle = downTimeLayout!!.findViewById(R.id.txtCountDownTime)!!
        countDownCircle.setTitleText(appSettings.countDownTime.toString())

        windowManager.addView(downTimeLayout, layoutParams)
    }

    fun setCountDownTime(sec: Long) {
        countDownCircle.setTitleText(sec.toString())
    }

    fun dismiss() {
        // Clearing the reference makes later calls do nothing instead of removing the view twice.
        downTimeLayout?.let {
            windowManager.removeView(it)
            downTimeLayout = null
        }
    }
}
