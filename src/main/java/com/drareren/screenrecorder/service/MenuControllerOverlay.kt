/*
 * Shows a draggable floating menu with record, screenshot, settings and close buttons, added to
 * the window manager when the object is constructed. Record and screenshot first send a local
 * FINSH_ACTIVITY broadcast and hide the menu. They then start ScreenRecordSupportActivity with an
 * action extra naming the task. Settings opens MainActivity with an extra asking for settings, and
 * close stops MenuControllerService. Hiding uses GONE rather than removeView, so the layout and
 * its listeners stay attached to the window manager.
 */
package com.drareren.screenrecorder.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.util.SettingsStore

@SuppressLint("ClickableViewAccessibility")
class MenuControllerOverlay(
        override val context: Context,
        override val windowManager: WindowManager,
        override val appSettings: SettingsStore) : OverlayWindowBase() {

    /**
     * Readable from outside, but only this class assigns it; null after removeOverlay.
     */
    var menuLayout: LinearLayout? = null
        private set

    private val recordVideoButton: ImageView
    private val screenshotButton: ImageView
    private val settingsButton: ImageView
    private val closeButton: ImageView

    init {
        menuLayout = LayoutInflater.from(context).inflate(R.layout.menu_controller_layout, null) as LinearLayout
        recordVideoButton = menuLayout!!.findViewById(R.id.btnRecordVideo)!!
        screenshotButton = menuLayout!!.findViewById(R.id.btnTakeScreenShot)!!
        settingsButton = menuLayout!!.findViewById(R.id.btnOpenSettings)!!
        closeButton = menuLayout!!.findViewById(R.id.btnClose)!!

        val onClickListener = View.OnClickListener { v ->
            when (v.id) {
                recordVideoButton.id -> {
                    // LocalBroadcastManager delivers this only to receivers registered in this
                    // app's process for the same action string.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.drareren.screenrecorder.FINSH_ACTIVITY"))
                    // GONE keeps the menu out of the way while the support activity runs, without
                    // detaching it from the window.
                    menuLayout!!.visibility = View.GONE
                    val intent = Intent(context, ScreenRecordSupportActivity::class.java)
                    // TAKE_VIDEO asks ScreenRecordSupportActivity for a video recording; the
                    // screenshot branch sends TAKE_SCREENSHOT.
                    intent.putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, ScreenRecordSupportActivity.TAKE_VIDEO)
                    // NEW_TASK is needed to start an activity from a context that is not an
                    // activity. CLEAR_TOP reuses an existing instance in the task and finishes any
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                screenshotButton.id -> {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.drareren.screenrecorder.FINSH_ACTIVITY"))
                    menuLayout!!.visibility = View.GONE

                    val intent = Intent(context, ScreenRecordSupportActivity::class.java)
                    intent.putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, ScreenRecordSupportActivity.TAKE_SCREENSHOT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                settingsButton.id -> {
                    val intent = Intent(context, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    // MainActivity looks for this boolean extra by the literal key
                    // EXTRA_KEY_OPEN_SETTINGS.
                    intent.putExtra("EXTRA_KEY_OPEN_SETTINGS", true)
                    context.startActivity(intent)
                }
                closeButton.id -> {
                    // Close does not call removeOverlay here; it only asks the system to stop
                    // MenuControllerService.
                    context.stopService(Intent(context, MenuControllerService::class.java))
                }
            }
        }
        recordVideoButton.setOnClickListener(onClickListener)
        screenshotButton.setOnClickListener(onClickListener)
        settingsButton.setOnClickListener(onClickListener)
        closeButton.setOnClickListener(onClickListener)

        // Mode 99: the menu's position is neither locked nor saved
        menuLayout!!.setOnTouchListener(DragTouchListener(windowManager, layoutParams, menuLayout!!, 99, appSettings))
        // Only vertical centring is set, so y is an offset from the screen's vertical centre. Drag
        // deltas still apply unchanged because the listener works from the starting params values.
        layoutParams.gravity = Gravity.CENTER_VERTICAL

        windowManager.addView(menuLayout, layoutParams)
    }

    fun removeOverlay() {
        if (menuLayout != null) {
            windowManager.removeView(menuLayout)
            menuLayout = null
        }
    }
}
