/*
 * Runs one screen-recording session on Android: it sets up a MediaRecorder from SettingsStore
 * values, points a MediaProjection virtual display at the recorder's input surface, and tears
 * everything down again. start() must run setupMediaRecorder before startScreenRecord, because the
 * virtual display draws into mediaRecorder.surface, which MediaRecorder only provides after
 * prepare(). Output goes either to a plain File under the configured directory or to a
 * DocumentFile created in a tree URI. When a maximum file size is set, the info listener rolls
 * recording over into a fresh file. Stop, pause, resume and paint arrive as package-local
 * broadcasts, sent by the notification buttons and by error paths, and one receiver handles them
 * by updating the overlays and the foreground notification.
 */
package com.drareren.screenrecorder.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.support.v4.app.NotificationCompat
import android.support.v4.provider.DocumentFile
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.RemoteViews
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.service.job.VideoWorkScheduler
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.windowManager
import com.drareren.simple_file_chooser.util.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * start, registerActionReceiver and unregisterActionReceiver are open, so a subclass can change
 * them. mediaRecorder, outputFile and documentFile are protected so a subclass can read them, but
 * only this class assigns outputFile and documentFile.
 */
open class RecordingController(private val context: Context){

    /**
     * onPauseRecording is called on the pause action and onResumeRecording on the resume action.
     */
    interface CallListener {
        fun onPauseRecording()
        fun onResumeRecording()
    }

    protected val settings: SettingsStore = SettingsStore.getInstance(context)

    /**
     * lateinit and read in startScreenRecord, so acquireMediaProjection must run first or the read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaProjection: MediaProjection

    /**
     * Created lazily in setupMediaRecorder and set back to null by releaseMediaRecorder, so the
     * next session builds a fresh recorder.
     */
    protected var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var surface: Surface? = null
    private var overlayButton: MagicButtonOverlay? = null
    private var countdownView: CountdownView? = null
    private var drawOverlay: DrawOverlay? = null
    /**
     * Optional; when it is unset, pause and resume only update the notification and overlays.
     */
    private var callListener: CallListener? = null
    /**
     * Parsed from settings.videoSize in setupMediaRecorder and possibly swapped for portrait; they
     * size the virtual display and appear in the expanded notification text.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    protected var outputFile: File? = null
        private set
    /**
     * Document of the segment about to be closed, captured before the next output replaces
     * documentFile.
     */
    private var outputDocument: DocumentFile? = null

    /**
     * File of the segment about to be closed, kept until NEXT_OUTPUT_FILE_STARTED hands it on for
     * saving.
     */
    private var tempOutputFile: File? = null

    /**
     * The quotes make .mp4 literal text after the configured date pattern. The pattern is read
     * once per controller, so a later settings change needs a new instance.
     */
    private val dateFormat = SimpleDateFormat(settings.fileNameFormat + "'.mp4'", Locale.getDefault())

    //Turns the show touches setting on and off
    private val stateManager = ScreenUtils(context)

    /**
     * The show-touches state is applied first. The recorder is then prepared, which also fixes the
     * video size. The projection is fetched, and only then is the virtual display created and
     * recording started.
     */
    open fun start() {
        updateState(1)
        setupMediaRecorder()
        acquireMediaProjection()
        startScreenRecord()
    }

    /**
     * Independent of start. Each overlay is created only when its setting is on, and
     * cleanResourceToolbox removes whichever exist.
     */
    fun initOverlayView() {

        if (settings.enableMagicButton) {
            overlayButton = MagicButtonOverlay(context, context.windowManager, settings)
        }

        if (settings.simpleEnableMagicButton) {
            countdownView = CountdownView(context, context.windowManager, settings)
            countdownView!!.startTimer()
        }

    }

    protected fun acquireMediaProjection() {
        // Takes the shared projection as stored in ProjectionHolder, which must be filled before
        // start is called.
        mediaProjection = ProjectionHolder.mediaProjection
    }

    protected fun startScreenRecord() {
        val metrics = DisplayMetrics()
        // Only densityDpi comes from the real display; width and height come from the recorder
        // settings.
        context.windowManager.defaultDisplay.getMetrics(metrics)
        surface = mediaRecorder!!.surface
        // The virtual display renders into the recorder's input surface, so the mirrored screen is
        // encoded at videoWidth x videoHeight with no callback or handler.
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder",
                videoWidth, videoHeight,
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface,
                null /*Callbacks*/, null
                /*Handler*/)

        mediaRecorder!!.start()
    }

    /**
     * This class passes 1 when starting and 0 when cleaning up, and nothing changes unless
     * showTouch is enabled.
     */
    protected fun updateState(state: Int) {
        if (settings.showTouch) {
            stateManager.setShowTouches(state)
        }
    }

    protected fun setupMediaRecorder() {

        if (mediaRecorder == null) {
            mediaRecorder = MediaRecorder()
        }

        // Sources are set before the output format, as MediaRecorder's call order requires;
        // encoders and sizes follow the format.
        if (settings.recordSound) {
            val audioSource = settings.audioSource
            // Value 1 is handled by the separate check below.
            when (audioSource) {
                0 -> mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                1 -> {
                }
            }

            // Audio source 1 sets the UNPROCESSED source only on Nougat or later. Earlier versions,
            // which lack it, take the microphone.
            if (audioSource == 1) {
                if (ScreenUtils.isNougatOrLater)
                    mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                else
                    mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            }
        }

        mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

        mediaRecorder!!.setVideoFrameRate(settings.videoFrameRate)

        // 0 selects H.264 and 1 MPEG-4 SP. Any other value selects HEVC on API 24 and later,
        // falling back to H.264 before that.
        val encoder = settings.videoEncoder

        if (encoder == 0) {
            mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)

        } else if (encoder == 1) {
            mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP)

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.HEVC)

            } else {
                mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            }
        }

        if (settings.recordSound) {
            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // qualitySound is taken in kbit/s: 128 becomes 128000 bit/s.
            mediaRecorder!!.setAudioEncodingBitRate(settings.qualitySound * 1000)

            // Only 0 and 1 are mapped to mono and stereo; other values leave the recorder's
            // default.
            when (settings.audioChannel) {
                0 -> mediaRecorder!!.setAudioChannels(1)
                1 -> mediaRecorder!!.setAudioChannels(2)
            }

            // Only 0 and 1 are mapped to 48 kHz and 44.1 kHz; other values leave the default rate.
            when (settings.audioSampleRate) {
                0 -> mediaRecorder!!.setAudioSamplingRate(48000)
                1 -> mediaRecorder!!.setAudioSamplingRate(44100)
            }
        }

        // videoBitRate is taken in Mbit/s: 8 becomes 8 * 1000 * 1000 = 8000000 bit/s.
        mediaRecorder!!.setVideoEncodingBitRate(settings.videoBitRate * 1000 * 1000)

        val orientation = context.resources.configuration.orientation

        // videoSize is a WxH string: 1920x1080 gives videoWidth 1920 and videoHeight 1080.
        // dropLastWhile removes trailing empty pieces.
        val videoSize = settings.videoSize.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        videoWidth = Integer.valueOf(videoSize[0])
        videoHeight = Integer.valueOf(videoSize[1])

        // Mode 0 follows the current screen, so in portrait 1920x1080 is recorded as 1080x1920.
        // Mode 1 always swaps and mode 2 never does. Other values set no video size.
        when (settings.videoOrientation) {
            0 -> if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                applySwappedVideoSize()
            } else {
                applyVideoSize()
            }
            1 -> applySwappedVideoSize()
            2 -> applyVideoSize()
        }

        // The first output is set here because MediaRecorder needs it before prepare().
        prepareOutputFile(false)

        // Any recorder error ends the session through the same stop broadcast the notification
        // uses.
        mediaRecorder!!.setOnErrorListener { mr, what, extra -> broadcastStop() }

        mediaRecorder!!.setOnInfoListener { mr, what, extra ->
            when (what) {
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> broadcastStop()

                // Before the size limit is reached, the current file and document are remembered
                // and a next output is queued, so recording continues in a new file instead of
                // stopping.
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING -> {
                    tempOutputFile = outputFile
                    outputDocument = documentFile

                    prepareOutputFile(true)
                }

                // Once the recorder has switched files, the finished segment is passed to
                // ScreenUtils.saveVideo. The URI is null for plain file output, because
                // documentFile is only set on the tree-URI path.
                MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED -> {
                    val uri = if (outputDocument != null) outputDocument!!.uri.toString() else null
                    ScreenUtils.saveVideo(tempOutputFile!!.absolutePath, uri)
                }
            }
        }

        //Limit the size of the file
        if (settings.enableMaxFileSize) {
            // maxFileSize is taken in megabytes: 100 gives 100 * 1024 * 1024 = 104857600 bytes.
            // The Long literals make the product a Long, not an Int.
            mediaRecorder!!.setMaxFileSize(settings.maxFileSize * 1024L * 1024L)
        }

        try {
            mediaRecorder!!.prepare()

        } catch (e: IOException) {
            timber.log.Timber.e("Error prepare media recorder > %s", e.message)
            e.printStackTrace()
            // The session ends as from the notification's stop button, and start goes no further.
            broadcastStop()
            throw e
        }

    }

    /**
     * Storage type 0 writes through a java.io.File path and any other value through the tree URI.
     * isNextOutput chooses setNextOutputFile over setOutputFile.
     */
    private fun prepareOutputFile(isNextOutput: Boolean) {
        if (settings.locationStorageType == 0) {
            prepareSDCardOutput(isNextOutput)
        } else {
            prepareSDCardOutputByAPI21(isNextOutput)
        }
    }

    private fun prepareSDCardOutput(isNextOutput: Boolean) {
        //Prepare File Location
        var location = File(settings.videoDirectory)

        // If the configured directory cannot be created, the external storage root is used
        // instead.
        if (!location.exists()) {
            if (!location.mkdirs()) {
                timber.log.Timber.e("Can't create internal folder to save a video")
                location = Environment.getExternalStorageDirectory()
            }
        }

        // A new name is made for each segment from the current time, so a rolled-over file gets
        // its own name.
        outputFile = File(location, dateFormat.format(Date()))

        if (!isNextOutput) {

            mediaRecorder!!.setOutputFile(outputFile!!.absolutePath)

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                // setNextOutputFile exists only from API 26, so older versions skip the
                // next-output request. An IOException here stops the session.
                mediaRecorder!!.setNextOutputFile(outputFile!!.absoluteFile)
            } catch (e: IOException) {
                timber.log.Timber.e("Error setNextOutFile on Oreo -> " + e.message)
                broadcastStop()
            }

        }
    }

    /**
     * Sends ACTION_STOP_RECORDING to this package only; actionReceiver handles it once
     * registerActionReceiver has run.
     */
    private fun broadcastStop() = context.sendBroadcast(Intent("ACTION_STOP_RECORDING").setPackage(context.packageName))

    /**
     * Stays null for plain file output, which makes scanOutputFile pass a null URI.
     */
    protected var documentFile: DocumentFile? = null
        private set

    /**
     * Creates a new MP4 document in the chosen tree and maps it to a path for outputFile. It then
     * hands the recorder a writable descriptor for the same document.
     */
    private fun prepareSDCardOutputByAPI21(isNextOutput: Boolean) {
        val storeUri = Uri.parse(settings.externalStorageUri)

        // The !! throws if fromTreeUri returns null.
        val directoryFile = DocumentFile.fromTreeUri(context, storeUri)!!

        if (directoryFile.exists() && directoryFile.canWrite()) {
            documentFile = directoryFile.createFile("video/mp4", dateFormat.format(Date()))

            // outputFile changes only when the document resolves to a path; an empty path ends the
            // session.
            val filePath = FileUtils.getPath(context, documentFile!!.uri)

            if (!TextUtils.isEmpty(filePath)) {
                outputFile = File(filePath)

                var fileDescriptor: ParcelFileDescriptor? = null
                try {
                    fileDescriptor = context.contentResolver.openFileDescriptor(documentFile!!.uri, "w")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

                // A null descriptor, left after the FileNotFoundException above, ends the session.
                if (fileDescriptor != null) {
                    if (!isNextOutput) {
                        mediaRecorder!!.setOutputFile(fileDescriptor.fileDescriptor)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            mediaRecorder!!.setNextOutputFile(fileDescriptor.fileDescriptor)
                        } catch (e: IOException) {
                            broadcastStop()
                        }

                    }

                } else {
                    broadcastStop()
                }

            } else {
                broadcastStop()
            }

        } else {
            // A missing or read-only tree is only logged; no stop broadcast is sent and no output
            // is set.
            timber.log.Timber.e(context.getString(R.string.error_save_sd_card))
        }
    }

    private fun applyVideoSize() {
        mediaRecorder!!.setVideoSize(videoWidth, videoHeight)
    }

    /**
     * Sets the recorder to height x width, then swaps the fields so the virtual display and
     * notification use the same rotated size: 1920x1080 becomes 1080x1920.
     */
    private fun applySwappedVideoSize() {
        mediaRecorder!!.setVideoSize(videoHeight, videoWidth)

        //Swap width and height
        videoWidth = videoWidth xor videoHeight
        // XOR swap without a temporary: with 1920 and 1080, width becomes 1920 xor 1080, height
        // then 1920, and width then 1080.
        videoHeight = videoWidth xor videoHeight
        videoWidth = videoWidth xor videoHeight
    }

    /**
     * The fields are cleared even after a failed stop(), so the next setupMediaRecorder builds a
     * fresh recorder and surface.
     */
    private fun releaseMediaRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder!!.stop()
            } catch (e: RuntimeException) {
                // stop() throws when nothing was recorded; the release below still runs.
            }
            mediaRecorder!!.release()
        }
        mediaRecorder = null

        if (surface != null) {
            surface!!.release()
        }
        surface = null
    }

    /**
     * Nulling the field lets a later startScreenRecord create a new display.
     */
    protected fun releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay!!.release()
        }
        virtualDisplay = null
    }

    /**
     * Stops the projection held in ProjectionHolder; a new one must be stored there before the
     * next start.
     */
    private fun stopMediaProjection() {
        ProjectionHolder.mediaProjection.stop()
    }

    /**
     * The recorder is stopped first so the file is finalized. Next goes the display that draws
     * into its surface, then the projection. The overlays and the show-touches state come last.
     */
    fun stopRecording() {
        releaseMediaRecorder()
        releaseVirtualDisplay()
        stopMediaProjection()
        cleanResourceToolbox()
    }

    private fun cleanResourceToolbox() {
        // Passing 0 undoes the 1 that start passed.
        updateState(0)

        if (overlayButton != null) {
            overlayButton!!.removeOverlay()
        }

        if (countdownView != null) {
            countdownView!!.removeOverlay()
        }

        if (drawOverlay != null) {
            drawOverlay!!.removeOverlay()
        }
    }

    /**
     * Queues the current output for saving through VideoWorkScheduler, with its document URI if
     * one exists; nothing is queued if no output was prepared.
     */
    fun scanOutputFile() {
        if (outputFile != null) {
            val uri = documentFile?.uri?.toString()

            VideoWorkScheduler.enqueueSaveVideo(outputFile!!.absolutePath, uri, null)
        }
    }

    /**
     * From API 33 the export flag is required, and RECEIVER_NOT_EXPORTED limits these four actions
     * to broadcasts from this app and the system.
     */
    open fun registerActionReceiver() {
        val filter = IntentFilter().apply {
            addAction("ACTION_STOP_RECORDING")
            addAction("ACTION_PAUSE_RECORDING")
            addAction("ACTION_RESUME_RECORDING")
            addAction("ACTION_DRAW_PAINT_RECORDING")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(actionReceiver, filter)
        }
    }

    /**
     * Must pair with registerActionReceiver; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    open fun unregisterActionReceiver() = context.unregisterReceiver(actionReceiver)

    //Control with Notification (Stop, Pause, Resume, Paint)
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

                when (intent.action) {

                    "ACTION_STOP_RECORDING" -> {
                        FormatUtils.sendCloseSystemDialogs(context)
                        val stopRecording = Intent(context, ScreenRecorderService::class.java)
                        // stopService returns false when no matching service is running. In that
                        // case a live instance from getInstance, if any, is stopped and shut down
                        // directly.
                        val result = context.stopService(stopRecording)

                        if (!result) {
                            val serviceInstance = ScreenRecorderService.getInstance()

                            if (serviceInstance != null) {
                                serviceInstance.stopRecording()
                                serviceInstance.stopSelf()
                            }
                        }
                    }

                    "ACTION_PAUSE_RECORDING" -> {
                        FormatUtils.sendCloseSystemDialogs(context)
                        // State 2 shows the resume button in place of pause; resume passes 1 to
                        // switch back.
                        updateNotification(2)

                        callListener?.onPauseRecording()

                        countdownView?.setPaused(true)

                        overlayButton?.setPaused(true)
                    }

                    "ACTION_RESUME_RECORDING" -> {
                        FormatUtils.sendCloseSystemDialogs(context)
                        updateNotification(1)

                        callListener?.onResumeRecording()

                        countdownView?.setPaused(false)

                        overlayButton?.setPaused(false)
                    }

                    "ACTION_DRAW_PAINT_RECORDING" -> {
                        FormatUtils.sendCloseSystemDialogs(context)
                        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        // Any existing drawing overlay is removed before a new one is created, so
                        // repeated taps leave one.
                        drawOverlay?.removeOverlay()
                        drawOverlay = DrawOverlay(context, windowManager, settings)
                    }
                }
        }
    }

    /**
     * Rebuilds both notification layouts for state 1 (recording) or 2 (paused) and re-posts the
     * service's foreground notification. For other states the buttons keep their layout defaults
     * and get no pause, resume or stop actions.
     */
    fun updateNotification(state: Int) {

        val pauseRecording = Intent("ACTION_PAUSE_RECORDING").setPackage(context.packageName)
        // Each action has its own request code from 1 to 4, so FLAG_UPDATE_CURRENT refreshes only
        // that action's PendingIntent.
        val pendingPauseRecording = PendingIntent.getBroadcast(context, 1, pauseRecording, PendingIntent.FLAG_UPDATE_CURRENT)

        val resumeRecording = Intent("ACTION_RESUME_RECORDING").setPackage(context.packageName)
        val pendingResumeRecording = PendingIntent.getBroadcast(context, 2, resumeRecording, PendingIntent.FLAG_UPDATE_CURRENT)

        val drawPaintRecording = Intent("ACTION_DRAW_PAINT_RECORDING").setPackage(context.packageName)
        val pendingDrawPaintRecording = PendingIntent.getBroadcast(context, 3, drawPaintRecording, PendingIntent.FLAG_UPDATE_CURRENT)

        val stopRecording = Intent("ACTION_STOP_RECORDING").setPackage(context.packageName)
        val pendingStopRecording = PendingIntent.getBroadcast(context, 4, stopRecording, PendingIntent.FLAG_UPDATE_CURRENT)

        //Init Controller collapsed
        val collapsedRemoteViews = buildRemoteViews(false)

        //HANDLE LOGIC PAUSE
        if (state == 1) {

            // Pause and resume buttons appear only when recordingEngine is 1 or on Nougat and
            // later; otherwise both are hidden.
            if (settings.recordingEngine == 1 || ScreenUtils.isNougatOrLater) {
                collapsedRemoteViews.setViewVisibility(R.id.btnResumeRecording, View.GONE)
                collapsedRemoteViews.setViewVisibility(R.id.btnPauseRecording, View.VISIBLE)
                collapsedRemoteViews.setOnClickPendingIntent(R.id.btnPauseRecording, pendingPauseRecording)
            } else {
                collapsedRemoteViews.setViewVisibility(R.id.btnResumeRecording, View.GONE)
                collapsedRemoteViews.setViewVisibility(R.id.btnPauseRecording, View.GONE)
            }

            // Without stopRecordingByNotification the stop button gets no click action.
            if (settings.stopRecordingByNotification) {
                collapsedRemoteViews.setOnClickPendingIntent(R.id.btnStopRecording, pendingStopRecording)
            }

        } else if (state == 2) {

            if (settings.recordingEngine == 1 || ScreenUtils.isNougatOrLater) {
                collapsedRemoteViews.setViewVisibility(R.id.btnResumeRecording, View.VISIBLE)
                collapsedRemoteViews.setViewVisibility(R.id.btnPauseRecording, View.GONE)
                collapsedRemoteViews.setOnClickPendingIntent(R.id.btnResumeRecording, pendingResumeRecording)
            } else {
                collapsedRemoteViews.setViewVisibility(R.id.btnResumeRecording, View.GONE)
                collapsedRemoteViews.setViewVisibility(R.id.btnPauseRecording, View.GONE)
            }

            if (settings.stopRecordingByNotification) {
                collapsedRemoteViews.setOnClickPendingIntent(R.id.btnStopRecording, pendingStopRecording)
            }
        }

        //HANDLE PAINT
        collapsedRemoteViews.setOnClickPendingIntent(R.id.btnPaint, pendingDrawPaintRecording)

        //Init Controller expanded
        val expandedRemoteViews = buildRemoteViews(true)

        // Shows the final, possibly swapped size, for example Recording 1080x1920.
        expandedRemoteViews.setTextViewText(R.id.txtControlRecordingContent, context.getString(R.string.recording) + " " + videoWidth + "x" + videoHeight)

        //HANDLE LOGIC PAUSE
        if (state == 1) {

            // The expanded layout has no else branch, so when this check fails its buttons keep
            // the visibility from the layout resource.
            if (settings.recordingEngine == 1 || ScreenUtils.isNougatOrLater) {
                expandedRemoteViews.setViewVisibility(R.id.btnResumeRecording, View.GONE)
                expandedRemoteViews.setViewVisibility(R.id.btnPauseRecording, View.VISIBLE)
                expandedRemoteViews.setOnClickPendingIntent(R.id.btnPauseRecording, pendingPauseRecording)
            }

            if (settings.stopRecordingByNotification) {
                expandedRemoteViews.setOnClickPendingIntent(R.id.btnStopRecording, pendingStopRecording)
            }

        } else if (state == 2) {

            if (settings.recordingEngine == 1 || ScreenUtils.isNougatOrLater) {
                expandedRemoteViews.setViewVisibility(R.id.btnResumeRecording, View.VISIBLE)
                expandedRemoteViews.setViewVisibility(R.id.btnPauseRecording, View.GONE)
                expandedRemoteViews.setOnClickPendingIntent(R.id.btnResumeRecording, pendingResumeRecording)
            }

            if (settings.stopRecordingByNotification) {
                expandedRemoteViews.setOnClickPendingIntent(R.id.btnStopRecording, pendingStopRecording)
            }

        }

        //HANDLE PAINT
        expandedRemoteViews.setOnClickPendingIntent(R.id.btnPaint, pendingDrawPaintRecording)

        val channelName = context.getString(R.string.floating_toolbox_channel_name)


        // This channel ID must match the one created below so the notification lands in the
        // low-importance channel.
        val notificationBuilder = NotificationCompat.Builder(context, "com.example.screenrecorder")

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_av_videocam)
        notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

        notificationBuilder.setCustomContentView(collapsedRemoteViews) //Collapsed style
        notificationBuilder.setCustomBigContentView(expandedRemoteViews) //Expanded style

        val notification = notificationBuilder.build()

        // The channel is created on every update; creating one with an existing ID adds no second
        // channel. No sound or vibration keeps frequent updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("com.example.screenrecorder", channelName, NotificationManager.IMPORTANCE_LOW)
            channel.setSound(null, null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        val instance = ScreenRecorderService.getInstance()
        // The foreground notification is re-posted under the same id each time, replacing the
        // previous one. getInstance must return a running service, or the !! throws.
        instance!!.startForeground(1236, notification)
    }

    private fun buildRemoteViews(isExpanded: Boolean): RemoteViews {
        var isChangeColor = false

        //Older OPPO and Huawei systems get the white layouts
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            // The white layouts are chosen for one maker up to API 22 and another up to API 23;
            // every other device gets the default layouts.
            isChangeColor = (Build.MANUFACTURER.toLowerCase().contains("oppo")
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    || (Build.MANUFACTURER.toLowerCase().contains("huawei")
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
        }

        return if (isChangeColor) {
            if (isExpanded) RemoteViews(context.packageName, R.layout.custom_menu_controller_notification_big_white)
            else RemoteViews(context.packageName, R.layout.custom_menu_controller_notification_small_white)

        } else {
            if (isExpanded) RemoteViews(context.packageName, R.layout.custom_menu_controller_notification_big)
            else RemoteViews(context.packageName, R.layout.custom_menu_controller_notification_small)

        }
    }

    /**
     * Replaces any earlier listener; only one receives pause and resume calls.
     */
    fun setCallListener(callListener: CallListener) {
        this.callListener = callListener
    }
}
