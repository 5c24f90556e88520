/*
 * Shows a draggable overlay with the recording time, driven by a main-thread Runnable that redraws
 * the text and reposts itself every second. Elapsed time is the stored count plus the time since
 * the last start, read from elapsedRealtime, which keeps counting through deep sleep and ignores
 * wall-clock changes. startTimer begins counting, and setPaused folds the running stretch into the
 * stored count. removeOverlay stops the ticks and detaches the view.
 */
package com.drareren.screenrecorder.service

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.SettingsStore

/**
 * Overlay showing the time recorded so far as "mm:ss", updated every second. The time spent
 * paused is not counted. It is added to the window manager as soon as it is constructed.
 */
@SuppressLint("ClickableViewAccessibility", "InflateParams")
class CountdownView(
        override val context: Context,
        override val windowManager: WindowManager,
        override val appSettings: SettingsStore) : OverlayWindowBase() {

    private var countDurationLayout: LinearLayout? = null
    private val durationText: TextView

    /**
     * Bound to the main looper, so the ticks update the TextView on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Time counted before the last pause, and the clock reading when counting last (re)started.
     */
    private var countedMillis = 0L
    private var runningSince = 0L
    private var paused = false

    private val tick = object : Runnable {
        override fun run() {
            showElapsed()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        countDurationLayout = LayoutInflater.from(context).inflate(R.layout.count_duration_layout, null) as LinearLayout
        durationText = countDurationLayout!!.findViewById<TextView>(R.id.txtCountDuration)!!
        durationText.text = FormatUtils.formatMinutesSeconds(0)

        // Mode 99: draggable, its position neither locked nor saved.
        countDurationLayout!!.setOnTouchListener(DragTouchListener(windowManager, layoutParams, countDurationLayout!!, 99, appSettings))

        windowManager.addView(countDurationLayout, layoutParams)
    }

    fun startTimer() {
        runningSince = SystemClock.elapsedRealtime()
        handler.post(tick)
    }

    /**
     * Pausing adds the time run so far and stops the updates; resuming counts on from there.
     */
    fun setPaused(isPaused: Boolean) {
        // Passing the current state again returns early, so pausing twice does not add the same
        // stretch twice.
        if (isPaused == paused) return
        paused = isPaused

        if (isPaused) {
            countedMillis += SystemClock.elapsedRealtime() - runningSince
            handler.removeCallbacks(tick)
            showElapsed()
        } else {
            runningSince = SystemClock.elapsedRealtime()
            handler.post(tick)
        }
    }

    private fun showElapsed() {
        // Example: 65,000 ms counted before a pause plus 5,000 ms since resuming gives 70,000 ms
        // to format.
        val elapsed = if (paused) countedMillis else countedMillis + SystemClock.elapsedRealtime() - runningSince
        durationText.text = FormatUtils.formatMinutesSeconds(elapsed)
    }

    /**
     * Does nothing once the layout has been removed.
     */
    fun removeOverlay() {
        // The tick is removed first so it cannot write to a view that is no longer attached.
        handler.removeCallbacks(tick)
        if (countDurationLayout != null) {
            windowManager.removeView(countDurationLayout)
            countDurationLayout = null
        }
    }
}
