/*
 * Takes a screenshot through the MediaProjection held by ProjectionHolder and saves it to a file
 * directory or to a document tree URI. onStartCommand waits 300 ms on the main dispatcher, then
 * initProjection reads the display. setUpCapture backs a mirroring virtual display, sized to the
 * real screen, with a one-image ImageReader. ImageAvailableHandler takes the frame, crops the row
 * padding, frees the reader and passes the bitmap to ScreenshotSaver. An orientation listener
 * rebuilds the capture when the display rotates, and the projection stop callback tears down the
 * display and listeners.
 */
package com.drareren.screenrecorder.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.IBinder
import android.support.v4.provider.DocumentFile
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import androidx.core.view.isGone
import com.drareren.screenrecorder.util.ScreenshotSaver
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.AppDispatchers.mainDispatcher
import com.drareren.simple_file_chooser.util.FileUtils
import logging.util.Logger
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class TakeScreenShotService : Service() {

    private var screenDensity: Int = 0
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var imageReader: ImageReader? = null
    private lateinit var appSettings: SettingsStore
    /**
     * The last display rotation seen. It starts at 0 and isn't read from the display at init, so
     * the first orientation callback that reports any other rotation rebuilds the capture.
     */
    private var rotation: Int = 0
    private var defaultDisplay: Display? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var orientationListener: OrientationChangeListener? = null
    /**
     * Built from the settings' fileNameFormat in onStartCommand. Each file name is the current
     * time in this format plus the extension.
     */
    private lateinit var fileFormat: SimpleDateFormat
    private var surface: Surface? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Each start call overwrites instance and reloads the settings. START_NOT_STICKY means the
     * system won't restart the service if it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        instance = this
        appSettings = SettingsStore.getInstance(this)
        fileFormat = SimpleDateFormat(appSettings.fileNameFormat, Locale.getDefault())

        // Projection setup runs after a 300 ms delay on mainDispatcher, not inside onStartCommand.
        launch(mainDispatcher) {
            delay(300, TimeUnit.MILLISECONDS)
            initProjection()
        }

        return Service.START_NOT_STICKY
    }

    private fun initProjection() {
        // This must be non-null by now, because setUpCapture and the callback registration below
        // dereference it with !!.
        mediaProjection = ProjectionHolder.mediaProjection

        val metrics = resources.displayMetrics
        screenDensity = metrics.densityDpi
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // setUpCapture dereferences defaultDisplay with !!, so it must be set before that call.
        defaultDisplay = windowManager.defaultDisplay

        // create virtual display depending on device width / height
        setUpCapture()

        // The listener is stored even when orientation can't be detected, so onStop always has an
        // object to disable.
        with(OrientationChangeListener(this)) {
            if (canDetectOrientation()) {
                enable()
            }
            orientationListener = this
        }

        // register media projection stop callback
        mediaProjection!!.registerCallback(ProjectionStopCallback(), null)
    }

    override fun onDestroy() {
        // instance is set only in onStartCommand, so a service destroyed before any start skips
        // teardown.
        if (instance != null) {
            stopScreenshot()
            instance = null
        }
        super.onDestroy()
    }

    /**
     * Calling stop() makes the system invoke ProjectionStopCallback.onStop. Any exception is
     * logged, so onDestroy still reaches super.onDestroy.
     */
    private fun stopScreenshot() {
        try {
            mediaProjection?.apply {
                // stop capture, projection
                stop()
                releaseImageResources()
            }
            mediaProjection = null

            // Makes the menu layout visible again. Each ?. step turns this into a no-op when the
            // service, controller or layout is absent.
            MenuControllerService.instance
                    ?.overlayController
                    ?.menuLayout
                    ?.isGone = false
        } catch (e: Exception) {
            Logger.error("Error stop screenshot -> ${e.message}")
        }
    }

    /**
     * Each field is nulled after it is released, so repeated calls from the image handler, the
     * rotation rebuild and stopScreenshot do nothing the second time.
     */
    private fun releaseImageResources() {
        imageReader?.close()
        imageReader = null
        surface?.release()
        surface = null
    }

    private fun setUpCapture() {
        val outSize = Point()
        // getRealSize includes the system bars and follows the current orientation. A 1080x2340
        // portrait screen reads 2340x1080 after rotating, which is why rotation changes rebuild
        // the capture.
        defaultDisplay!!.getRealSize(outSize)
        screenWidth = outSize.x
        screenHeight = outSize.y

        // maxImages is 1 because the handler copies the first frame and then closes the reader.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1)

        surface = imageReader!!.surface

        // AUTO_MIRROR makes this display mirror the default display onto the reader's surface.
        virtualDisplay = mediaProjection!!.createVirtualDisplay(
                "TakeScreenshot",
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                surface,
                null,
                null
        )

        // With a null handler, callbacks arrive on the looper of the thread that calls this.
        imageReader!!.setOnImageAvailableListener(ImageAvailableHandler(), null)
    }

    // -----Image Reader----- //

    private inner class ImageAvailableHandler : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(reader: ImageReader) {
            // With no image, the service stops without saving.
            val image = reader.acquireNextImage() ?: run {
                stopSelf()
                return
            }

            // get image from buffer
            val buffer = image.planes[0].buffer
            val pixelStride = image.planes[0].pixelStride
            val rowStride = image.planes[0].rowStride
            // Rows may be longer than width × pixelStride. For example, width 1080 and pixelStride
            // 4 give 4320 bytes; with a rowStride of 4352 the padding is 32 bytes. The bitmap is
            // then 1080 + 32/4 = 1088 pixels wide to match the buffer, and the extra 8 columns are
            // cropped off below.
            val rowPadding = rowStride - pixelStride * screenWidth

            val wholeBitmap = Bitmap.createBitmap(
                    screenWidth + rowPadding / pixelStride,
                    screenHeight,
                    Bitmap.Config.ARGB_8888
            )
            wholeBitmap.copyPixelsFromBuffer(buffer)

            val realBitmapData = Bitmap.createBitmap(
                    wholeBitmap,
                    0,
                    0,
                    screenWidth,
                    screenHeight
            )

            // The reader and surface are released immediately, so this setup yields only this one
            // frame.
            image.close()
            releaseImageResources()

            // Only a screenshotFormatAndQuality of 4 gives .png; every other value gives .jpg. The
            // MIME type below follows the extension.
            val imageExtension =
                    if (appSettings.screenshotFormatAndQuality == 4) ".png" else ".jpg"

            // A locationStorageType of 0 writes a plain File under videoDirectory. Any other value
            // writes through the tree URI stored in externalStorageUri.
            if (appSettings.locationStorageType == 0) {
                val newFile =
                        File(
                                appSettings.videoDirectory,
                                "${fileFormat.format(Date())}$imageExtension"
                        )
                newFile.parentFile.mkdirs()

                ScreenshotSaver.saveScreenshot(
                        applicationContext, realBitmapData, newFile, appSettings
                )
            } else {
                val pickedDir = Uri.parse(appSettings.externalStorageUri)

                val pickFile = DocumentFile.fromTreeUri(this@TakeScreenShotService, pickedDir)!!

                // Every failure branch below recycles the bitmap and stops the service. On success
                // the bitmap goes to ScreenshotSaver.
                if (pickFile.exists() && pickFile.canWrite()) {
                    // Inside this block, this is the file name: the formatted time plus the
                    // extension.
                    with(fileFormat.format(Date()) + imageExtension) {

                        val mimeType = if (imageExtension == ".png") "image/png" else "image/jpeg"

                        val createFile = pickFile.createFile(
                                mimeType,
                                this
                        )!!

                        val pictureUri = createFile.uri?.toString()

                        try {
                            // Opens the newly created document for writing. A provider that can't
                            // open it throws FileNotFoundException, which is caught below.
                            val parcelFileDescriptor =
                                    contentResolver.openFileDescriptor(createFile.uri, "w")

                            if (parcelFileDescriptor != null) {

                                val filePath =
                                        FileUtils.getPath(applicationContext, createFile.uri)!!

                                ScreenshotSaver.saveScreenshot(
                                        applicationContext,
                                        realBitmapData,
                                        parcelFileDescriptor.fileDescriptor,
                                        filePath,
                                        pictureUri,
                                        appSettings
                                )
                            } else {
                                Logger.error("Error create new file to save photo on removable storage parcelFileDescriptor is NULL")
                                realBitmapData.recycle()
                                stopSelf()
                            }
                        } catch (e: FileNotFoundException) {
                            realBitmapData.recycle()
                            Logger.error("Error create new file to save photo on removable storage -> %s", e.message)
                            stopSelf()
                        }
                    }
                } else {
                    Logger.error("Error save photo: removable storage folder is missing or not writable")
                    realBitmapData.recycle()
                    stopSelf()
                }
            }
        }

    }

    // -----Media Projection Callback----- //

    private inner class ProjectionStopCallback : MediaProjection.Callback() {
        /**
         * Releases the virtual display and detaches both listeners, then unregisters itself. The
         * companion projection field is left for stopScreenshot to clear.
         */
        override fun onStop() {
            virtualDisplay?.release()
            imageReader?.setOnImageAvailableListener(null, null)
            orientationListener?.disable()
            mediaProjection?.unregisterCallback(this)
        }
    }

    // -----Orientation change----- //

    private inner class OrientationChangeListener(context: Context) : OrientationEventListener(context) {

        override fun onOrientationChanged(orientation: Int) {
            synchronized(this) {
                // The check uses the display's rotation, not the sensor angle, so a tilt that
                // doesn't rotate the display leaves rotation unchanged and does nothing.
                val currentRotation = defaultDisplay!!.rotation
                if (currentRotation != rotation) {
                    rotation = currentRotation
                    try {
                        // clean up
                        virtualDisplay?.release()
                        imageReader?.setOnImageAvailableListener(null, null)
                        // The old display and reader must be released before setUpCapture builds
                        // new ones at the new width and height.
                        releaseImageResources()

                        // re-create virtual display depending on device width / height
                        setUpCapture()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These live in the companion, so every instance of the service in the process shares
         * them.
         */
        private var mediaProjection: MediaProjection? = null
        private var instance: TakeScreenShotService? = null
    }

}
