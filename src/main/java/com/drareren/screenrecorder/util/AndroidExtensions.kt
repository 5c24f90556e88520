/*
 * Kotlin extensions that shorten common Android calls: fetching system services already cast to
 * their manager types, inflating a layout into a parent, and reading a dimension in pixels.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.media.projection.MediaProjectionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * The cast throws if the service lookup returns null.
 */
inline val Context.mediaProjectionManager
    get() = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

inline val Context.windowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

/**
 * The parent supplies layout params, but by default the view is not attached, so the caller adds
 * it.
 */
inline fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

inline fun Context.getDimensionPixelSize(resId: Int) = resources.getDimensionPixelSize(resId)
