/*
 * Stateless helpers that turn raw numbers into display text and perform small UI or system
 * actions: dp-to-pixel conversion, byte counts as megabytes, millisecond durations as clock
 * strings, a broadcast that closes system dialogs, and an animated view fade.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.view.View
import java.util.Locale
import java.util.concurrent.TimeUnit

object FormatUtils {

    fun dpToPx(dp: Float, context: Context): Float {
        // Scales by screen density relative to the 160 dpi baseline; at 480 dpi, 10 dp gives 10 *
        // 480 / 160 = 30 px.
        return dp * context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    fun formatMegabytes(size: Long): String {
        return String.format(Locale.US, "%.2f",
                (size / 1024f / 1024f)) + "MB"
    }

    /**
     * Hours never wrap at 24; 3,725,000 ms gives 3725 s, so hour 1, minute 2, second 5, which
     * prints "01:02:05".
     */
    fun formatDuration(millis: Long): String {
        val secMillis = millis / 1000
        val hour = secMillis / 60 / 60
        val minute = (secMillis - (hour * 3600)) / 60
        val second = secMillis - (minute * 60) - (hour * 3600)

        return String.format(Locale.getDefault(), "%02d:%02d:%02d"
                , hour, minute, second)
    }

    fun formatMinutesSeconds(mills: Long): String{
        return String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mills),
                TimeUnit.MILLISECONDS.toSeconds(mills) - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(mills)))
    }

    fun sendCloseSystemDialogs(context: Context) {
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    fun setViewAlpha(view: View, offsetAlpha: Int) {
        // offsetAlpha is read as a percentage, so 50 fades to alpha 0.5.
        view.animate().alpha(offsetAlpha * 0.01f).start()
    }
}
