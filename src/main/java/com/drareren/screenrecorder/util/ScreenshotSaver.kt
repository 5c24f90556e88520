/*
 * Writes bitmaps to storage on a background dispatcher and, for screenshots, registers the saved
 * file with the media store. It then stores the resulting content uri in the local database and
 * shows a notification. Each saveScreenshot compresses with the format and quality that
 * getFormatAndQuality picks from the settings. It then checks that the file exists and calls
 * insertIntoMediaStore. Whether the direct insert works or the media scan path is taken,
 * saveRecord runs, and the screenshot service is stopped along the way. Each screenshot coroutine
 * recycles the bitmap when it finishes, so callers must not touch the bitmap after handing it
 * over.
 */
package com.drareren.screenrecorder.util

import timber.log.Timber
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.drareren.screenrecorder.MyApplication
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import com.drareren.screenrecorder.service.NotificationHelper
import com.drareren.screenrecorder.service.TakeScreenShotService
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object ScreenshotSaver {

    /**
     * Always writes the same "logo.jpg" in the external cache directory at JPEG quality 100, so
     * each call replaces the earlier logo. The bitmap is not recycled here.
     */
    fun saveLogoImage(bitmap: Bitmap, context: Context) {
        launch(AppDispatchers.defaultDispatcher) {

            val logoFile = File(context.externalCacheDir, "logo.jpg")

            var fos: FileOutputStream? = null

            try {
                fos = FileOutputStream(logoFile)
                // Only FileNotFoundException is caught.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            } catch (e: FileNotFoundException) {
                Timber.d("File not found -> %s", e.message)
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    Timber.e("Error close fos -> %s", e.message)
                }
            }
        }
    }

    /**
     * Returns at once while the coroutine does the work. The outer catch only sees exceptions
     * thrown while launching the coroutine.
     */
    fun saveScreenshot(context: Context, bitmap: Bitmap, pictureFile: File, appSettings: SettingsStore) {
        try {
            launch(AppDispatchers.defaultDispatcher + AppDispatchers.exceptionHandler) {

                var fos: FileOutputStream? = null

                try {
                    val (quality, format) = getFormatAndQuality(appSettings)

                    fos = FileOutputStream(pictureFile)
                    bitmap.compress(format, quality, fos)
                } catch (e: FileNotFoundException) {
                    Timber.e("File not found-> %s", e.message)
                } finally {
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                        Timber.e("Error close fos -> %s", e.message)
                    }
                }

                // The existence of the file is the test for a successful write. The service is
                // stopped on both branches, but only an existing file is registered.
                if (pictureFile.exists()) {
                    insertIntoMediaStore(pictureFile.absolutePath, null)
                    MyApplication.getInstance().stopService(Intent(context, TakeScreenShotService::class.java))
                } else {
                    context.stopService(Intent(context, TakeScreenShotService::class.java))
                }

                // Recycling happens after compress and the media-store work, because compress
                // still reads the pixels.
                recycle(bitmap)
            }
        } catch (e: Exception) {
            recycle(bitmap)
            Timber.e("Error save screenshot -> " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Writes through an already opened descriptor, so filePath is needed on its own to check
     * existence and register the file. pictureFileName only travels on to the stored row and the
     * notification.
     */
    fun saveScreenshot(context: Context, bitmap: Bitmap, pictureFile: FileDescriptor, filePath: String, pictureFileName: String?,
                       appSettings: SettingsStore) {
        try {
            launch(AppDispatchers.defaultDispatcher + AppDispatchers.exceptionHandler) {

                var fos: FileOutputStream? = null

                try {
                    val (quality, format) = getFormatAndQuality(appSettings)

                    fos = FileOutputStream(pictureFile)
                    bitmap.compress(format, quality, fos)
                } finally {
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                        Timber.e("Error close fos -> %s", e.message)
                    }
                }

                if (File(filePath).exists()) {
                    insertIntoMediaStore(filePath, pictureFileName)
                    context.stopService(Intent(context, TakeScreenShotService::class.java))
                } else {
                    context.stopService(Intent(context, TakeScreenShotService::class.java))
                }

                recycle(bitmap)
            }
        } catch (e: Exception) {
            recycle(bitmap)
            Timber.e("Error save screenshot -> " + e.message)
        }
    }

    /**
     * Accepts null so the error paths can call it without a check.
     */
    private fun recycle(bitmap: Bitmap?) {
        bitmap?.recycle()
    }

    /**
     * Runs on the coroutine thread of the caller and uses the application context, so the work
     * does not depend on the caller's context.
     */
    private fun insertIntoMediaStore(imagePath: String, pictureFileName: String?) {

        val myApplication = MyApplication.getInstance()
        val contentValues = ContentValues(2)
        // The MIME type comes from the extension alone: "a.png" gives image/png, and any other
        // name, ".webp" included, gives image/jpeg.
        val mimeType = if (imagePath.endsWith(".png")) "image/png" else "image/jpeg"
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        contentValues.put(MediaStore.MediaColumns.DATA, imagePath)
        val uri = myApplication.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri != null) {
            // When the insert succeeds, a scan request is broadcast for the file uri. The row then
            // records the content uri returned by insert, not the file uri.
            val imageFileUri = Uri.parse("file://$imagePath")
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri)
            myApplication.sendBroadcast(intent)
            saveRecord(pictureFileName, myApplication, uri)
        } else {
            // The direct insert failed, so let a media scan provide the content uri
            MediaScanner(myApplication, imagePath, mimeType,
                    object : MediaScanner.ScanCompletedListener {
                        override fun onFileScanned(path: String, uri: Uri) {
                            saveRecord(pictureFileName, myApplication, uri)
                        }
                    })
        }
    }

    private fun saveRecord(pictureFileName: String?, context: Context, uri: Uri) {
        // The service may already have been stopped by the caller; stopping it again is harmless.
        context.stopService(Intent(context, TakeScreenShotService::class.java))

        val row = ScreenShotLink()
        row.screenShotLink = uri.toString()
        row.screenShotLinkSdCard = pictureFileName

        // A returned row id of -1 is treated as a failed insert.
        val insertSuccess = DaoProvider.getDao(context).insertScreenShot(row) != -1L

        if (insertSuccess) {
            Timber.d("Save screenshot success.")
        } else {
            Timber.e("Error save a screenshot.")
        }

        // The notification is shown whether the database insert succeeded or not.
        NotificationHelper.showScreenshotNotification(context, uri.toString(), pictureFileName)
    }

    // Maps the screenshot setting to a JPEG quality, or to lossless PNG
    private fun getFormatAndQuality(settings: SettingsStore): FormatAndQuality {


        // The defaults, JPEG at quality 90, stay in place for any setting outside 0 to 4.
        val formatAndQuality = FormatAndQuality()

        // Example: setting 3 gives JPEG at 80. Setting 4 gives PNG; PNG is lossless, so compress
        // ignores the quality of 100.
        when (settings.screenshotFormatAndQuality) {
            0 -> {
                formatAndQuality.quality = 100
            }
            1 -> {
                formatAndQuality.quality = 95
            }
            2 -> {
                formatAndQuality.quality = 90
            }
            3 -> {
                formatAndQuality.quality = 80
            }
            4 -> {
                formatAndQuality.quality = 100
                formatAndQuality.format = Bitmap.CompressFormat.PNG
            }
        }

        return formatAndQuality
    }

    /**
     * Destructuring follows the constructor order, so the callers' val (quality, format) receives
     * the Int first and the format second.
     */
    private data class FormatAndQuality(var quality: Int = 90, var format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG)

}
