/*
 * Does save-or-merge work as a WorkManager Worker. It reads the three keys from inputData and
 * either hands outputFile to ScreenUtils.saveVideo, or merges the existing temporaries into a new
 * timestamped file in the video directory. It then deletes those temporaries and saves the merged
 * file. The work runs synchronously inside doWork.
 */
package com.drareren.screenrecorder.service.job

import android.text.TextUtils
import androidx.work.Worker
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.VideoMerger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// WorkManager 1.0.0-alpha02 names doWork's result Worker.WorkerResult
typealias Result = Worker.WorkerResult

internal class SaveVideoWorker : Worker() {

    override fun doWork(): Result {

        val outputFile = inputData.getString("OUTPUT_FILE_EXTRA", null)

        val sdCardLink = inputData.getString("SDCARD_LINK_EXTRA", null)

        val listTempVideo = inputData.getStringArray("LIST_TEMP_VIDEO_EXTRA")

        // An empty array matches neither branch, so nothing is saved, yet the work still reports
        // SUCCESS.
        if (listTempVideo != null) {
            if (listTempVideo.size == 1) {
                copyToSdCard(outputFile, sdCardLink)
            } else if (listTempVideo.size > 1) {
                mergeVideos(sdCardLink, listTempVideo.toMutableList())
            }
        } else {
            copyToSdCard(outputFile, sdCardLink)
        }

        // No path returns FAILURE or RETRY; each completed run is reported as a success.
        return Result.SUCCESS
    }

    private fun copyToSdCard(outputFile: String?, sdCardLink: String?) {
        if (!TextUtils.isEmpty(outputFile)) {
            ScreenUtils.saveVideo(outputFile!!, sdCardLink, true)
        }
    }

    /**
     * listTempVideo is pruned in place, so the merge and the deletions both see only the files
     * that existed at the check.
     */
    private fun mergeVideos(sdCardLink: String?, listTempVideo: MutableList<String>) {

        // walk backwards so a removal does not shift entries not yet checked
        for (i in listTempVideo.indices.reversed()) {
            val file = File(listTempVideo[i])
            if (!file.exists()) {
                listTempVideo.removeAt(i)
            }
        }

        val settingsStore = SettingsStore.getInstance(applicationContext)

        val simpleDateFormat = SimpleDateFormat(settingsStore.fileNameFormat + "'.mp4'", Locale.getDefault())

        val newFile = File(settingsStore.videoDirectory, simpleDateFormat.format(Date()))
        VideoMerger.appendVideos(listTempVideo, newFile.absolutePath)

        for (path in listTempVideo) {
            ScreenUtils.deleteVideoFile(path)
        }

        copyToSdCard(newFile.absolutePath, sdCardLink)
    }
}
