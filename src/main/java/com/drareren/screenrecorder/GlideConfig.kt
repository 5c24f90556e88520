package com.drareren.screenrecorder

import android.app.ActivityManager
import android.content.Context
import android.support.v4.app.ActivityManagerCompat
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

class GlideConfig : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Used only for the low-RAM check below.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Set a 20mb memory cache for decoded bitmaps.
        builder.setMemoryCache(LruResourceCache(20 * 1024 * 1024L))

        // On low-RAM devices, set Glide to use RGB_565,
        // which is half the size of the normal 32bit ARGB_8888 option.
        builder.setDefaultRequestOptions(RequestOptions().format(
                if (ActivityManagerCompat.isLowRamDevice(activityManager)) DecodeFormat.PREFER_RGB_565
                else DecodeFormat.PREFER_ARGB_8888))
    }

    /**
     * Returning false skips scanning the manifest for Glide modules, so only the options in this
     * module apply.
     */
    override fun isManifestParsingEnabled() = false
}
