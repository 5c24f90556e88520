/*
 * Converts drawables to bitmaps and bitmaps to PNG bytes and back, and keeps named PNG icons in
 * the app's external cache directory. saveIcon writes the file that iconExists, loadIcon and
 * deleteIcon later find by the same name. Most I/O errors are logged or printed rather than
 * thrown.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object IconStore {

    fun drawableToBitmap(drawable: Drawable): Bitmap {

        // Drawables without an intrinsic size, such as plain colors, get a 1x1 bitmap; a 48x48
        // drawable gets a 48x48 ARGB_8888 bitmap.
        val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap
        } else {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        }

        // A BitmapDrawable that has a bitmap hands back its own bitmap instead of drawing into the
        // new one.
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        // Other drawables are stretched to fill the whole bitmap through their bounds.
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun bitmapToPng(bitmap: Bitmap): ByteArray? {
        // The starting buffer capacity is the raw ARGB size: 100x100 gives 40000 bytes. The stream
        // grows if the output needs more.
        val size = bitmap.width * bitmap.height * 4
        val outputStream = ByteArrayOutputStream(size)
        var bytes: ByteArray? = null

        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            bytes = outputStream.toByteArray()

        } catch (e: IOException) {
            Timber.e("Could not write icon -> %s", e.toString())
        }

        return bytes
    }

    fun bytesToBitmap(bytes: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun iconExists(context: Context, iconName: String): Boolean {
        return File(context.externalCacheDir, iconName).exists()
    }

    fun saveIcon(bitmap: Bitmap, iconName: String, context: Context) {
        val file = File(context.externalCacheDir, iconName)

        var outputStream: FileOutputStream? = null

        try {
            outputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // The close runs in finally, so the stream is closed even when writing fails. A failed
            // close is only logged.
            try {
                outputStream?.close()
            } catch (e: IOException) {
                Timber.e("Error close outputstream -> %s", e.toString())
            }
        }
    }

    fun deleteIcon(context: Context, iconName: String) {
        val file = File(context.externalCacheDir, iconName)

        // delete returns false when the file is missing, so that case is also logged as a failure.
        if (file.delete()) {
            Timber.d("DeleteIcon success!")
        } else {
            Timber.e("DeleteIcon not success!")
        }

    }

    fun loadIcon(context: Context, iconName: String): Bitmap {
        val file = File(context.externalCacheDir, iconName)
        return BitmapFactory.decodeFile(file.absolutePath)
    }
}
