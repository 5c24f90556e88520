/*
 * Dispatches notification button taps by action string: sharing or editing a screenshot, sharing a
 * video, and deleting a video or a screenshot. Deletions call ScreenUtils inside runBlocking on
 * AppDispatchers.defaultDispatcher and dismiss the matching notification, id 1234 for video and
 * 1235 for photo.
 */
package com.drareren.screenrecorder.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.ScreenUtils
import kotlinx.coroutines.experimental.runBlocking

class SupportNotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val data = intent.data

        // The share-photo and edit-photo branches need the intent to carry a data URI, because the
        // !! throws a NullPointerException when it is missing.
        when (intent.action) {
            "com.example.screenrecorder.SHARE_PHOTO_ACTION" -> ScreenUtils.shareImage(context, data!!)
            "com.example.screenrecorder.DELETE_VIDEO_ACTION" -> {
                // The video notification is dismissed before deletion, even when the intent has no
                // data and nothing gets deleted.
                cancelNotification(context, 1234)

                data?.let {
                    runBlocking(AppDispatchers.defaultDispatcher) {

                        // The SD card URI extra is null when the intent does not carry it.
                        ScreenUtils.deleteVideo(
                            context,
                            data.toString(),
                            intent.getStringExtra("com.example.screenrecorder.VIDEO_SD_CARD_URI")
                        )
                    }
                }
            }
            "com.example.screenrecorder.DELETE_PHOTO_ACTION" -> runBlocking(AppDispatchers.defaultDispatcher) {
                val path = intent.getStringExtra("com.example.screenrecorder.FILE_PATH")
                val sdCardUri = intent.getStringExtra("com.example.screenrecorder.SCREENSHOT_SD_CARD_URI")

                // Here the notification is cancelled only after the deletion returns, the reverse
                // of the order in the video branch.
                ScreenUtils.deleteScreenshot(context, path, sdCardUri)

                //Cancel notification
                cancelNotification(context, 1235)
            }
            "com.example.screenrecorder.SHARE_VIDEO_ACTION" -> data?.run {
                val shareIntent = ScreenUtils.createShareVideoIntent(toString())
                // Starting an activity from a receiver's Context needs FLAG_ACTIVITY_NEW_TASK,
                // otherwise startActivity throws.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(shareIntent)
            }
            "com.example.screenrecorder.EDIT_PHOTO_URI" -> ScreenUtils.editImage(context, data!!)
        }
    }

    /**
     * Cancelling an id that is not currently showing does nothing.
     */
    private fun cancelNotification(context: Context, id: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }
}
