/*
 * Works out a size in pixels for on-screen content: the shorter side of the default display minus
 * the action bar height, capped at 400dp on extra-large screens and 320dp on the rest. getMaxSize
 * is the only public entry point; the private helpers read the window manager, the theme and the
 * resources of the given context.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import kotlin.math.min

object ScreenSizeHelper {

    /**
     * Example: a 1080x1920 display at density 3 with a 56dp action bar gives 1080 - 168 = 912. The
     * 320dp cap is 960px, so the result is 912.
     */
    fun getMaxSize(context: Context): Int {
        val point = getScreenSize(context)

        if (point != null) {

            val screenSize = min(point.x, point.y) - getActionBarHeight(context)

            val maxSizeW = if (isXLargeScreen(context)) 400 else 320

            return min(screenSize, dpToPx(context, maxSizeW))
        }

        return 0
    }

    private fun getScreenSize(context: Context): Point? {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        val display = windowManager.defaultDisplay
        display.getSize(point)
        return point
    }

    private fun getActionBarHeight(context: Context?): Int {

        if (context == null) {
            return 0
        }

        val tv = TypedValue()
        // Uses the themed actionBarSize when the theme resolves it. Otherwise it falls back to
        // 48dp converted to pixels.
        return if (context.theme != null && context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        } else {
            dpToPx(context, 48)
        }
    }

    private fun isXLargeScreen(context: Context): Boolean {
        return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    /**
     * Truncates toward zero, so 1.5 density times 33dp (49.5) gives 49.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        val r = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics).toInt()
    }
}
