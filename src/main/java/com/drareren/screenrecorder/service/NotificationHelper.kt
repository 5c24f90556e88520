/*
 * Posts the notifications shown after a video or screenshot is saved. Each public method builds
 * the intents for a tap and for each action, wraps them in PendingIntents and fills a shared
 * builder. It then hands the builder to notify, which creates the channel on Android O and later
 * before posting. Each kind always uses the same notification id, so a newer notification replaces
 * the previous one of that kind.
 */
package com.drareren.screenrecorder.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.receiver.SupportNotificationActionReceiver
import com.drareren.screenrecorder.util.ScreenUtils

/**
 * The "saved" notifications. Their actions go to SupportNotificationActionReceiver, which matches
 * the action and extra names and the ids 1234 (video) and 1235 (screenshot) used here.
 */
object NotificationHelper {

    private const val CHANNEL_ID = "com.example.screenrecorder.saved"

    fun showVideoNotification(context: Context, contentUri: Uri, filePath: String, sdCardUri: String?) {
        // Tapping the notification opens the video through this activity intent.
        val play = ScreenUtils.createViewVideoIntent(contentUri.toString())

        val share = actionIntent(context, "com.example.screenrecorder.SHARE_VIDEO_ACTION", contentUri)

        val delete = actionIntent(context, "com.example.screenrecorder.DELETE_VIDEO_ACTION", contentUri)
        // The SD card uri travels as an extra and may be null.
        delete.putExtra("com.example.screenrecorder.VIDEO_SD_CARD_URI", sdCardUri)

        // The large icon is a thumbnail made from the file at filePath.
        val builder = builder(context, R.string.video_saved)
                .setLargeIcon(ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND))
                .setContentIntent(PendingIntent.getActivity(context, 10, play, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.share), broadcast(context, 11, share))
                .addAction(0, context.getString(R.string.delete), broadcast(context, 12, delete))

        notify(context, 1234, builder)
    }

    fun showScreenshotNotification(context: Context, uri: String, sdCardUri: String?) {
        val imageUri = Uri.parse(uri)

        // The same intent ScreenUtils.viewImage starts
        val view = Intent(Intent.ACTION_VIEW)
        view.setDataAndType(imageUri, "image/*")
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val share = actionIntent(context, "com.example.screenrecorder.SHARE_PHOTO_ACTION", imageUri)

        // Edit reaches the receiver the same way share does, with the uri as intent data.
        val edit = actionIntent(context, "com.example.screenrecorder.EDIT_PHOTO_URI", imageUri)

        // The content uri string is the key of the screenshot row
        val delete = Intent(context, SupportNotificationActionReceiver::class.java)
        delete.action = "com.example.screenrecorder.DELETE_PHOTO_ACTION"
        // Unlike the other actions, delete carries the uri as an extra rather than as intent data.
        delete.putExtra("com.example.screenrecorder.FILE_PATH", uri)
        delete.putExtra("com.example.screenrecorder.SCREENSHOT_SD_CARD_URI", sdCardUri)

        val builder = builder(context, R.string.screenshot_saved)
                .setContentIntent(PendingIntent.getActivity(context, 20, view, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.share), broadcast(context, 21, share))
                .addAction(0, context.getString(R.string.edit), broadcast(context, 22, edit))
                .addAction(0, context.getString(R.string.delete), broadcast(context, 23, delete))

        notify(context, 1235, builder)
    }

    /**
     * An explicit component, so only that receiver class gets these broadcasts.
     */
    private fun actionIntent(context: Context, action: String, data: Uri): Intent {
        val intent = Intent(context, SupportNotificationActionReceiver::class.java)
        intent.action = action
        intent.data = data
        return intent
    }

    /**
     * Each caller passes its own request code, which keeps the PendingIntents of one notification
     * separate. FLAG_UPDATE_CURRENT writes the new extras into any matching earlier PendingIntent.
     */
    private fun broadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
            PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The icon, title, text and auto-cancel shared by both kinds; callers add the content intent
     * and actions.
     */
    private fun builder(context: Context, titleId: Int): NotificationCompat.Builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_av_videocam)
                    .setContentTitle(context.getString(titleId))
                    .setContentText(context.getString(R.string.tap_to_view))
                    .setAutoCancel(true)

    private fun notify(context: Context, id: Int, builder: NotificationCompat.Builder) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // fail, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.saved_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, builder.build())
    }
}
