/*
 * Checks the save-video path end to end under Robolectric. The first test enqueues work through
 * VideoWorkScheduler and polls the tbl_video row count. It expects a single part to be registered
 * in place and several parts to be merged into one new file in the video directory. The second
 * test calls JobSaveVideo.onStartJob directly and waits for the job to report itself finished.
 * Both install TestMediaProvider first and reuse the recording, seconds and await helpers from
 * TrimVideoActivityTest.
 */
package com.drareren.screenrecorder.service.job

import android.app.job.JobParameters
import android.os.PersistableBundle
import android.provider.MediaStore
import androidx.work.impl.WorkManagerInitializer
import com.drareren.screenrecorder.TestMediaProvider
import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivityTest.Companion.await
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivityTest.Companion.recording
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivityTest.Companion.seconds
import com.drareren.screenrecorder.util.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveVideoWorkerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun savesOneSegmentAndMergesSeveral() {
        val app = RuntimeEnvironment.getApplication()
        TestMediaProvider.install()
        // Output goes to the temporary folder. After the merge, the only file there besides
        // parts[0] is the merged one that the listFiles check picks out.
        SettingsStore.getInstance(app).videoDirectory = tmp.root.path
        // Android creates the manifest's providers, WorkManager's initializer among them, at process
        // start; Robolectric only on demand.
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "com.hardware.screenrecorder.workmanager-init")

        val parts = (1..3).map { recording(File(tmp.root, "part$it.mp4")) }
        val saved = { AppDatabase.getDatabase(app).query("SELECT _id FROM tbl_video", null).use { it.count } }

        VideoWorkScheduler.enqueueSaveVideo(parts[0].path, null, arrayOf(parts[0].path))
        await { saved().takeIf { it == 1 } }
        // This is read before the merge, which deletes parts[1] and parts[2]. Each entry is
        // expected to double because both merged parts come from the same helper.
        val each = seconds(parts[1])
        VideoWorkScheduler.enqueueSaveVideo(null, null, arrayOf(parts[1].path, parts[2].path))
        await { saved().takeIf { it == 2 } }

        assertFalse(parts[1].exists() || parts[2].exists())
        val merged = tmp.root.listFiles().single { it != parts[0] }
        assertEquals(each.map { 2 * it }, seconds(merged))
        val media = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_data"), null, null, null)!!
        assertEquals(listOf(parts[0].path, merged.path), media.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })
    }

    @Test
    fun jobServiceHoldsItsJobUntilTheVideoIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        TestMediaProvider.install()
        val part = recording(File(tmp.root, "part.mp4"))
        val job = Robolectric.buildService(JobSaveVideo::class.java).create().get()
        val extras = PersistableBundle().apply { putString("OUTPUT_FILE_EXTRA", part.path) }
        // A JobService returns true from onStartJob when it keeps working after the call returns.
        // Completion is therefore observed through the shadow's isJobFinished flag.
        assertTrue(job.onStartJob(JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null)))
        await { shadowOf(job).isJobFinished.takeIf { it } }
        assertEquals(1, AppDatabase.getDatabase(app).query("SELECT _id FROM tbl_video", null).use { it.count })
    }
}
