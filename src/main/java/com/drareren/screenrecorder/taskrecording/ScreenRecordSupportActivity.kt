/*
 * Acts as a short-lived launcher that turns one requested action into a service start or stop. It
 * reads the action from the launching intent. On Android M and later it first makes sure the app
 * may draw overlays. Then it either toggles the floating menu service, stops a recorder that is
 * already running, or asks the user for screen capture consent. Once consent is granted, the token
 * goes to ProjectionHolder, and then the recorder or screenshot service is started. Each path ends
 * by finishing the activity and removing its task.
 */
package com.drareren.screenrecorder.taskrecording

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.widget.Toast
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.service.MenuControllerService
import com.drareren.screenrecorder.service.ProjectionHolder
import com.drareren.screenrecorder.service.ScreenRecorderService
import com.drareren.screenrecorder.service.TakeScreenShotService
import com.drareren.screenrecorder.util.mediaProjectionManager

class ScreenRecordSupportActivity : Activity() {
    companion object {
        /**
         * Only REQUEST_CODE_MEDIA_PROJECTION is handled in onActivityResult.
         */
        const val REQUEST_CODE_DRAW_OVERLAY = 10
        const val REQUEST_CODE_MEDIA_PROJECTION = 1

        /**
         * Int extra whose value is one of TAKE_VIDEO, TAKE_SCREENSHOT or OPEN_MENU.
         */
        const val EXTRA_KEY_TAKE_ACTION = "EXTRA_KEY_TAKE_ACTION"

        const val TAKE_VIDEO = 1
        const val TAKE_SCREENSHOT = 2
        const val OPEN_MENU = 3
    }

    /**
     * Stays 0 when the intent has no extras or lacks the key; 0 matches no action, so a granted
     * consent then starts nothing.
     */
    private var takeAction: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readTakeAction()

        // Overlay permission is a runtime setting only from API 23; older versions go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                toggleRecording()
            } else {
                // The "package:" URI opens the overlay settings page for this app alone.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivityForResult(intent, REQUEST_CODE_DRAW_OVERLAY)
                finishAndRemoveTask()
            }
        } else {
            toggleRecording()
        }
    }

    private fun readTakeAction() {
        if (intent.extras != null) {
            takeAction = intent.getIntExtra(EXTRA_KEY_TAKE_ACTION, 0)
        }
    }

    /**
     * OPEN_MENU skips the recorder check; otherwise a non-null recorder instance counts as
     * recording in progress and is stopped, else capture consent is requested.
     */
    private fun toggleRecording() {

        if (takeAction == OPEN_MENU) {
            toggleMenuService()
            return
        }

        val screenRecorderService = ScreenRecorderService.getInstance()

        if (screenRecorderService != null) {
            stopService(Intent(this, ScreenRecorderService::class.java))

            finishAndRemoveTask()

        } else {

            // The user's answer comes back through onActivityResult under
            // REQUEST_CODE_MEDIA_PROJECTION.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_MEDIA_PROJECTION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_MEDIA_PROJECTION) {
            // Both RESULT_OK and non-null data are needed because both go into ProjectionHolder to
            // build the projection before the service that uses it starts.
            if (resultCode == Activity.RESULT_OK && data != null) {
                when (takeAction) {
                    TAKE_VIDEO -> {
                        ProjectionHolder.initMediaProjection(applicationContext, resultCode, data)
                        val recorderIntent = Intent(applicationContext, ScreenRecorderService::class.java)
                        // ContextCompat uses startForegroundService on Android O and later and
                        // plain startService before that.
                        ContextCompat.startForegroundService(applicationContext, recorderIntent)
                    }
                    TAKE_SCREENSHOT -> {
                        ProjectionHolder.initMediaProjection(applicationContext, resultCode, data)
                        val screenshotIntent = Intent(applicationContext, TakeScreenShotService::class.java)
                        startService(screenshotIntent)
                    }
                }
            } else  {
                // Cancelling or getting no data only shows a message; no service is started.
                val toast = Toast.makeText(this, R.string.user_cancelled, Toast.LENGTH_SHORT)
                toast.show()
                toast.show()
            }

            finishAndRemoveTask()

        }
    }

    private fun toggleMenuService() {
        // No service instance, or one without an overlay controller, counts as menu closed, so the
        // menu is started; otherwise it is stopped.
        if (MenuControllerService.instance?.overlayController == null) {
            startService(Intent(this, MenuControllerService::class.java))
            // LocalBroadcastManager delivers this only to receivers inside this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.drareren.screenrecorder.FINSH_ACTIVITY"))

        } else {
            stopService(Intent(this, MenuControllerService::class.java))
        }

        finishAndRemoveTask()
    }
}
