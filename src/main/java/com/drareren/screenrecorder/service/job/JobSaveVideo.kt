/*
 * Runs as a JobService that reads an output path, a destination link and a list of temporary
 * recordings from the job extras. On a coroutine it either hands the output file to
 * ScreenUtils.saveVideo, or first merges the existing temporaries into a new timestamped file. It
 * then reports the job finished without asking for a reschedule.
 */
package com.drareren.screenrecorder.service.job

import android.app.job.JobParameters
import android.app.job.JobService
import android.text.TextUtils
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.VideoMerger
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JobSaveVideo : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {

        val extras = params.extras

        val outputFile = extras.getString("OUTPUT_FILE_EXTRA")

        val sdCardLink = extras.getString("SDCARD_LINK_EXTRA")

        val listTempVideo = extras.getStringArray("LIST_TEMP_VIDEO_EXTRA")

        launch(AppDispatchers.defaultDispatcher) {

            // A null list or a one-entry list sends outputFile straight through. An empty list
            // saves nothing and only finishes the job.
            if (listTempVideo != null) {
                if (listTempVideo.size == 1) {
                    copyToSdCard(outputFile, sdCardLink)
                } else if (listTempVideo.size > 1) {
                    mergeVideos(sdCardLink, listTempVideo.toMutableList())
                }
            } else {
                copyToSdCard(outputFile, sdCardLink)
            }
            jobFinished(params, false)
        }

        // True keeps the job running until the launched coroutine reports it finished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false asks the system not to reschedule a stopped job, and the launched
        // coroutine is not cancelled here.
        return false
    }

    private fun copyToSdCard(outputFile: String?, sdCardLink: String?) {
        if (!TextUtils.isEmpty(outputFile)) {
            ScreenUtils.saveVideo(outputFile!!, sdCardLink, true)
        }
    }

    private fun mergeVideos(sdCardLink: String?, listTempVideo: MutableList<String>) {

        // walk backwards so a removal does not shift entries not yet checked
        for (i in listTempVideo.indices.reversed()) {
            val file = File(listTempVideo[i])
            if (!file.exists()) {
                listTempVideo.removeAt(i)
            }
        }

        val settingsStore = SettingsStore.getInstance(applicationContext)

        // The quoted '.mp4' is literal text in the pattern, so the name is the formatted current
        // time followed by .mp4.
        val simpleDateFormat = SimpleDateFormat(settingsStore.fileNameFormat + "'.mp4'", Locale.getDefault())

        val newFile = File(settingsStore.videoDirectory, simpleDateFormat.format(Date()))
        VideoMerger.appendVideos(listTempVideo, newFile.absolutePath)

        // Only the temporaries that still existed are deleted, after the merge has written
        // newFile.
        for (path in listTempVideo) {
            ScreenUtils.deleteVideoFile(path)
        }

        copyToSdCard(newFile.absolutePath, sdCardLink)
    }
}
