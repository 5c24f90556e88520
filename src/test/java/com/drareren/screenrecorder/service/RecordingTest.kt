/*
 * Exercises ScreenRecorderService and its controls end to end on Robolectric. This covers consent
 * through ScreenRecordSupportActivity, the recorder's settings, the overlays, pausing, painting,
 * every stop source, saving to the media store and database, and the camera previews. Helpers play
 * the system: consent fakes the projection binder, startService starts the service the activity
 * asked for, startRecording waits out the countdown until the recorder runs, and assertStopAsked
 * checks a stop request before destroying the service. Private fields are read by name through
 * reflection, so renaming them breaks these tests.
 */
package com.drareren.screenrecorder.service

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.compat.Compatibility
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.util.Size
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.FrameLayout
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.drareren.screenrecorder.TestMediaProvider
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.waitFor
import com.hardware.screenrecorder.R
import com.larswerkman.holocolorpicker.ColorPicker
import kotlinx.coroutines.experimental.Job
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingTest.PausingMediaRecorder::class])
class RecordingTest {

    /** ShadowMediaRecorder leaves pause and resume out. */
    @Implements(MediaRecorder::class)
    class PausingMediaRecorder : ShadowMediaRecorder() {
        /**
         * Flipped only by the shadowed pause and resume; the tests read it to see whether the
         * recorder is paused.
         */
        var paused = false

        @Implementation
        protected fun pause() { paused = true }

        @Implementation
        protected fun resume() { paused = false }

        /** As on a device, stop() throws unless the recorder is recording. */
        @Implementation
        override fun stop() { check(state == STATE_RECORDING) { "stop() called in state $state" }; super.stop() }

        /** As on a device, prepare() throws without an output file. */
        @Implementation
        override fun prepare() { if (outputPath == null && outputFileDescriptor == null) throw IOException("No valid output file"); super.prepare() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore.getInstance(app)
    /**
     * Set by the fake projection's stop call; tests clear it before each run they check.
     */
    private var projectionStopped = false

    private fun dropServiceInstances() {
        // Cleared before and after every test, so no test finds a service instance left by
        // another.
        ReflectionHelpers.setStaticField(ScreenRecorderService::class.java, "instance", null)
        ReflectionHelpers.setStaticField(MenuControllerService::class.java, "instance", null)
    }

    @Before
    fun setUp() {
        dropServiceInstances()
        // What the manifest's WorkManagerInitializer does in a new process (Robolectric creates no providers)
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build(), true))
        // Off on a device for an app that targets 28 (MediaProjection's callback rule of Android 14)
        Compatibility.setBehaviorChangeDelegate(object : Compatibility.BehaviorChangeDelegate {
            // Every other change stays enabled.
            override fun isChangeEnabled(changeId: Long) = changeId != 269849258L
        })
    }

    @After
    fun tearDown() {
        // Undone so the overrides do not reach other test classes in the same process.
        Compatibility.clearBehaviorChangeDelegate()
        WorkManagerImpl.setDelegate(null)
        dropServiceInstances()
    }

    /** The consent screen's answer: the system puts its projection's binder in the result. */
    private fun consent(): Intent {
        val binder = Binder()
        // A dynamic proxy answers every IMediaProjection call. asBinder returns its binder, stop
        // records that the app ended the projection, and boolean queries answer true. Int calls
        // echo their first argument or 0, and everything else returns null.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when {
                m.name == "asBinder" -> binder
                m.name == "stop" -> { projectionStopped = true; null }
                m.returnType == Boolean::class.javaPrimitiveType -> true
                m.returnType == Int::class.javaPrimitiveType -> args?.firstOrNull() ?: 0
                else -> null
            }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface return the proxy, so the app's asInterface on
        // this binder gets it directly without IPC.
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
    }

    /** The record button's intent; the screen it opens answers with the given result. */
    private fun launchRecord(resultCode: Int, data: Intent?): Intent {
        val intent = Intent(app, ScreenRecordSupportActivity::class.java).putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, 1)
        val activity = Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, intent).setup().get()
        // The activity asked with startActivityForResult; its request is answered with the given
        // result, and the activity must finish either way.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        assertTrue(activity.isFinishing)
        // Returns the screen the activity asked for, so callers can tell consent from the
        // overlay-permission settings.
        return request.intent
    }

    /** With consent given, the test starts the service the app asked for, as the system would. */
    private fun startService(): ServiceController<ScreenRecorderService> {
        // Overlay permission is granted first; without it the activity asks for that permission
        // instead of consent.
        ShadowSettings.setCanDrawOverlays(true)
        launchRecord(Activity.RESULT_OK, consent())
        // peekNextStartedService leaves the intent queued; startCommand passes flags 0 and start
        // id 1.
        return Robolectric.buildService(ScreenRecorderService::class.java, shadowOf(app).peekNextStartedService()).create().startCommand(0, 1)
    }

    private fun startRecording() = startService().also { service ->
        ShadowLooper.idleMainLooper(settings.countDownTime * 1000L, TimeUnit.MILLISECONDS)
        // The recorder starts on a background dispatcher, so the poll uses 0 ms steps and allows
        // 20 s of real time.
        waitFor(0, 20000) { recorder(service)?.state == ShadowMediaRecorder.STATE_RECORDING }
        // The overlays follow on the main thread once the recorder has started.
        awaitRecordingJob(service)
    }

    /** Waits until the service's recording coroutine (start, then notification and overlays) has ended. */
    private fun awaitRecordingJob(service: ServiceController<ScreenRecorderService>) =
            waitFor(0, 20000) { ReflectionHelpers.getField<Job?>(service.get(), "recordingJob")?.isCompleted == true }

    /** The system's part once the app asks to stop the service (stopService or stopSelf). */
    private fun assertStopAsked(service: ServiceController<ScreenRecorderService>) {
        // Runs pending main-thread work so the stop request reaches the shadows.
        idle()
        // Either a stopService naming this service or stopSelf counts as the request.
        assertTrue(shadowOf(app).nextStoppedService?.component?.className == ScreenRecorderService::class.java.name
                || shadowOf(service.get()).isStoppedBySelf)
        // The controller does the system's next step and destroys the service, running onDestroy.
        service.destroy()
    }

    private fun recorder(service: ServiceController<ScreenRecorderService>): PausingMediaRecorder? {
        // Goes through the service's RecordingController to its MediaRecorder; gives null while no
        // MediaRecorder exists, such as during a countdown.
        val controller = ReflectionHelpers.getField<RecordingController>(service.get(), "screenRecorder")
        // The cast holds because the class-level @Config installs PausingMediaRecorder for
        // MediaRecorder.
        return ReflectionHelpers.getField<MediaRecorder?>(controller, "mediaRecorder")?.let { shadowOf(it) as PausingMediaRecorder }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the app's database directly, giving one video_link per row in table order.
     */
    private fun videoLinks() = AppDatabase.getDatabase(app).openHelper.readableDatabase
            .query("SELECT video_link FROM tbl_video").use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * Searches every view the window manager shadow holds, so any overlay window can be found by a
     * child id; null when none has it.
     */
    private fun overlay(id: Int): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl)
            .views.mapNotNull { it.findViewById<View>(id) }.firstOrNull()

    private fun notificationButton(service: ServiceController<ScreenRecorderService>, id: Int): View =
            shadowOf(service.get()).lastForegroundNotification.bigContentView.apply(app, FrameLayout(app)).findViewById<View>(id)!!

    private fun clickInNotification(service: ServiceController<ScreenRecorderService>, id: Int) {
        notificationButton(service, id).performClick()
        // The click's intent is handled on the main looper, so it is idled.
        idle()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun drag(view: View, dx: Float, dy: Float) {
        // Down, one move and up; drag(v, 30f, 40f) runs from (100, 100) to (130, 140).
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(view, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy)
        touch(view, MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
    }

    /** Records with the Camera2 preview of one back camera whose surface the test makes available; returns the preview's camera lock. */
    private fun startCamera2Preview(cameraId: Int, map: StreamConfigurationMap?): Semaphore {
        // Countdown 0 starts recording at once; the Camera2 path and the camera setting are stored
        // before the service reads them.
        settings.apply { countDownTime = 0; enableShowCamera = true; enableCamera2Api = true; this.cameraId = cameraId }
        // Registers a back-facing camera "0"; with map null its characteristics carry no stream
        // configuration map.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            map?.let { m -> shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, m) }
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        val service = startRecording()
        (overlay(R.id.surfaceView) as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 100, 100)
        // Returns the preview's cameraLock semaphore, so tests can see whether the open released
        // it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "cameraPreview"), "cameraLock")
    }

    private fun installFrontCamera() {
        // Declares the camera feature and one front camera at index 0 for the older Camera API.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.camera", true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    @Test
    fun consentStartsTheRecordingWithTheSettingsAndOverlays() {
        val directory = File(app.getExternalFilesDir(null), "videos")
        // The asserts below show how these come out: "1280x720" becomes width 720 and height 1280,
        // videoBitRate 4 becomes 4000000, and videoEncoder 1 becomes MPEG_4_SP.
        settings.apply {
            countDownTime = 2; videoSize = "1280x720"; videoBitRate = 4; videoFrameRate = 24; videoEncoder = 1
            fileNameFormat = "yyyyMMdd"; videoDirectory = directory.path
            enableMagicButton = true; simpleEnableMagicButton = true; showText = true; showLogo = true; enableShowCamera = true
        }
        installFrontCamera()
        val service = startService()

        // The service is in the foreground as soon as its start command returns, before the
        // countdown.
        assertEquals(1236, shadowOf(service.get()).lastForegroundNotificationId)
        // With countdown 2 the overlay shows "2", then "1" after one second of looper time.
        for (seconds in listOf("2", "1")) {
            idle()
            // The shown count is read from the view's private mTitleText field.
            assertEquals(seconds, ReflectionHelpers.getField(overlay(R.id.txtCountDownTime), "mTitleText"))
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        }
        // Waits in real time for the logo overlay before the recorder's settings are read.
        waitFor(0, 20000) { overlay(R.id.logoImage) != null }

        val recorder = recorder(service)!!
        assertEquals(listOf(ShadowMediaRecorder.STATE_RECORDING, 720, 1280, 4000000, 24, MediaRecorder.VideoEncoder.MPEG_4_SP, MediaRecorder.AudioSource.MIC),
                recorder.run { listOf(state, videoWidth, videoHeight, videoEncodingBitRate, videoFrameRate, videoEncoder, audioSource) })
        // The file name is today's date in the fileNameFormat pattern plus ".mp4", inside
        // videoDirectory.
        assertEquals(File(directory, SimpleDateFormat("yyyyMMdd").format(Date()) + ".mp4").path, recorder.outputPath)
        // The projection's virtual display is found by its name, and its size must match the
        // recorder's.
        val display = (app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.single { it.name == "ScreenRecorder" }
        assertEquals(Point(720, 1280), Point().also { display.getRealSize(it) })

        // The countdown overlay is gone, and each enabled overlay is present: magic button,
        // duration, banner and camera.
        assertNull(overlay(R.id.txtCountDownTime))
        for (id in listOf(R.id.btnOpenMagicButton, R.id.txtCountDuration, R.id.bannerTextPreview, R.id.surfaceView)) {
            assertNotNull(overlay(id))
        }
    }

    @Test
    fun refusedConsentOrOverlayPermissionStartsNothing() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the activity opens the overlay-permission settings and starts
        // no service, even with consent given.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, launchRecord(Activity.RESULT_OK, consent()).action)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        // A cancelled consent shows the user_cancelled toast and starts no service.
        launchRecord(Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationPausesResumesPaintsAndStops() {
        // Installs TestMediaProvider so the saved video can be inserted into the media store.
        TestMediaProvider.install()
        settings.countDownTime = 0
        val service = startRecording()
        val recorder = recorder(service)!!

        // Each button hides itself in the rebuilt notification, so visibility is read from the
        // notification posted after the click.
        clickInNotification(service, R.id.btnPauseRecording)
        assertTrue(recorder.paused)
        assertEquals(View.GONE, notificationButton(service, R.id.btnPauseRecording).visibility)
        clickInNotification(service, R.id.btnResumeRecording)
        assertFalse(recorder.paused)
        assertEquals(View.GONE, notificationButton(service, R.id.btnResumeRecording).visibility)

        repeat(2) { clickInNotification(service, R.id.btnPaint) }
        val drawView = overlay(R.id.drawView)!!
        // The list is read once; the later size checks rely on the view changing this same list.
        val strokes = ReflectionHelpers.getField<List<*>>(drawView, "strokes")
        // One drag adds one stroke, and undo removes it.
        drag(drawView, 30f, 40f)
        assertEquals(1, strokes.size)
        overlay(R.id.btnUndo)!!.performClick()
        assertEquals(0, strokes.size)
        overlay(R.id.btnChangeColor)!!.performClick()
        // The color button opens an AlertDialog holding a ColorPicker; confirming stores the
        // picked color as paintColor.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val picker = dialog.findViewById<ColorPicker>(R.id.picker)!!.apply { color = Color.BLUE }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(picker.color, settings.paintColor)
        overlay(R.id.btnClosePaint)!!.performClick()
        // Closing paint removes the draw overlay.
        assertNull(overlay(R.id.drawView))

        // Before Android 7, Pause resets the recorder; Stop while paused saves what was recorded.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        clickInNotification(service, R.id.btnPauseRecording)
        clickInNotification(service, R.id.btnStopRecording)
        assertStopAsked(service)
        // After the stop the recorder is released, and one video row is written in the background.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        waitFor(0, 20000) { videoLinks().size == 1 }
    }

    @Test
    fun everyStopSourceStopsAndTheVideoIsSaved() {
        TestMediaProvider.install()
        // Shake stopping and the magic button are on for all three stop sources.
        settings.apply { countDownTime = 0; stopByShake = true; enableMagicButton = true }
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
        // The floating menu service runs throughout, and its overlayController's menu shows what
        // each stop does to it.
        val menu = Robolectric.buildService(MenuControllerService::class.java).create().startCommand(0, 1).get().overlayController!!

        // Three stop sources: the quick-settings tile click, an accelerometer event with x 40, and
        // a screen-off broadcast.
        val stops = listOf(
                { Robolectric.buildService(RecorderTileService::class.java).create().get().onClick() },
                { shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(40f, 0f, 0f)).build()) },
                { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) })
        val saved = stops.mapIndexed { i, stop ->
            settings.showFloatingToolbox = i == 0
            // The menu is hidden before each run, so its visibility afterwards shows what the stop
            // did.
            menu.menuLayout!!.visibility = View.GONE
            projectionStopped = false
            val service = startRecording()
            val recorder = recorder(service)!!
            // Writes distinct content to each run's output file.
            val output = File(recorder.outputPath).apply { writeText("video $i") }
            stop()
            assertStopAsked(service)
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
            assertTrue(projectionStopped)
            assertNull(overlay(R.id.btnOpenMagicButton))
            if (i == 0) assertEquals(View.VISIBLE, menu.menuLayout!!.visibility)
            else assertEquals(MenuControllerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // Each run's output path is collected to compare with the saved rows.
            output.path
        }

        // A stop during a 3 s countdown must end the projection and must leave neither a recorder
        // nor the countdown overlay behind.
        settings.countDownTime = 3
        projectionStopped = false
        val counting = startService()
        clickInNotification(counting, R.id.btnStopRecording)
        assertStopAsked(counting)
        assertTrue(projectionStopped)
        // Runs the rest of the countdown and allows 200 ms of real time, so a recorder created
        // late would be seen.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        Thread.sleep(200)
        assertNull(recorder(counting))
        assertNull(overlay(R.id.txtCountDownTime))

        // Resolves a stored video_link through the media provider to its _data file path.
        fun path(link: String) = app.contentResolver.query(Uri.parse(link), arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
        // The counting run saves nothing: only the three recordings' rows appear, matching their
        // files.
        waitFor(0, 20000) { videoLinks().size == 3 }
        assertEquals(saved.toSet(), videoLinks().map(::path).toSet())

        // Granted so MainActivity can load its video list.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)!!
        // The adapter counts one row more than the three videos.
        waitFor(0, 20000) { list.adapter!!.itemCount == 3 + 1 }

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The saved-video notification 1234 carries share and then delete, in that order.
        val (share, delete) = notifications.getNotification(1234).actions.map { it.actionIntent }
        share.send()
        idle()
        val shareIntent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shareIntent.action)
        // The shared stream must be one of the stored video links.
        val shared = shareIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()
        val links = videoLinks()
        assertTrue(shared in links)
        // Delete cancels the notification and removes exactly the shared video's row, leaving the
        // others in order.
        delete.send()
        idle()
        assertNull(notifications.getNotification(1234))
        assertEquals(links - shared, videoLinks())
    }

    @Test
    fun anUnavailableStorageFolderEndsTheRecordingAndReleasesAll() {
        // Storage type 1 with a document tree uri that nothing in the test serves.
        settings.apply { countDownTime = 0; locationStorageType = 1; externalStorageUri = "content://com.android.externalstorage.documents/tree/primary%3AMovies" }
        val service = startService()
        // Only the job is awaited. The failing start must still lead to a stop request, a released
        // recorder and a stopped projection.
        awaitRecordingJob(service)
        val recorder = recorder(service)!!
        assertStopAsked(service)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertTrue(projectionStopped)
    }

    @Test
    fun unprocessedSoundBeforeAndroid7TakesTheMicrophone() {
        // A one-second countdown leaves time to change SDK_INT before the recorder is set up;
        // audioSource 1 is the setting under test.
        settings.apply { countDownTime = 1; audioSource = 1 }
        val service = startService()
        // Android 6 from the countdown on (the consent screen runs on the host's version)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        // Runs the one-second countdown.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        awaitRecordingJob(service)
        // On Android 6 this setting ends up recording from the microphone.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder(service)!!.audioSource)
    }

    @Test
    fun camera2PreviewOfAMissingFrontCameraTakesTheOnlyOneAndFreesItsLock() {
        // The front camera (setting 0) is asked for; the back one lacks its stream configuration map
        assertEquals(1, startCamera2Preview(0, null).availablePermits())
    }

    @Test
    fun camera2PreviewRestartsOnRotationWhileItsCameraOpens() {
        // Camera setting 1, and a back camera with one 1280x720 output size.
        val lock = startCamera2Preview(1, StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).build())
        // As the restart's closeCamera does, the main thread waits for the open to report back
        assertTrue(lock.tryAcquire(5, TimeUnit.SECONDS))
        lock.release()
        // A configuration change restarts the preview; the lock must become free again once the
        // new open reports back.
        ScreenRecorderService.getInstance()!!.onConfigurationChanged(app.resources.configuration)
        assertTrue(lock.tryAcquire(5, TimeUnit.SECONDS))
    }

    @Test
    fun magicButtonExpandsSendsItsActionsAndKeepsItsPlace() {
        settings.apply { countDownTime = 0; enableMagicButton = true }
        val service = startRecording()
        val recorder = recorder(service)!!
        // rootView is the magic button's window, which receives the touches.
        val button = overlay(R.id.btnOpenMagicButton)!!.rootView
        val controls = button.findViewById<View>(R.id.magicButtonControlLayout)!!
        // A down and an up at one spot make a tap; 500 ms of looper time lets the expand or
        // collapse finish.
        fun tap() {
            touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
            touch(button, MotionEvent.ACTION_UP, 5f, 5f)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        // Opens the controls, clicks one visible action, and checks that the controls collapse
        // again.
        fun tapThen(id: Int) {
            tap()
            assertEquals(View.VISIBLE, controls.visibility)
            button.findViewById<View>(id)!!.apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            idle()
            assertEquals(View.GONE, controls.visibility)
        }

        tap()
        assertEquals(View.VISIBLE, controls.visibility)
        tap()
        assertEquals(View.GONE, controls.visibility)
        tapThen(R.id.btnPauseRecording)
        assertTrue(recorder.paused)
        tapThen(R.id.btnResumeRecording)
        assertFalse(recorder.paused)
        tapThen(R.id.btnPaint)
        assertNotNull(overlay(R.id.drawView))

        val params = button.layoutParams as WindowManager.LayoutParams
        // The stored position is the window's x and y moved by the drag: from (200, 300), a drag
        // of (-60, 40) stores (140, 340).
        val moved = Point(params.x - 60, params.y + 40)
        drag(button, -60f, 40f)
        assertEquals(moved, Point(settings.lastXPositionOfMagicButton, settings.lastYPositionOfMagicButton))
        // Once locked, a further drag leaves the stored position unchanged.
        settings.lockPositionMagicButton = true
        drag(button, -60f, 40f)
        assertEquals(moved, Point(settings.lastXPositionOfMagicButton, settings.lastYPositionOfMagicButton))

        // The stop action must also ask the service to stop.
        tapThen(R.id.btnStopRecording)
        assertStopAsked(service)
    }

    @Test
    fun bannerLogoAndCameraKeepTheirDraggedPlaceUnlessLocked() {
        settings.apply { countDownTime = 0; showText = true; showLogo = true; enableShowCamera = true }
        installFrontCamera()
        startRecording()

        // Each entry holds an overlay id, a reader for its stored position and the switch that
        // locks it.
        val places = listOf(
                Triple(R.id.bannerTextPreview, { Point(settings.lastXPositionOfBanner, settings.lastYPositionOfBanner) }, { settings.lockPositionBannerText = true }),
                Triple(R.id.logoImage, { Point(settings.lastXPositionOfLogo, settings.lastYPositionOfLogo) }, { settings.lockPositionLogo = true }),
                Triple(R.id.surfaceView, { Point(settings.lastXPositionOfCamera, settings.lastYPositionOfCamera) }, { settings.lockPositionCamera = true }))
        for ((id, stored, lock) in places) {
            val window = overlay(id)!!.rootView
            val params = window.layoutParams as WindowManager.LayoutParams
            val moved = Point(params.x + 50, params.y + 70)
            // A drag by (50, 70) must store the window's position moved by that much; after
            // locking, a second drag must not change it.
            drag(window, 50f, 70f)
            assertEquals(moved, stored())
            lock()
            drag(window, 50f, 70f)
            assertEquals(moved, stored())
        }
    }
}
