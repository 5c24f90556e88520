package com.drareren.screenrecorder.service

import android.content.Context
import com.drareren.screenrecorder.service.job.VideoWorkScheduler
import com.drareren.screenrecorder.util.ScreenUtils

class MediaRecordingController(context: Context) : RecordingController(context), RecordingController.CallListener {

    private val outputFiles = mutableListOf<String>()

    // only the first segment acquires the projection
    private var firstSegment = true

    init {
        setCallListener(this)
    }

    /**
     * Only the first segment sets state 1 and acquires the projection. Later segments reuse it and
     * only rebuild the recorder.
     */
    override fun start() {
        if (firstSegment) {
            firstSegment = false
            updateState(1)

            setupMediaRecorder()

            acquireMediaProjection()

            startScreenRecord()
        } else {
            setupMediaRecorder()

            startScreenRecord()
        }

        // Every started segment's path is recorded, and saveOutputFiles hands the whole list to the
        // save job.
        outputFiles.add(outputFile!!.absolutePath)
    }

    fun resumeRecording() {
        // On Nougat and later the paused recorder resumes. Earlier versions start a new segment
        // file instead.
        if (ScreenUtils.isNougatOrLater) {
            mediaRecorder!!.resume()
        } else {
            start()
        }
    }

    fun pauseRecording() {

        // Nougat and later can pause in place. Earlier versions reset the recorder and drop the
        // virtual display, so they need a new segment.
        if (ScreenUtils.isNougatOrLater) {
            mediaRecorder!!.pause()
        } else {
            cleanup()
            this.releaseVirtualDisplay()
        }

    }

    // The reset recorder is released and dropped, so Stop while paused has nothing to stop and
    // setupMediaRecorder makes a new one on Resume.
    private fun cleanup() {
        if (mediaRecorder != null) {
            mediaRecorder!!.reset()
            mediaRecorder!!.release()
        }
        mediaRecorder = null
    }

    override fun onPauseRecording() {
        pauseRecording()
    }

    override fun onResumeRecording() {
        resumeRecording()
    }

    fun saveOutputFiles() {
        val folderVideoPath = documentFile?.uri?.toString()
        val currentVideoPath = outputFile?.absolutePath

        VideoWorkScheduler.enqueueSaveVideo(currentVideoPath, folderVideoPath, outputFiles.toTypedArray())
    }
}
