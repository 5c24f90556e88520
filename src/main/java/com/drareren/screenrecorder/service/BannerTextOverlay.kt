/*
 * Shows a draggable floating banner of styled text as an overlay window. Construction inflates the
 * layout, styles its text, places it at the last saved position, attaches a DragTouchListener and
 * adds it to the window manager. dismiss removes it.
 */
package com.drareren.screenrecorder.service

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore

@SuppressLint("ClickableViewAccessibility")
class BannerTextOverlay(override val context: Context, override val windowManager: WindowManager, override val appSettings: SettingsStore) : OverlayWindowBase() {

    private var bannerView: LinearLayout? = null

    init {
        // Set before addView so the window first appears at the stored coordinates, measured from
        // the top-left corner given the base gravity.
        layoutParams.x = appSettings.lastXPositionOfBanner
        layoutParams.y = appSettings.lastYPositionOfBanner

        bannerView = LayoutInflater.from(context).inflate(R.layout.banner_text_layout, null) as LinearLayout
        bannerView?.apply {
            val tvBannerText = findViewById<TextView>(R.id.bannerTextPreview)!!
            ScreenUtils.applyBannerStyle(appSettings, tvBannerText)

            setOnTouchListener(DragTouchListener(windowManager, this@BannerTextOverlay.layoutParams, bannerView!!, 0, appSettings))
            windowManager.addView(this, this@BannerTextOverlay.layoutParams)
        }
    }

    /**
     * bannerView is nulled after removal, so later calls do nothing.
     */
    fun dismiss() {
        bannerView?.let {
            windowManager.removeView(it)
            bannerView = null
        }
    }
}
