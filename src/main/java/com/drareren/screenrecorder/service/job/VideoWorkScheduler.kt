/*
 * Packs the output path, link and temporary list into WorkManager Data under the keys
 * SaveVideoWorker reads. It then enqueues one run of that worker with no initial delay.
 */
package com.drareren.screenrecorder.service.job

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal object VideoWorkScheduler {

    fun enqueueSaveVideo(
            outputFilePath: String?,
            sdCardLink: String?,
            listTempVideo: Array<String>?) {

        val data = mapOf("OUTPUT_FILE_EXTRA" to outputFilePath,
                "SDCARD_LINK_EXTRA" to sdCardLink,
                "LIST_TEMP_VIDEO_EXTRA" to listTempVideo)

        // Each call builds and enqueues a separate request; repeated saves are not deduplicated.
        val saveVideoWorkRequest = OneTimeWorkRequest.Builder(SaveVideoWorker::class.java)
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putAll(data).build())
                .build()

        WorkManager.getInstance().enqueue(saveVideoWorkRequest)
    }
}
