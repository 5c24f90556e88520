/*
 * Lets the user pick a time range of an MP4 video and saves that range as a new file. The video
 * URI comes from an intent extra or the document picker, is resolved to a file path, and is loaded
 * into the shared VideoPlayer instance. The player calls back onDurationReady, which sets up the
 * range seek bar, and showTime, which updates the time label. Moving the seek bar updates
 * startTime and endTime and seeks the player. The trim menu action runs VideoTrimmer on a
 * background dispatcher behind a progress dialog, then hands the result to ScreenUtils.saveVideo.
 */
package com.drareren.screenrecorder.tasktrimvideo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import logging.util.Logger
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.activity.BaseActivity
import com.drareren.screenrecorder.tasktrimvideo.player.VideoPlayer
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.simple_file_chooser.util.FileUtils
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar
import kotlinx.android.synthetic.main.activity_trim_video.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.isActive
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class TrimVideoActivity : BaseActivity(), VideoPlayer.Listener {

    private var videoUri: Uri? = null
    private lateinit var appSettings: SettingsStore
    private lateinit var fileFormat: SimpleDateFormat
    /**
     * Start and end of the selected range in whole seconds, as set by onDurationReady and the seek
     * bar; VideoTrimmer receives them unchanged.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L
    /**
     * Path resolved from videoUri in loadVideo; trimVideo does nothing while this is null.
     */
    private var sourceFile: File? = null
    private var destFile: File? = null
    private var player: VideoPlayer? = null
    private lateinit var rangeSeekBar: RangeSeekBar<Long>
    /**
     * Kept so onDestroy can cancel a trim that is still running.
     */
    private var trimJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim_video)
        appSettings = SettingsStore.getInstance(applicationContext)
        // The quoted suffix is literal text in a SimpleDateFormat pattern, so every output name is
        // the configured date-time pattern followed by _trim.mp4.
        fileFormat = SimpleDateFormat(appSettings.fileNameFormat + "'_trim.mp4'", Locale.getDefault())
        rangeSeekBar = findViewById(R.id.rangeSeekBar)!!

        // Leaves videoUri null when the extra is missing or empty, and then nothing is loaded
        // until a video is picked from the menu.
        readIntentUri()

        if (videoUri != null) {
            loadVideo()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun loadVideo() {
        sourceFile = File(FileUtils.getPath(this@TrimVideoActivity, videoUri))
        // Zeroed until onDurationReady reports the real length of the newly loaded video.
        startTime = 0L
        endTime = 0L

        rangeSeekBar.setNotifyWhileDragging(true)
        // Pauses playback, then seeks to whichever thumb moved; seek bar values are seconds, so
        // they are multiplied by 1000 for showTime and seekTo. If both thumbs changed, the end
        // seek comes last and wins.
        rangeSeekBar.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener<Long> {
            override fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<*>?, minValue: Long?, maxValue: Long?) {
                player?.let {
                    if (it.isPlaying()) {
                        it.pause()
                    }
                    if (startTime != minValue) {
                        startTime = minValue!!
                        showTime(startTime * 1000)
                        it.seekTo(startTime * 1000)
                    }
                    if (endTime != maxValue) {
                        endTime = maxValue!!
                        showTime(endTime * 1000)
                        it.seekTo(endTime * 1000)
                    }
                }
            }
        })

        // The shared instance is released before each load, because loadVideo runs again for every
        // video picked from the menu.
        player = VideoPlayer.getInstance()
        player?.release()

        try {
            if (player != null && videoUri != null) {
                player!!.load(
                    this@TrimVideoActivity, this@TrimVideoActivity,
                    playerView, wrapperPlayerViewLayout,
                    videoUri!!, this@TrimVideoActivity
                )
            }
        } catch (e: NullPointerException) {
            // Only a NullPointerException from load is caught; the activity stays open with no
            // video loaded.
            Logger.error("Error make video Uri -> %s", e.message)
        }

    }

    fun setPlayIconVisible(visible: Boolean) {
        iconPlay.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun createOutputFile(): File {
        var folder = File(appSettings.videoDirectory)

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Logger.error("Can't create folder")
                // If the configured folder can't be created, the output goes to the external
                // storage root instead.
                folder = Environment.getExternalStorageDirectory()
            }
        }

        val filename = fileFormat.format(Date())
        return File(folder, filename)
    }

    private fun readIntentUri() {
        intent
                .getStringExtra("com.drareren.screenrecorder.TRIM_VIDEO_URI")
                ?.takeIf { !TextUtils.isEmpty(it) }
                ?.let { videoUri = Uri.parse(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.trim_video, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.action_add_video -> {
                player?.pause()
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "video/mp4"
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1)
            }

            R.id.action_trim_video -> {
                // On API 23 and later, a missing write permission is requested with code 10 and
                // the method returns false, so this tap does not start a trim.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 10)
                    return false
                }

                player?.pause()
                trimVideo()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or any other request code keeps the current video.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            data?.let {
                videoUri = data.data
                videoUri?.let {
                    loadVideo()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    override fun onDestroy() {
        // After cancel, isActive is false, so the coroutine's finally block skips touching the
        // dialog of a destroyed activity.
        trimJob?.cancel()
        player?.release()
        super.onDestroy()
    }

    private fun trimVideo() {
        if (sourceFile != null) {
            // Each trim picks a new output name from the current time.
            destFile = createOutputFile()
            val trimmingProgressDialog =
                ProgressDialog(this@TrimVideoActivity, R.style.MyAlertDialogTrimVideoStyle)
            trimmingProgressDialog.setTitle(R.string.trimming_video)
            trimmingProgressDialog.setMessage(getString(R.string.processing))
            // Not cancelable, so the dialog stays up until the trim coroutine dismisses it.
            trimmingProgressDialog.setCancelable(false)
            trimmingProgressDialog.show()

            try {
                trimJob =
                        launch(AppDispatchers.mainDispatcher + AppDispatchers.exceptionHandler) {
                            // The trim runs on the default dispatcher; dismissing the dialog, also
                            // after a failed trim, and saving resume on the main dispatcher.
                            try {
                                withContext(AppDispatchers.defaultDispatcher) {
                                    VideoTrimmer.trim(sourceFile!!, destFile!!, startTime, endTime)
                                }
                            } finally {
                                if (isActive) dismissDialog(trimmingProgressDialog)
                            }

                            // Saving is skipped when the trim produced no file.
                            if (destFile!!.exists()) {
                                ScreenUtils.saveVideo(destFile!!.absolutePath, null, true)
                            }
                        }
            } catch (e: Exception) {
                dismissDialog(trimmingProgressDialog)
                Logger.error(e.message)
                e.printStackTrace()
            }
        }
    }

    private fun dismissDialog(progressDialog: ProgressDialog) {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    override fun onDurationReady(durationMillis: Long) {
        startTime = 0
        // Truncates to whole seconds: 95500 ms gives endTime 95.
        endTime = durationMillis / 1000

        rangeSeekBar.visibility = View.VISIBLE
        rangeSeekBar.setRangeValues(startTime, endTime)
        rangeSeekBar.selectedMinValue = startTime
        rangeSeekBar.selectedMaxValue = endTime

        showTime(startTime)
    }

    override fun showTime(duration: Long) {
        // Expects milliseconds, for example 95000 gives 95 s and "01:35". Minutes are not wrapped
        // into hours: 3725000 gives "62:05".
        val seconds = duration / 1000
        val textTime = String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
        iconPlay.text = textTime
    }
}
