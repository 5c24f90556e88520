/*
 * Manages recorded videos and screenshots, plus the intents that open, share or edit them.
 * Deleting uses a DocumentFile when an SD-card URI is given and the content resolver otherwise. It
 * then removes the matching DAO record and rescans the path. Saving a video inserts a MediaStore
 * row; if that insert returns null, a MediaScanner is given a SaveCallback that supplies the
 * content URI later. Both saving paths end in insertVideoLink, which stores a VideoLink and may
 * post a notification. The remaining helpers style a banner and a logo from SettingsStore and
 * report the platform version.
 */
package com.drareren.screenrecorder.util

import timber.log.Timber
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.widget.TextView
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.MyApplication
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.VideoLink
import com.drareren.screenrecorder.service.NotificationHelper
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class ScreenUtils(private val appContext: Context) {

    /**
     * Writes the "show_touches" system setting only below API 23 (M); on M and later the call does
     * nothing.
     */
    fun setShowTouches(value: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Settings.System.putInt(appContext.contentResolver, "show_touches", value)
        }
    }

    companion object {

        /**
         * The path is parsed as a URI, not opened as a File; the read grant lets the receiving app
         * open a content URI, and NEW_TASK allows a start from a non-activity context.
         */
        fun createViewVideoIntent(path: String): Intent {
            return Intent().apply {
                action = Intent.ACTION_VIEW
                val contentUri = Uri.parse(path)
                setDataAndType(contentUri, "video/mp4")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        /**
         * Unlike shareImage, this intent is not wrapped in a chooser, so the caller decides how to
         * launch it.
         */
        fun createShareVideoIntent(path: String): Intent {
            return Intent().apply {
                action = Intent.ACTION_SEND
                type = "video/mp4"
                val contentUri = Uri.parse(path)

                putExtra(Intent.EXTRA_STREAM, contentUri)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        /**
         * Null MIME type and null callback let the scanner infer the type and report nothing back.
         */
        private fun scanMediaFile(filePath: String) {
            MediaScannerConnection.scanFile(MyApplication.getInstance(), arrayOf(filePath), null, null)
        }

        /**
         * Returns whether the media itself was deleted; the DAO cleanup and rescan run only on
         * success and only when fileLinkPath is non-empty. A non-empty SD-card URI takes
         * precedence over fileLinkPath.
         */
        fun deleteVideo(context: Context,
                        fileLinkPath: String?,
                        fileLinkPathSdCard: String?): Boolean {
            val isDeleteSuccess = if (!TextUtils.isEmpty(fileLinkPathSdCard)) {
                val uriDelete = Uri.parse(fileLinkPathSdCard!!)
                val uriDocument = android.support.v4.provider.DocumentFile.fromSingleUri(context, uriDelete)
                uriDocument?.delete() ?: false
            } else {
                val uriDelete = if (fileLinkPath != null) Uri.parse(fileLinkPath) else null
                // The resolver reports the number of rows removed, and only exactly one counts as
                // success; a null path yields false without touching the resolver.
                uriDelete != null && context.contentResolver.delete(uriDelete, null, null) == 1
            }

            // A failed DAO delete is only logged and does not change the returned result.
            if (isDeleteSuccess && !TextUtils.isEmpty(fileLinkPath)) {

                val dao = DaoProvider.getDao(context)
                val deleteVideoLinkSuccess = dao.deleteVideoByPath(fileLinkPath!!) != 0
                if (deleteVideoLinkSuccess) {
                    Timber.d("Delete video link in DB success")
                } else {
                    Timber.e("Delete video link in DB error")
                }

                scanMediaFile(fileLinkPath)
            }
            return isDeleteSuccess
        }

        /**
         * Same flow as deleteVideo, but the cleanup guard checks only for null, so an empty
         * fileLinkPath still reaches the DAO and the scanner here.
         */
        fun deleteScreenshot(context: Context,
                             fileLinkPath: String?,
                             fileLinkPathSdCard: String?): Boolean {
            val isDeleteSuccess: Boolean

            if (!TextUtils.isEmpty(fileLinkPathSdCard)) {
                val uriDelete = Uri.parse(fileLinkPathSdCard!!)
                val uriDocument = android.support.v4.provider.DocumentFile.fromSingleUri(context, uriDelete)
                isDeleteSuccess = uriDocument?.delete() ?: false
            } else {
                val uriDelete = if (fileLinkPath != null) Uri.parse(fileLinkPath) else null
                isDeleteSuccess = uriDelete != null && context.contentResolver.delete(uriDelete, null, null) == 1
            }

            if (isDeleteSuccess && fileLinkPath != null) {

                val dao = DaoProvider.getDao(context)
                val deleteScreenshotLinkSuccess = dao.deleteScreenShotByPath(fileLinkPath) != 0
                if (deleteScreenshotLinkSuccess) {
                    Timber.d("Delete screenshot link in DB success.")
                } else {
                    Timber.e("Delete screenshot link in DB error.")
                }

                scanMediaFile(fileLinkPath)
            }
            return isDeleteSuccess
        }

        /**
         * Takes a filesystem path rather than a URI. It does nothing if the file is missing or the
         * delete fails. The scan runs only after a successful delete so that the media index can
         * drop the entry.
         */
        fun deleteVideoFile(filePath: String) {
            val fileDelete = File(filePath)
            if (fileDelete.exists() && fileDelete.delete()) {

                MediaScannerConnection.scanFile(MyApplication.getInstance(),
                        arrayOf(filePath), null, ScanLogListener
                )
            }
        }

        fun saveVideo(outputFile: String,
                      fileLinkPathSdCard: String?,
                      showNotification: Boolean = false) {
            val context = MyApplication.getInstance().applicationContext
            val resolver = context.contentResolver

            val contentValues = ContentValues(2)
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            contentValues.put(MediaStore.Video.Media.DATA, outputFile)

            // insert can return null; in that case the content URI is obtained from the scanner
            // callback instead.
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri != null) {
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://$outputFile")))
                insertVideoLink(outputFile, fileLinkPathSdCard, context, uri, showNotification)
            } else {
                // In this branch the DAO insert and the notification happen later, when the
                // scanner calls SaveCallback.onFileScanned.
                val callback = SaveCallback(outputFile, fileLinkPathSdCard, context, showNotification)
                MediaScanner(context, outputFile, "video/mp4", callback)
            }
        }

        private fun insertVideoLink(filePath: String, fileLinkPathSdCard: String?, context: Context, contentUri: Uri, showNotification: Boolean) {
            val videoLink = VideoLink()
            // The content URI text, not filePath, is stored as the link; filePath is passed on
            // only to the notification.
            videoLink.videoLink = contentUri.toString()
            videoLink.videoLinkSdCard = fileLinkPathSdCard

            val dao = DaoProvider.getDao(context)
            // insertVideo returning -1 is treated as failure. The notification below is still shown
            // either way.
            if (dao.insertVideo(videoLink) != -1L) {
                Timber.d("Insert video link in DB success.")
            } else {
                Timber.e("Insert video link in BD error.")
            }

            if (showNotification) {
                NotificationHelper.showVideoNotification(context, contentUri, filePath, fileLinkPathSdCard)
            }
        }

        /**
         * No read grant is added here, unlike in createViewVideoIntent and editImage.
         */
        fun viewImage(context: Context, uri: Uri) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(uri, "image/*")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun shareImage(context: Context, uri: Uri, type: String = "image/*") {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = type
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // NEW_TASK goes on the chooser itself, because the chooser is what gets started from a
            // possibly non-activity context.
            val chooserIntent = Intent.createChooser(intent, context.getString(R.string.share_to))
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)
        }

        fun shareImages(context: Context, imageUris: ArrayList<Uri>, type: String = "image/*") {
            val shareIntent = Intent()
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
            shareIntent.type = type
            // The chooser title is a fixed literal here, while shareImage uses a string resource.
            context.startActivity(Intent.createChooser(shareIntent, "Share via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun editImage(context: Context, uri: Uri) {
            val intent = Intent()
            intent.action = Intent.ACTION_EDIT
            intent.setDataAndType(uri, "image/*")
            // Assigning flags replaces any flags set earlier; the read grant lets the chosen
            // editor open the URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.edit_with)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun applyBannerStyle(appSettings: SettingsStore, bannerTextPreview: TextView) {
            bannerTextPreview.text = appSettings.textContent
            // TextView's float setter interprets the value in sp, so the stored size is treated as
            // sp.
            bannerTextPreview.textSize = appSettings.textSize.toFloat()
            bannerTextPreview.setTextColor(appSettings.textColor)
            bannerTextPreview.setBackgroundColor(appSettings.textBackgroundColor)
        }

        fun loadLogo(context: Context, logoImage: CircleImageView, appSettings: SettingsStore) {
            // decodeFile returns null when logo.jpg is missing or cannot be decoded, which selects
            // the bundled fallback drawable.
            val bitmap = BitmapFactory.decodeFile(File(context.externalCacheDir, "logo.jpg").toString())
            if (bitmap != null) {
                logoImage.setImageBitmap(bitmap)
            } else {
                logoImage.setImageResource(R.drawable.ic_face_black_148dp)
            }

            setLogoSize(context, logoImage, appSettings.logoImageSize)
        }

        fun setLogoSize(context: Context, logoImage: CircleImageView, size: Int) {
            // Adds a 48 dp floor to the setting, so a size of 0 gives 48 dp, or 144 px at 480 dpi;
            // width and height are equal, so the logo stays square.
            val pixel = FormatUtils.dpToPx((size + 48).toFloat(), context).toInt()
            logoImage.layoutParams.width = pixel
            logoImage.layoutParams.height = pixel
            // The layout params are changed in place, so a new layout pass is requested for the
            // change to take effect.
            logoImage.requestLayout()
        }

        fun isGame(applicationInfo: ApplicationInfo): Boolean {
            // Masks the flags so that the result is true only when the FLAG_IS_GAME bit is set.
            return (applicationInfo.flags and ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME
        }

        /**
         * Evaluated on each read; N is API 24 and O is API 26.
         */
        val isNougatOrLater: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        val isOreoOrLater: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        /**
         * One shared listener for deleteVideoFile scans; it only logs the path that was scanned.
         */
        private object ScanLogListener : MediaScannerConnection.OnScanCompletedListener {

            override fun onScanCompleted(path: String?, uri: Uri?) {
                Timber.d("onScanCompleted: Deleted Path -> %s", path)
            }
        }

        /**
         * Holds the save arguments until the scan finishes, then passes the scanner's content URI
         * to insertVideoLink, so the stored record and the notification use that URI.
         */
        private class SaveCallback(private val outputFile: String,
                                   private val fileLinkPathSdCard: String?,
                                   private val context: Context,
                                   private val showNotification: Boolean) : MediaScanner.ScanCompletedListener {

            override fun onFileScanned(filePath: String, contentUri: Uri) {
                insertVideoLink(outputFile, fileLinkPathSdCard, context, contentUri, showNotification)
            }
        }
    }
}
