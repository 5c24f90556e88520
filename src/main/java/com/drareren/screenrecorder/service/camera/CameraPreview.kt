/*
 * Shows the camera preview in a floating overlay window that the user can drag, using the camera2
 * API. The constructor reads position, size, orientation and opacity settings, adds the inflated
 * layout to the WindowManager and starts the background thread. It then opens the camera once the
 * TextureView's surface exists. openCamera picks a camera and sizes and opens the device,
 * deviceCallback then requests a capture session, and sessionCallback starts the repeating preview
 * request. The cameraLock semaphore is held from each open until a device callback fires, so
 * closeCamera waits for a pending open before it closes the session and the device.
 */
package com.drareren.screenrecorder.service.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaRecorder
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.LinearLayout

import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.customview.AutoFitTextureView
import com.drareren.screenrecorder.service.DragTouchListener
import com.drareren.screenrecorder.service.OverlayWindowBase
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.getDimensionPixelSize

import timber.log.Timber

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Acts as its own SurfaceTextureListener, so surface availability, resize and destruction drive
 * opening, transforming and closing the camera; it positions the inherited layoutParams in init.
 */
@SuppressLint("InflateParams", "ClickableViewAccessibility")
class CameraPreview(override val context: Context,
                    override val windowManager: WindowManager,
                    override val appSettings: SettingsStore) : OverlayWindowBase(), TextureView.SurfaceTextureListener {

    /**
     * Has one permit, so at most one open or close runs at a time; openCamera takes it and a
     * deviceCallback handler or an openCamera catch gives it back.
     */
    private val cameraLock = Semaphore(1)
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewContainer: LinearLayout? = null
    private var backgroundThread: CameraBackground? = null
    private var textureView: AutoFitTextureView? = null
    /**
     * Stays null until openCamera chooses it; createCaptureSession and configureTransform do
     * nothing while it is null.
     */
    private var previewSize: Size? = null
    /**
     * Created in createPreviewSurfaces with the preview surface as its target and built into the
     * repeating request in updateRepeatingRequest.
     */
    private var requestBuilder: CaptureRequest.Builder? = null
    private val deviceCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            // The session is requested before the permit is released, so a closeCamera blocked on
            // the lock runs only after the request is made.
            createCaptureSession()
            cameraLock.release()

            // The transform is recomputed because previewSize is now known, on the view's thread as
            // this callback runs on the background handler.
            textureView?.let { view -> view.post { configureTransform(view.width, view.height) } }
        }

        // The disconnect and error paths both return the permit, close the device and clear the
        // reference, so createCaptureSession and updateRepeatingRequest return early afterwards.
        override fun onDisconnected(camera: CameraDevice) {
            cameraLock.release()
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            cameraLock.release()
            camera.close()
            cameraDevice = null
        }
    }
    private val sessionCallback = object : CameraCaptureSession.StateCallback() {

        // captureSession must be stored before updateRepeatingRequest, which calls
        // setRepeatingRequest on it.
        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
            captureSession = cameraCaptureSession
            updateRepeatingRequest()
        }

        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
            // When the preview session cannot be configured, the whole overlay is removed rather
            // than retried, on the main thread: this runs on the background thread that removal stops.
            previewContainer?.post { removePreviewView() }
        }
    }
    /**
     * Pixel size given to the TextureView; init chooses it from the cameraSize setting and swaps
     * it for landscape.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Recomputed for each camera chosen in openCamera and read when the repeating request is
     * built.
     */
    private var autoFocusSupported: Boolean = false

    // 0 = Back, 1 = Front
    private var cameraFacing: Int = 0

    init {

        // The saved position is restored, and -1 for both coordinates means no position has been
        // saved.
        layoutParams.x = appSettings.lastXPositionOfCamera
        layoutParams.y = appSettings.lastYPositionOfCamera

        // With no saved position the window goes to the bottom-right corner, using the normal
        // camera size whatever cameraSize is; a 1080x1920 display with a 300x400 normal size gives
        // x=780, y=1520.
        if (layoutParams.x == -1 && layoutParams.y == -1) {
            val point = Point()
            windowManager.defaultDisplay.getSize(point)
            layoutParams.x = point.x - context.resources.getDimensionPixelSize(R.dimen.camera_width_normal)
            layoutParams.y = point.y - context.resources.getDimensionPixelSize(R.dimen.camera_height_normal)
        }

        // A cameraId setting of 0 maps to facing 1 (front), and any other value maps to 0 (back).
        cameraFacing = if (appSettings.cameraId == 0) 1 else 0

        // Inflated without a parent, so the window's layout params come only from the addView call
        // below.
        previewContainer = LayoutInflater.from(context).inflate(R.layout.record_face_layout, null) as LinearLayout
        textureView = previewContainer!!.findViewById(R.id.surfaceView)

        // cameraSize 0 is large, 1 and any unknown value are normal, and 2 is small.
        when (appSettings.cameraSize) {
            0 -> {
                previewWidth = context.getDimensionPixelSize(R.dimen.camera_width_large)
                previewHeight = context.getDimensionPixelSize(R.dimen.camera_height_large)
            }

            1 -> {
                previewWidth = context.getDimensionPixelSize(R.dimen.camera_width_normal)
                previewHeight = context.getDimensionPixelSize(R.dimen.camera_height_normal)
            }

            2 -> {
                previewWidth = context.resources.getDimensionPixelSize(R.dimen.camera_width_small)
                previewHeight = context.resources.getDimensionPixelSize(R.dimen.camera_height_small)
            }

            else -> {
                previewWidth = context.getDimensionPixelSize(R.dimen.camera_width_normal)
                previewHeight = context.getDimensionPixelSize(R.dimen.camera_height_normal)
            }
        }

        // UNDEFINED follows the current configuration, LANDSCAPE always swaps, and any other value
        // keeps the portrait width and height; e.g. 300x400 becomes 400x300 in landscape.
        when (appSettings.cameraOrientation) {
            Configuration.ORIENTATION_UNDEFINED -> {
                if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    swapPreviewDimensions()
                }
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                swapPreviewDimensions()
            }
        }

        // When the layout has no surfaceView, nothing is added to the window and no thread or
        // camera is started.
        if (textureView != null) {
            textureView?.layoutParams = LinearLayout.LayoutParams(previewWidth, previewHeight)
            textureView?.surfaceTextureListener = this

            previewContainer!!.setOnTouchListener(DragTouchListener(windowManager, layoutParams, previewContainer!!, 1, appSettings))

            FormatUtils.setViewAlpha(textureView!!, appSettings.cameraOpacity)

            this.windowManager.addView(previewContainer, layoutParams)

            // The thread must run before openCamera, because openCamera and the session use its
            // handler.
            backgroundThread = CameraBackground()
            backgroundThread!!.startBackgroundThread()

            if (textureView != null) {
                // If the surface is already available, the camera opens now; otherwise
                // onSurfaceTextureAvailable opens it later.
                if (textureView!!.isAvailable) {
                    openCamera(textureView!!.width, textureView!!.height)
                } else {
                    textureView!!.surfaceTextureListener = this
                }
            }
        }
    }

    private fun swapPreviewDimensions() {
        // XOR swap without a temporary: with 300 and 400, width becomes 300^400, height becomes
        // 300, then width becomes 400.
        previewWidth = previewWidth xor previewHeight
        previewHeight = previewHeight xor previewWidth
        previewWidth = previewWidth xor previewHeight
    }

    /**
     * Requires cameraDevice and previewSize to be set, which createCaptureSession checks. The one
     * surface is both the session output and the request target. A CameraAccessException yields an
     * empty list.
     */
    private fun createPreviewSurfaces(): List<Surface> {
        val surfaceList = ArrayList<Surface>()

        try {
            val surfaceTexture = textureView!!.surfaceTexture!!
            // The buffer is sized to previewSize so the camera produces frames of the size that
            // the aspect ratio and transform assume.
            surfaceTexture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)

            val templateType: Int

            // A camera2ApiTemplateType of 0 selects the preview template, and any other value
            // selects the record template.
            if (appSettings.camera2ApiTemplateType == 0) {
                templateType = CameraDevice.TEMPLATE_PREVIEW
            } else {
                templateType = CameraDevice.TEMPLATE_RECORD
            }

            requestBuilder = cameraDevice!!.createCaptureRequest(templateType)

            val previewSurface = Surface(surfaceTexture)
            surfaceList.add(previewSurface)
            requestBuilder!!.addTarget(previewSurface)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        return surfaceList
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(viewWidth: Int, viewHeight: Int) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // After an open, one of deviceCallback's handlers returns the permit taken here. The
            // catches below return it when no open is made.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // This RuntimeException is not one of the caught types below, so it reaches the
                // caller and no permit is held.
                throw RuntimeException("Time out waiting to lock camera opening.")
            }

            // Indexing cameraIdList by facing (the last id when there are fewer) is only the
            // starting guess. The loop below replaces it with the first id whose LENS_FACING
            // matches, and the guess stays only when none match.
            var cameraId = manager.cameraIdList.let { it[minOf(cameraFacing, it.lastIndex)] }
            val lensFacing = if (cameraFacing == 0) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT

            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                // A camera that reports no LENS_FACING throws a NullPointerException here, and the
                // catch below returns the permit.
                if (characteristics.get(CameraCharacteristics.LENS_FACING)!! == lensFacing) {
                    cameraId = id
                    break
                }
            }

            val characteristics = manager.getCameraCharacteristics(cameraId)

            // Called for the chosen camera before the session exists, so updateRepeatingRequest
            // sees that camera's autofocus support.
            updateAutoFocus(characteristics)

            val map = characteristics.get<StreamConfigurationMap>(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            val videoSize = chooseVideoSize(map)

            // Picks the smallest size with videoSize's aspect ratio that covers the view; when
            // none is big enough, videoSize itself is used.
            previewSize = SizeChooser.chooseOptimalSize(map!!.getOutputSizes(SurfaceTexture::class.java),
                    textureView!!.width,
                    textureView!!.height,
                    videoSize)

            // Landscape passes width:height and other orientations pass it swapped; e.g.
            // previewSize 1280x720 gives 720:1280 in portrait.
            when (appSettings.cameraOrientation) {
                Configuration.ORIENTATION_UNDEFINED -> {
                    if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                    } else {
                        textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                    }
                }

                Configuration.ORIENTATION_LANDSCAPE -> {
                    textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                }

                else -> {
                    textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                }
            }

            // The view transform is set before the device opens. deviceCallback runs on the
            // background handler, so a closeCamera waiting on the main thread gets the permit back.
            configureTransform(viewWidth, viewHeight)
            // Passing the background handler makes deviceCallback, and later the session
            // callbacks, run off the main thread.
            manager.openCamera(cameraId, deviceCallback, backgroundThread!!.handler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
            cameraLock.release()
        } catch (e: NullPointerException) {
            e.printStackTrace()
            cameraLock.release()
        } catch (e: InterruptedException) {
            // tryAcquire was interrupted before a permit was taken, so none is returned here.
            e.printStackTrace()
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }

    }

    /**
     * Asks SizeChooser for profile 1, which is QUALITY_1080P when present and QUALITY_HIGH
     * otherwise, with cameraFacing as the camera index. With no profile it uses 1280x720. It then
     * picks a MediaRecorder output size near that height with a 16:9 or 4:3 ratio.
     */
    private fun chooseVideoSize(map: StreamConfigurationMap?): Size {
        val camcorderProfile = SizeChooser.getCamcorderProfile(cameraFacing, 1)

        val videoSize = if (camcorderProfile != null) {
            Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight)
        } else {
            Size(1280, 720)
        }

        return SizeChooser.chooseAspectSize(videoSize, map!!.getOutputSizes(MediaRecorder::class.java))
    }

    private fun closeCamera() {
        try {
            // Blocks without a timeout, so a close waits until a pending open's callback or catch
            // returns the permit.
            cameraLock.acquire()
            if (captureSession != null) {
                // The session closes before the device it belongs to; on normal exit the finally
                // returns the permit.
                captureSession!!.close()
                captureSession = null
            }
            if (cameraDevice != null) {
                cameraDevice!!.close()
                cameraDevice = null
            }

        } catch (e: InterruptedException) {
            e.printStackTrace()
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            cameraLock.release()
        }
    }

    /**
     * Skips until the device is open, the surface exists and previewSize is set; the outcome
     * arrives in sessionCallback on the background handler.
     */
    private fun createCaptureSession() {
        if (cameraDevice == null) return

        val isAvailable = textureView!!.isAvailable

        if (isAvailable && previewSize != null) {
            try {
                cameraDevice!!.createCaptureSession(createPreviewSurfaces(), sessionCallback, backgroundThread!!.handler)
            } catch (e: CameraAccessException) {
                Timber.e("Error access camera device.")
                e.printStackTrace()
            }

        }
    }

    /**
     * Needs requestBuilder and captureSession set, which holds when it is called from
     * onConfigured. It repeats the request with no capture callback.
     */
    private fun updateRepeatingRequest() {
        if (cameraDevice == null) {
            return
        }

        Timber.d("Update camera preview")

        setupControlMode(requestBuilder!!)

        try {
            if (autoFocusSupported) {
                // Continuous-picture focus is set only when updateAutoFocus found some mode other
                // than OFF; otherwise the template's focus mode stays.
                requestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }

            val captureRequest = requestBuilder!!.build()

            captureSession!!.setRepeatingRequest(captureRequest, null, backgroundThread!!.handler)

        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * A null mode list or one holding only OFF leaves false; a list with OFF and
     * CONTINUOUS_PICTURE gives true.
     */
    private fun updateAutoFocus(characteristics: CameraCharacteristics) {
        autoFocusSupported = false

        val modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)

        if (modes != null) {
            for (mode in modes) {
                if (mode != CameraMetadata.CONTROL_AF_MODE_OFF) {
                    autoFocusSupported = true
                    return
                }
            }
        }

    }

    private fun setupControlMode(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
    }

    /**
     * Configures the necessary [android.graphics.Matrix] transformation to `textureView`.
     * Does nothing until the camera preview size is determined in openCamera.
     *
     * @param viewWidth  The width of `textureView`
     * @param viewHeight The height of `textureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        if (textureView == null || previewSize == null) {
            return
        }

        val defaultDisplay = windowManager.defaultDisplay
        val rotation = defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped here, matching the buffer when the display is rotated a
        // quarter turn.
        val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // For ROTATION_0 and ROTATION_180 the matrix stays identity, so this clears any earlier
        // rotation transform.
        if (Surface.ROTATION_90 == rotation || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The larger ratio fills the view and crops the excess; a 400x300 view with a 1280x720
            // preview gives max(300/720, 400/1280) ≈ 0.417.
            val scale = Math.max(
                    viewHeight.toFloat() / previewSize!!.height,
                    viewWidth.toFloat() / previewSize!!.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // rotation - 2 turns ROTATION_90 into -90 degrees and ROTATION_270 into +90 degrees.
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        }
        textureView!!.setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openCamera(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Only the transform is recomputed on resize; previewSize and the session stay as they
        // are.
        configureTransform(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        closeCamera()
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    fun removePreviewView() {
        // The camera closes while the background thread can still deliver a pending open, then the
        // thread stops. The container is cleared so that a second call skips removeView.
        closeCamera()
        backgroundThread?.stopBackgroundThread()

        if (previewContainer != null) {
            windowManager.removeView(previewContainer)
            previewContainer = null
        }
    }

    /**
     * Reuses the cameraFacing, previewWidth and previewHeight set at construction. It reads the
     * orientation and template settings again and chooses the sizes again. textureView must not be
     * null.
     */
    fun restartPreview() {
        closeCamera()
        openCamera(textureView!!.width, textureView!!.height)
    }

}
