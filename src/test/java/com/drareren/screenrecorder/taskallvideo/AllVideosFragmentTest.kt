/*
 * Tests MainActivity's video list. Recordings are written into the configured video directory and
 * registered through ScreenUtils.saveVideo before the activity is launched. A local await polls
 * the visible rows, scrolling to the top and advancing the main looper on each pass. Row popups,
 * the contextual action bar, dialogs and started activities or services are all driven through
 * Robolectric shadows. Every test except the permission one grants the four permissions first. The
 * tests cover newest-first ordering and row details, tap to open, per-row share, trim and delete,
 * multi-select share and delete with progress, the FAB toggling the floating toolbox, and loading
 * only once permissions are granted.
 */
package com.drareren.screenrecorder.taskallvideo

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.ActionBarContextView
import android.support.v7.widget.ActionMenuView
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.request.Request
import com.drareren.screenrecorder.TestMediaProvider
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.service.MenuControllerService
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivity
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * Runs at 1000dp screen height to give the list room for every row these tests read, since rows()
 * sees only attached children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AllVideosFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestMediaProvider.install()
    }

    /**
     * Order matters because the permission test compares the requested list with this one element
     * by element.
     */
    private val permissions = listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)

    private fun grant() = shadowOf(app).grantPermissions(*permissions.toTypedArray())

    private fun file(name: String) = File(SettingsStore.getInstance(app).videoDirectory, "$name.mp4")

    /** A recording saved as the app saves one; returns its link. */
    private fun record(name: String, bytes: Int = 1024): String {
        val file = file(name)
        file.parentFile.mkdirs()
        file.writeBytes(ByteArray(bytes))
        ScreenUtils.saveVideo(file.path, null)
        // Links are ordered by _id descending, so the first one is the row saveVideo just added
        // for this file.
        return links().first()
    }

    private fun links(): List<String> = AppDatabase.getDatabase(app).query("SELECT video_link FROM tbl_video ORDER BY _id DESC", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list = activity.findViewById(R.id.recyclerView)!!
    }

    private fun await(condition: () -> Boolean) {
        // Polls for up to 20 seconds. Each pass scrolls back to the top so the first rows stay
        // attached, and advances the main looper 20 ms so posted list updates and delayed work
        // run.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out with rows ${names()}", System.currentTimeMillis() < end)
            Thread.sleep(10)
            list.scrollToPosition(0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Only children holding txtRecordTime count as video rows. They are sorted by adapter position
     * because child order in the RecyclerView need not follow it.
     */
    private fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.txtRecordTime) != null }
            .sortedBy { list.getChildAdapterPosition(it) }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()

    private fun names() = rows().map { text(it, R.id.txtRecordTime) }

    private fun awaitRows(vararg names: String) = await { names() == names.toList() }

    /**
     * Depth-first search that returns this view itself when it matches, otherwise the first match
     * among its children in index order.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(type) }.firstOrNull()
        else -> null
    }

    private fun popup(row: View, id: Int) {
        row.findViewById<View>(R.id.btnPopupMenu)!!.performClick()
        // The row menu appears as a popup window whose ListView lists MenuItems. The item with the
        // wanted id is clicked through performItemClick, as a tap would.
        val items = shadowOf(app).latestPopupWindow.contentView.find(ListView::class.java)!!
        val i = (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).itemId == id }
        items.performItemClick(items.adapter.getView(i, null, items), i, items.adapter.getItemId(i))
    }

    /**
     * The contextual action bar's items live in the ActionMenuView inside ActionBarContextView.
     * performIdentifierAction runs the same handler a tap on the item does.
     */
    private fun actionModeItem(id: Int) =
            activity.window.decorView.find(ActionBarContextView::class.java)!!.find(ActionMenuView::class.java)!!.menu.performIdentifierAction(id, 0)

    /**
     * Shares go through a chooser, so the real intent is its EXTRA_INTENT.
     */
    private fun chosen(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun listShowsStoredVideosNewestFirstAndFollowsTheDatabase() {
        grant()
        // 1572864 bytes is 1.5 × 1048576, which appears below as Size: 1.50MB.
        val a = record("a", 1572864)
        app.contentResolver.update(Uri.parse(a), ContentValues().apply {
            // 3723000 ms is 3600 + 120 + 3 seconds, which appears as Duration: 01:02:03.
            put(MediaStore.Video.VideoColumns.DURATION, 3723000L)
            put(MediaStore.Video.VideoColumns.RESOLUTION, "1280x720")
        }, null, null)
        val b = record("b")
        val gone = record("gone")
        // Removing only gone's MediaStore row leaves its database row in place. The list must hide
        // it, and the database must end up holding just b and a.
        app.contentResolver.delete(Uri.parse(gone), null, null)
        launch()

        awaitRows("b.mp4", "a.mp4")
        assertEquals(listOf("Duration: 01:02:03", "Resolution: 1280x720", "Size: 1.50MB"),
                listOf(R.id.txtVideoDuration, R.id.txtVideoResolution, R.id.txtVideoSize).map { text(rows()[1], it) })
        // Glide keeps its Request in the view's tag, so this shows that a thumbnail load was
        // started for the row.
        assertTrue(rows()[1].findViewById<View>(R.id.videoThumbnail)!!.tag is Request)
        await { links() == listOf(b, a) }

        // Inserting and deleting rows after launch checks that the list follows the database
        // rather than loading once.
        record("c")
        awaitRows("c.mp4", "b.mp4", "a.mp4")
        DaoProvider.getDao(app).deleteVideoByPath(b)
        awaitRows("c.mp4", "a.mp4")
    }

    @Test
    fun tapOpensTheVideo() {
        grant()
        val a = record("a")
        launch()
        awaitRows("a.mp4")

        rows()[0].performClick()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(a), intent.data)
        assertEquals("video/mp4", intent.type)
    }

    @Test
    fun rowMenuSharesTrimsAndDeletes() {
        grant()
        val a = record("a")
        val b = record("b")
        launch()
        awaitRows("b.mp4", "a.mp4")

        // rows()[1] is a, the older video, and each popup action here targets it.
        popup(rows()[1], R.id.action_share)
        val share = chosen()
        assertEquals(Intent.ACTION_SEND to "video/mp4", share.action to share.type)
        assertEquals(Uri.parse(a), share.getParcelableExtra(Intent.EXTRA_STREAM))

        popup(rows()[1], R.id.action_trim)
        val trim = shadowOf(app).nextStartedActivity
        assertEquals(TrimVideoActivity::class.java.name, trim.component!!.className)
        assertEquals(a, trim.getStringExtra("com.drareren.screenrecorder.TRIM_VIDEO_URI"))

        // The first delete dialog is dismissed with the negative button and must change nothing.
        // The second, on b, is confirmed and removes b's row, file and MediaStore entry while a's
        // file stays.
        popup(rows()[1], R.id.action_delete)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        popup(rows()[0], R.id.action_delete)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitRows("a.mp4")
        assertEquals(listOf(a), links())
        assertFalse(file("b").exists())
        assertTrue(file("a").exists())
        assertEquals(0, app.contentResolver.query(Uri.parse(b), null, null, null, null)!!.use { it.count })
    }

    @Test
    fun selectionSharesAndDeletesEveryRow() {
        grant()
        val videos = listOf(record("a"), record("b"), record("c"))
        launch()
        awaitRows("c.mp4", "b.mp4", "a.mp4")

        // A long press starts action mode with one row selected. Check all raises the title to all
        // three, and the idle lets rebound rows show their check boxes.
        rows()[1].performLongClick()
        val bar = activity.window.decorView.find(ActionBarContextView::class.java)!!
        assertEquals("1 selected", bar.title.toString())
        actionModeItem(R.id.action_check_all)
        assertEquals("3 selected", bar.title.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertTrue(rows().all { it.findViewById<View>(R.id.checkBoxLayout)!!.visibility == View.VISIBLE })

        actionModeItem(R.id.action_share)
        await { shadowOf(app).peekNextStartedActivity() != null }
        val share = chosen()
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "video/mp4", share.action to share.type)
        assertEquals(videos.map { Uri.parse(it) }.toSet(), share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())

        rows()[0].performLongClick()
        actionModeItem(R.id.action_check_all)
        actionModeItem(R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming starts deletion behind a ProgressDialog whose maximum is the number of
        // selected videos. The test waits for the dialog to close with progress at that maximum.
        shadowOf(Looper.getMainLooper()).idle()
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(3, progress.max)
        await { !progress.isShowing }
        assertEquals(3, progress.progress)
        awaitRows()
        assertEquals(emptyList<String>(), links())
    }

    @Test
    fun fabTogglesTheFloatingToolboxAndFollowsIt() {
        grant()
        // Makes Settings.canDrawOverlays report true for the app.
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        val fab = activity.findViewById<FloatingActionButton>(R.id.fab)!!
        // Returns the resource id the FAB's current drawable was inflated from, which tells the
        // two icons apart.
        fun icon() = shadowOf(fab.drawable).createdFromResId

        fab.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ScreenRecordSupportActivity::class.java.name, open.component!!.className)
        assertEquals(3, open.getIntExtra("EXTRA_KEY_TAKE_ACTION", 0))
        // Robolectric only records started activities and services. The test therefore builds the
        // support activity from its intent, then the service it asked for, and runs onStartCommand
        // so the FAB can switch to the clear icon.
        Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, open).create()
        val service = Robolectric.buildService(MenuControllerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_clear_white_24dp, icon())

        fab.performClick()
        Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, shadowOf(app).nextStartedActivity).create()
        // The second tap must stop MenuControllerService. Since the stop is only recorded, the
        // test destroys the service itself before checking that the FAB is back to play.
        assertEquals(MenuControllerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icon())
    }

    @Test
    fun withoutPermissionsTheListAsksForThemAndLoadsOnceGranted() {
        record("a")
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions, request.requestedPermissions.toList())
        // Gives any background load time to finish, so an empty adapter means nothing was loaded
        // without permission.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter!!.itemCount)

        grant()
        // IntArray(4) holds four zeros, which is PackageManager.PERMISSION_GRANTED for each
        // requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(4))
        awaitRows("a.mp4")
    }
}
