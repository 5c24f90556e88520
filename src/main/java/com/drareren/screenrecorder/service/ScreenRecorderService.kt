/*
 * Runs one screen recording session from a start command: it registers a screen-off receiver,
 * optionally listens for shakes, creates the recorder and starts it after an optional countdown.
 * The start itself runs in a coroutine on the main dispatcher, and the recorder's start call moves
 * to the default dispatcher. Overlays are added only after that call returns. stopRecording runs
 * from onDestroy or from other components through the static instance. It cancels pending work,
 * stops and saves the recorder, removes overlays and listeners, and then either shows the floating
 * menu again or stops MenuControllerService.
 */
package com.drareren.screenrecorder.service

import logging.util.Logger
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.CountDownTimer
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import com.drareren.screenrecorder.receiver.ScreenOffReceiver
import com.drareren.screenrecorder.service.camera.CameraPreview
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.windowManager
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class ScreenRecorderService : Service() {

    private lateinit var windowManager: WindowManager

    private var legacyRecorder: RecordingController? = null
    private var screenRecorder: MediaRecordingController? = null

    private var bannerTextOverlay: BannerTextOverlay? = null
    private var logoOverlay: LogoOverlay? = null
    private var countdownDisplay: CountDownOverlay? = null
    private var faceCameraOverlay: FaceCameraOverlay? = null
    private var cameraPreview: CameraPreview? = null

    private lateinit var appSettings: SettingsStore

    private var screenOffReceiver: ScreenOffReceiver? = null

    private var sensorManager: SensorManager? = null
    private var shakeDetector: ShakeDetector? = null

    private var recordingJob: Job? = null
    private var countDownTimer: CountDownTimer? = null

    companion object {
        /**
         * Set on every start command and cleared in onDestroy, so other components can reach the
         * running service through getInstance.
         */
        private var instance: ScreenRecorderService? = null

        fun getInstance(): ScreenRecorderService? {
            return instance
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service is only started, never bound, so any bind attempt throws.
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Each start command runs the whole setup again and overwrites the receiver and recorder
     * fields.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        instance = this

        windowManager = (this as Context).windowManager

        appSettings = SettingsStore.getInstance(this)

        screenOffReceiver = ScreenOffReceiver()
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))

        if (appSettings.stopByShake) {
            startShakeDetection()
        }

        initRecorder()

        startRecording()

        // With START_NOT_STICKY, the system does not recreate the service if it kills it, so a
        // recording is never resumed automatically.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        // The notification is removed and instance is cleared before stopRecording tears down the
        // recorder and overlays.
        stopForeground(true)
        instance = null
        stopRecording()
        super.onDestroy()
    }

    private fun startShakeDetection() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // On a device with no accelerometer, stopByShake does nothing and shakeDetector stays
        // null, so releaseResources skips unregistering.
        if (accelerometer != null) {
            shakeDetector = ShakeDetector()
            shakeDetector?.setListener(object : ShakeDetector.OnShakeListener {

                override fun onShake(count: Int) {
                    handleShake(count)
                }

                private fun handleShake(count: Int) {
                    // Only a count of exactly 1 stops the service; any other count is ignored.
                    // stopSelf leads to onDestroy, which calls stopRecording.
                    when (count) {
                        1 -> stopSelf()
                    }
                }

            })
            sensorManager?.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    // recording engine 0 uses the legacy recorder, any other value the media recorder
    private fun initRecorder() {
        // When isNougatOrLater is true, the media recorder is always used and recordingEngine is
        // ignored. startRecording, beginRecording and setupOverlays repeat this exact branch. They
        // must stay in step with it, or the !! on the recorder that was never created throws.
        if (ScreenUtils.isNougatOrLater) {
            screenRecorder = MediaRecordingController(applicationContext)
            screenRecorder!!.registerActionReceiver()

        } else {
            if (appSettings.recordingEngine == 0) {

                legacyRecorder = RecordingController(applicationContext)
                legacyRecorder!!.registerActionReceiver()

            } else {
                screenRecorder = MediaRecordingController(applicationContext)
                screenRecorder!!.registerActionReceiver()

            }
        }
    }

    private fun startRecording() {
        if (ScreenUtils.isNougatOrLater) {
            // The notification is updated here, before any countdown, and again with the same
            // value in beginRecording once the recorder has started.
            screenRecorder!!.updateNotification(1)
        } else {
            if (appSettings.recordingEngine == 0) {
                legacyRecorder!!.updateNotification(1)

            } else {
                screenRecorder!!.updateNotification(1)
            }
        }

        // countDownTime is in seconds, for example 3 becomes 3000 ms. Zero skips the countdown
        // overlay and timer entirely.
        val countDown = appSettings.countDownTime.toLong() * 1000

        if (countDown != 0L) {

            countdownDisplay = CountDownOverlay(this, windowManager, appSettings)

            // It ticks every 500 ms, so the displayed second is refreshed twice per second.
            countDownTimer = object : CountDownTimer(countDown, 500) {

                override fun onTick(millisUntilFinished: Long) {
                    // This rounds up to whole seconds. With 2400 ms left, (2400 + 999) / 1000 = 3,
                    // and with 1 ms left it shows 1, so 0 is never shown before onFinish.
                    countdownDisplay!!.setCountDownTime((millisUntilFinished + 999) / 1000)
                }

                override fun onFinish() {
                    beginRecording()
                }
            }.start()

        } else {
            beginRecording()
        }
    }

    private fun beginRecording() {
        // This catch only sees errors raised while launching the coroutine. Exceptions inside its
        // body go to AppDispatchers.exceptionHandler instead.
        try {
            recordingJob = launch(AppDispatchers.mainDispatcher + AppDispatchers.exceptionHandler) {
                // When reached from the countdown, this removes its overlay before recording
                // begins.
                countdownDisplay?.dismiss()
                countdownDisplay = null

                if (ScreenUtils.isNougatOrLater) {

                    // start runs off the main thread. If it throws, the notification update and
                    // overlays below are skipped.
                    withContext(AppDispatchers.defaultDispatcher) { screenRecorder!!.start() }

                    screenRecorder!!.updateNotification(1)

                    setupOverlays()

                } else {

                    if (appSettings.recordingEngine == 0) {

                        withContext(AppDispatchers.defaultDispatcher) { legacyRecorder!!.start() }

                        legacyRecorder!!.updateNotification(1)

                        setupOverlays()

                    } else {

                        withContext(AppDispatchers.defaultDispatcher) { screenRecorder!!.start() }

                        screenRecorder!!.updateNotification(1)

                        setupOverlays()

                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(e, "Error init recording -> " + e.message)
            e.printStackTrace()
        }

    }

    private fun setupOverlays() {
        if (ScreenUtils.isNougatOrLater) {
            screenRecorder!!.initOverlayView()
        } else {
            if (appSettings.recordingEngine == 0) {

                legacyRecorder!!.initOverlayView()

            } else {

                screenRecorder!!.initOverlayView()

            }
        }

        if (appSettings.enableShowCamera) {

            // Only one camera view is created, chosen by enableCamera2Api. onConfigurationChanged
            // and releaseResources handle whichever one is non-null.
            if (appSettings.enableCamera2Api) {
                cameraPreview = CameraPreview(this, windowManager, appSettings)
            } else {
                faceCameraOverlay = FaceCameraOverlay(this, windowManager, appSettings)
            }
        }

        if (appSettings.showText) {
            bannerTextOverlay = BannerTextOverlay(this, windowManager, appSettings)
        }

        if (appSettings.showLogo) {
            logoOverlay = LogoOverlay(this, windowManager, appSettings)
        }
    }

    fun stopRecording() {

        // Cancelling the job and the timer keeps a pending countdown or launch from starting the
        // recorder after this stop.
        recordingJob?.cancel()
        countDownTimer?.cancel()

        screenOffReceiver?.let { unregisterReceiver(it) }

        releaseResources()

        // The safe-call chain does nothing if the menu service is not running. Without the
        // floating toolbox, the menu service is stopped instead.
        if (appSettings.showFloatingToolbox) {
            MenuControllerService.instance?.overlayController?.menuLayout?.visibility = View.VISIBLE
        } else {
            val intent = Intent(this, MenuControllerService::class.java)
            stopService(intent)
        }
    }

    private fun releaseResources() {

        // Both stop helpers are called. Only the recorder that initRecorder created is non-null,
        // so the other call does nothing.
        stopLegacyRecorder()

        stopScreenRecorder()

        shakeDetector?.let { sensorManager?.unregisterListener(it) }

        countdownDisplay?.dismiss()

        bannerTextOverlay?.dismiss()

        logoOverlay?.removeOverlay()

        faceCameraOverlay?.removeOverlay()

        cameraPreview?.removePreviewView()
    }

    private fun stopLegacyRecorder() {
        // The action receiver is unregistered first. The output file is handled only after
        // recording has stopped.
        legacyRecorder?.unregisterActionReceiver()
        legacyRecorder?.stopRecording()
        legacyRecorder?.scanOutputFile()
    }

    private fun stopScreenRecorder() {
        screenRecorder?.unregisterActionReceiver()
        screenRecorder?.stopRecording()
        screenRecorder?.saveOutputFiles()
    }

    /**
     * Whichever camera view exists restarts its preview after a configuration change such as
     * rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        faceCameraOverlay?.startPreview()
        cameraPreview?.restartPreview()
    }

}
