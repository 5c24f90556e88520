/*
 * Places the user's logo as a draggable circular image over other apps, starting at the last saved
 * logo position. The DragTouchListener is handed this overlay's own layoutParams, so dragging
 * moves this window. Because it runs in mode 2, it also honours the logo lock setting and saves
 * the logo position. removeOverlay detaches the window once, and later calls do nothing.
 */
package com.drareren.screenrecorder.service

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import de.hdodenhof.circleimageview.CircleImageView

@SuppressLint("ClickableViewAccessibility")
class LogoOverlay(
        override val context: Context,
        override val windowManager: WindowManager,
        override val appSettings: SettingsStore) : OverlayWindowBase() {

    private var logoLayout: LinearLayout? = null

    init {
        layoutParams.x = appSettings.lastXPositionOfLogo
        layoutParams.y = appSettings.lastYPositionOfLogo

        logoLayout = LayoutInflater.from(context).inflate(R.layout.logo_image_layout, null) as LinearLayout

        val logoView: CircleImageView = logoLayout!!.findViewById(R.id.logoImage)!!

        ScreenUtils.loadLogo(context, logoView, appSettings)

        logoLayout?.setOnTouchListener(DragTouchListener(windowManager, layoutParams, logoLayout!!, 2, appSettings))
        // Opacity from settings is applied to the image view only, not to the surrounding layout.
        FormatUtils.setViewAlpha(logoView, appSettings.logoOpacity)

        windowManager.addView(logoLayout, layoutParams)
    }

    fun removeOverlay() {
        if (logoLayout != null) {
            windowManager.removeView(logoLayout)
            logoLayout = null
        }
    }
}
