/*
 * Shows a floating, draggable window with a live camera preview, placed over other apps through
 * the WindowManager. The constructor picks the front or back camera from the settings, sizes the
 * texture view from the size and orientation settings, and adds the window. The preview starts
 * only after the texture view reports its surface to this listener. That callback stores the
 * surface and its size, then calls startPreview. removeOverlay detaches the window and releases
 * the camera, so it should be called once the overlay is no longer needed.
 */
package com.drareren.screenrecorder.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import logging.util.Logger
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.customview.AutoFitTextureView
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.SettingsStore

@SuppressLint("InflateParams", "ClickableViewAccessibility")
class FaceCameraOverlay(
        override val context: Context,
        override val windowManager: WindowManager,
        override val appSettings: SettingsStore) : OverlayWindowBase(), TextureView.SurfaceTextureListener {

    /**
     * [Camera] shown in the overlay
     */
    private var camera: Camera? = null

    /**
     * Set only by onSurfaceTextureAvailable. While it is null, startPreview returns without
     * touching the camera.
     */
    private var previewTexture: SurfaceTexture? = null

    private var overlayLayout: LinearLayout? = null

    /**
     * The open methods overwrite this with the index of the camera they tried.
     * setCameraDisplayOrientation later reads it to look up that camera's mounting angle.
     */
    private var cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT

    /**
     * Width of the preview surface
     */
    private var previewWidth: Int = 0

    /**
     * Height of the preview surface
     */
    private var previewHeight: Int = 0

    /**
     * Pixel size given to the texture view. It comes from the cameraSize setting and may be
     * swapped by swapDimensions for landscape.
     */
    private var frameWidth = 0

    private var frameHeight = 0

    /**
     * Size of camera preview
     */
    private var previewSize: Camera.Size? = null

    /**
     * Exchanges frameWidth and frameHeight, so the portrait-shaped frame from the dimension
     * resources is laid out as landscape.
     */
    private fun swapDimensions() {
        val temp = frameWidth
        frameWidth = frameHeight
        frameHeight = temp
    }

    init {
        // A stored position of -1 in both x and y means no position was saved.
        layoutParams.x = appSettings.lastXPositionOfCamera
        layoutParams.y = appSettings.lastYPositionOfCamera

        if (layoutParams.x == -1 && layoutParams.y == -1) {
            val point = Point()
            windowManager.defaultDisplay.getSize(point)

            // With no saved position, the window is offset from the bottom-right corner by the
            // normal frame size, whichever size setting is chosen.
            layoutParams.x = point.x - context.resources.getDimensionPixelSize(R.dimen.camera_width_normal)
            layoutParams.y = point.y - context.resources.getDimensionPixelSize(R.dimen.camera_height_normal)
        }

        // A cameraId setting of 0 selects the front camera and any other value the back camera.
        // Either call returns null when no matching camera can be opened.
        camera = if (appSettings.cameraId == 0) {
            openFrontCamera()
        } else {
            openBackCamera()
        }

        if (camera != null) {
            overlayLayout = LayoutInflater.from(context).inflate(R.layout.record_face_layout, null) as LinearLayout
            val textureView = overlayLayout!!.findViewById<AutoFitTextureView>(R.id.surfaceView)!!

            // Size setting mapping: 2 is small, 1 is normal, 0 is large, and any other value falls
            // back to normal.
            when (appSettings.cameraSize) {
                2 -> {
                    frameWidth = context.resources.getDimensionPixelSize(R.dimen.camera_width_small)
                    frameHeight = context.resources.getDimensionPixelSize(R.dimen.camera_height_small)
                }

                1 -> {
                    frameWidth = context.resources.getDimensionPixelSize(R.dimen.camera_width_normal)
                    frameHeight = context.resources.getDimensionPixelSize(R.dimen.camera_height_normal)
                }

                0 -> {
                    frameWidth = context.resources.getDimensionPixelSize(R.dimen.camera_width_large)
                    frameHeight = context.resources.getDimensionPixelSize(R.dimen.camera_height_large)
                }

                else -> {
                    frameWidth = context.resources.getDimensionPixelSize(R.dimen.camera_width_normal)
                    frameHeight = context.resources.getDimensionPixelSize(R.dimen.camera_height_normal)
                }
            }

            // Orientation setting mapping: 0 follows the current configuration and swaps only in
            // landscape, 2 always swaps, and other values keep the portrait frame.
            when (appSettings.cameraOrientation) {
                0 -> if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    swapDimensions()
                }
                2 -> swapDimensions()
            }

            textureView.layoutParams = LinearLayout.LayoutParams(frameWidth, frameHeight)

            // Registering the listener before addView means the surface callback, and so the
            // preview start, arrives after the view is attached.
            textureView.surfaceTextureListener = this

            overlayLayout!!.setOnTouchListener(DragTouchListener(windowManager, layoutParams, overlayLayout!!, 1, appSettings))

            FormatUtils.setViewAlpha(textureView, appSettings.cameraOpacity)

            windowManager.addView(overlayLayout, layoutParams)

        } else {
            // When no camera opened, no window is added and overlayLayout stays null, so
            // removeOverlay only runs releaseCamera on a null camera.
            Toast.makeText(context, context.getString(R.string.cant_open_camera), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both steps check for null and clear their field, so a second call does nothing.
     */
    fun removeOverlay() {
        if (overlayLayout != null) {
            windowManager.removeView(overlayLayout)
            overlayLayout = null
        }

        releaseCamera()
    }

    /**
     * Stop and release [Camera]
     */
    private fun releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so later checks see
            // no camera.
            camera!!.stopPreview()
            camera!!.release()
            camera = null
        }
    }

    private fun openFrontCamera(): Camera? {
        if (hasCameraFeature(context)) {
            val info = Camera.CameraInfo()
            val cameraCount = Camera.getNumberOfCameras()

            // Returns the first front-facing camera that opens. If Camera.open throws, the
            // exception is printed and the loop moves on to the next front-facing index.
            for (camIdx in 0 until cameraCount) {
                Camera.getCameraInfo(camIdx, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        cameraId = camIdx
                        return Camera.open(camIdx)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return null
    }

    private fun openBackCamera(): Camera? {
        if (hasCameraFeature(context)) {
            val info = Camera.CameraInfo()
            val cameraCount = Camera.getNumberOfCameras()

            for (camIdx in 0 until cameraCount) {
                Camera.getCameraInfo(camIdx, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        cameraId = camIdx
                        return Camera.open(camIdx)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return null
    }

    private fun hasCameraFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    /**
     * If you want to show camera preview. This method is handle rotate
     * similar [Camera .setDisplayOrientation].
     */
    private fun setCameraDisplayOrientation(cameraId: Int, mCamera: Camera) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        // The display rotation is turned into degrees below. Any value other than the four Surface
        // constants leaves degrees at 0.
        val rotation = windowManager.defaultDisplay.rotation

        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        // Front cameras are mirrored, so the sum is negated. For example, orientation 270 with
        // display 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. For a back camera with
        // orientation 90 and display 90, (90-90+360)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360
        } else {
            result = (info.orientation - degrees + 360) % 360
        }

        mCamera.setDisplayOrientation(result)
    }

    /**
     * First pass: among sizes whose width/height ratio is within 0.1 of w/h, take the one whose
     * height is closest to h. If none qualifies, a second pass ignores the ratio. For example,
     * with w=300 and h=400 (ratio 0.75), 640x480 (ratio 1.33) is skipped and 480x640 is chosen. An
     * empty list returns null.
     */
    private fun choosePreviewSize(sizes: List<Camera.Size>?, w: Int, h: Int): Camera.Size? {
        val ASPECT_TOLERANCE = 0.1
        val targetRatio = w.toDouble() / h

        if (sizes == null) return null

        var optimalSize: Camera.Size? = null
        var minDiff = java.lang.Double.MAX_VALUE

        val targetHeight = h

        // Try to find an size match aspect ratio and size
        for (size in sizes) {
            val ratio = size.width.toDouble() / size.height
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue
            // The strict less-than keeps the first size among equal height differences.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size
                minDiff = Math.abs(size.height - targetHeight).toDouble()
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = java.lang.Double.MAX_VALUE
            for (size in sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = Math.abs(size.height - targetHeight).toDouble()
                }
            }
        }

        return optimalSize
    }

    /**
     * Start preview camera
     */
    fun startPreview() {
        // A call made before the surface exists is a no-op. The surface callback calls this again
        // later.
        if (previewTexture == null) {
            return
        }

        // The preview is stopped before its texture and parameters are changed. A failure here is
        // only logged, and setup continues.
        try {
            camera!!.stopPreview()
        } catch (e: Exception) {
            Logger.error("Error show camera -> %s", e.localizedMessage)
        }

        try {
            camera!!.setPreviewTexture(previewTexture)
            setCameraDisplayOrientation(cameraId, camera!!)

            val mParams = camera!!.parameters
            // The size is chosen once from the first surface dimensions and reused on every later
            // call. If no size was found, previewSize!! throws, and the catch below logs it.
            if (previewSize == null) {
                previewSize = choosePreviewSize(mParams.supportedPreviewSizes, previewWidth, previewHeight)
            }

            mParams.setPreviewSize(previewSize!!.width, previewSize!!.height)

            camera!!.parameters = mParams
            camera!!.startPreview()
        } catch (e: Exception) {
            Logger.error("Error start camera preview -> %s", e.toString())
        }

    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        previewTexture = surface
        previewWidth = width
        previewHeight = height

        startPreview()
    }

    /**
     * Size changes are ignored, so the preview keeps the size chosen at the first start.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * Returning true lets the view release the SurfaceTexture; the camera is released in
     * removeOverlay.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }
}
