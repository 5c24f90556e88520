/*
 * Holds one process-wide MediaProjection, built from the result code and data Intent of a
 * screen-capture request. Reading mediaProjection before initMediaProjection throws
 * UninitializedPropertyAccessException, and each later call replaces the stored projection.
 */
package com.drareren.screenrecorder.service

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import com.drareren.screenrecorder.util.mediaProjectionManager

object ProjectionHolder {

    lateinit var mediaProjection: MediaProjection

    fun initMediaProjection(context: Context, resultCode: Int, data: Intent) {
        mediaProjection = context.mediaProjectionManager.getMediaProjection(resultCode, data)
    }
}
