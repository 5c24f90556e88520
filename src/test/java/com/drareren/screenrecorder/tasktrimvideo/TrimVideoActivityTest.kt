/*
 * Runs the trim screen under Robolectric against a bundled three-second MP4. It opens the screen
 * empty, from a picked document and from the recordings list, trims a chosen range, and checks the
 * written file, its database row, its media entry, the notification and its place in the list.
 * setUp installs the test media provider, grants storage, camera and audio permissions, and points
 * the video directory at a temporary folder so every output lands there. The companion helpers
 * copy the sample file, measure track lengths with mp4parser and poll the main looper until a
 * value appears.
 */
package com.drareren.screenrecorder.tasktrimvideo

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.drareren.screenrecorder.TestMediaProvider
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.hardware.screenrecorder.R
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrimVideoActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestMediaProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Trim outputs are written to this folder, and the tests list it to find them.
        SettingsStore.getInstance(app).videoDirectory = tmp.root.path
    }

    @Test
    fun opensEmptyFromTheDrawerAndLoadsThePickedOrTheListedVideo() {
        // Registers the recording so the list and the media provider have a first entry, which the
        // test later expects as media id 1.
        ScreenUtils.saveVideo(recording(File(tmp.root, "rec.mp4")).path, null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer's trim entry starts TrimVideoActivity with no video, so the range bar is
        // hidden and the player has no URI.
        main.requireViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_trim_video, 0)
        val empty = open(await { shadowOf(app).nextStartedActivity })
        assertEquals(View.INVISIBLE, empty.requireViewById<View>(R.id.rangeSeekBar).visibility)
        assertNull(shadowOf(empty.requireViewById<VideoView>(R.id.playerView)).videoURIString)

        shadowOf(empty).clickMenuItem(R.id.action_add_video)
        val pick = shadowOf(empty).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The picked document's file is written to external storage so that the URI below resolves
        // to a real video.
        recording(File(Environment.getExternalStorageDirectory(), "picked.mp4"))
        val doc = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:picked.mp4")
        shadowOf(empty).receiveResult(pick, Activity.RESULT_OK, Intent().setData(doc))
        assertLoaded(empty, doc.toString())

        // Waits until the list has bound its first row; the third item of that row's popup opens
        // the trim screen on the video's media URI.
        val row = await { main.requireViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0) }
        row.itemView.requireViewById<View>(R.id.btnPopupMenu).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView as ListView
        popup.performItemClick(null, 2, 0)
        assertLoaded(open(shadowOf(app).nextStartedActivity), "content://media/external/video/media/1")
    }

    @Test
    fun trimWritesTheChosenRangeRegistersItAndListsIt() {
        val source = recording(File(tmp.root, "rec.mp4"))
        ScreenUtils.saveVideo(source.path, null)
        val trim = open(Intent(app, TrimVideoActivity::class.java)
                .putExtra("com.drareren.screenrecorder.TRIM_VIDEO_URI", "content://media/external/video/media/1"))
        // The duration comes from prepare, so the range bar spans 0 to 3 s from here on.
        prepare(trim)
        val bar = trim.requireViewById<RangeSeekBar<Long>>(R.id.rangeSeekBar)
        // The start thumb sits at x 0 until the bar is drawn; dropped mid-bar it reads 1 of 0..3 s.
        val now = SystemClock.uptimeMillis()
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.width / 2f, 10f, 0))
        // The play label shows the selected start, which is now 1 s.
        assertEquals("00:01", trim.requireViewById<TextView>(R.id.iconPlay).text.toString())

        shadowOf(trim).clickMenuItem(R.id.action_trim_video)
        // Waits until the output's row is in the video table, after the source's own row.
        await { videoLinks().size.takeIf { it == 2 } }
        val out = tmp.root.listFiles().single { it != source }
        // Output names are six numeric time fields joined by underscores and ending in _trim.mp4.
        assertTrue(out.name, out.name.matches(Regex("\\d{4}(_\\d\\d){5}_trim\\.mp4")))
        // Trimming 1 to 3 s of a 3 s file leaves each track about 2 s long, within 0.05 s.
        seconds(out).forEach { assertEquals(2.0, it, 0.05) }
        // The new row's link resolves through the media provider to the written file.
        assertEquals(out.path, dataOf(videoLinks()[1]))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().requireViewById<RecyclerView>(R.id.recyclerView)
        await { list.findViewHolderForAdapterPosition(1) }
        // The newest file is listed first, above the source.
        assertEquals(out.name, list.findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<TextView>(R.id.txtRecordTime).text)

        // A second trim writes its own file; output names count whole seconds.
        Thread.sleep(1000)
        shadowOf(trim).clickMenuItem(R.id.action_trim_video)
        await { videoLinks().size.takeIf { it == 3 } }
        // Each of the three rows points to a distinct file that exists.
        assertEquals(3, videoLinks().map { dataOf(it) }.filter { File(it).exists() }.toSet().size)

        // A trim that fails, here as its source is gone, still closes its progress dialog.
        assertTrue(source.delete())
        shadowOf(trim).clickMenuItem(R.id.action_trim_video)
        await { ShadowDialog.getLatestDialog().takeIf { !it.isShowing } }
        // The failed trim adds no row.
        assertEquals(3, videoLinks().size)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(TrimVideoActivity::class.java, intent).setup().get()

    /** Plays the system's part: the video view reports the prepared 3 s video. */
    private fun prepare(activity: TrimVideoActivity) {
        // Every source reports 3000 ms, so the range bar spans 0 to 3 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val view = shadowOf(activity.requireViewById<VideoView>(R.id.playerView))
        // A player prepared on the view's URI is passed to the view's prepared listener, as the
        // system would do.
        val player = MediaPlayer().apply { setDataSource(activity, Uri.parse(view.videoURIString)); prepare() }
        view.onPreparedListener.onPrepared(player)
    }

    private fun assertLoaded(activity: TrimVideoActivity, uri: String) {
        assertEquals(uri, shadowOf(activity.requireViewById<VideoView>(R.id.playerView)).videoURIString)
        prepare(activity)
        val bar = activity.requireViewById<RangeSeekBar<Long>>(R.id.rangeSeekBar)
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar's bounds and its selection are in whole seconds: 0 and 3.
        assertEquals(listOf(0L, 3L, 0L, 3L), listOf(bar.absoluteMinValue, bar.absoluteMaxValue, bar.selectedMinValue, bar.selectedMaxValue))
    }

    /**
     * Reads every stored video link, ordered by _id, so the rows come back in insertion order.
     */
    private fun videoLinks(): List<String> = AppDatabase.getDatabase(app).query("SELECT video_link FROM tbl_video ORDER BY _id", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * Resolves a content URI to its file path through the _data column of the first row.
     */
    private fun dataOf(uri: String) = app.contentResolver.query(Uri.parse(uri), arrayOf("_data"), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }

    companion object {
        /** A 3 s recording: video with key frames at 0, 1 and 2 s, and audio. */
        fun recording(file: File): File = file.also { f ->
            TrimVideoActivityTest::class.java.getResourceAsStream("/tiny.mp4").use { input -> f.outputStream().use { input.copyTo(it) } }
        }

        /**
         * Tracks are sorted by handler type so the lengths come back in a stable order. Each
         * length is the track's duration divided by its timescale, in seconds.
         */
        fun seconds(file: File): List<Double> = MovieCreator.build(file.path).tracks.sortedBy { it.handler }
                .map { it.duration.toDouble() / it.trackMetaData.timescale }

        /**
         * Returns the first non-null result of get. It drains the main looper before each try and
         * retries every 20 ms, and after 60 s it throws IllegalStateException.
         */
        fun <T> await(get: () -> T?): T {
            val end = System.currentTimeMillis() + 60_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                get()?.let { return it }
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
