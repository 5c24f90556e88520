/*
 * Tests the screenshot grid that MainActivity shows from its drawer. Helpers register each
 * screenshot the way the app does, with a MediaStore Images row followed by a tbl_screenshot row
 * holding that row's Uri. openGrid then waits until the fragment, its adapter and its laid-out
 * children all agree on the cell count. The tests check that entries whose file is gone are
 * dropped from both the grid and the database, that a tap opens the image, that selection shares
 * and deletes everywhere, and that no screenshots give an empty grid.
 */
package com.drareren.screenrecorder.taskallscreenshot

import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import com.drareren.screenrecorder.TestMediaProvider
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import com.drareren.screenrecorder.waitFor
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenshotsFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var grid: RecyclerView

    @Before
    fun setUp() {
        TestMediaProvider.install()
    }

    /** Registers a screenshot as ScreenshotSaver does: a MediaStore Images row, then a database row. */
    private fun screenshot(name: String): Uri {
        val file = File(app.filesDir, name).apply { writeText(name) }
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // The database stores the MediaStore Uri as a string, not the file path. That is why the
        // missing-file check compares gone.toString() with rows().
        DaoProvider.getDao(app).insertScreenShot(ScreenShotLink(screenShotLink = uri.toString()))
        return uri
    }

    private fun rows(): List<String> = AppDatabase.getDatabase(app).query("SELECT screenshot_link FROM tbl_screenshot", null)
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    private fun mediaRows(): Int = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    /** Opens Screenshots from the drawer and waits until the grid shows [cells] cells. */
    private fun openGrid(cells: Int) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.navView)!!.menu.performIdentifierAction(R.id.nav_screenshot, 0)
        waitFor(50) { activity.supportFragmentManager.findFragmentById(R.id.frame) is ScreenshotsFragment }
        grid = activity.findViewById(R.id.recyclerView)!!
        // Both counts must match because the adapter can hold items before the RecyclerView has
        // laid out their views, and cell() reads laid-out children.
        waitFor(50) { grid.adapter!!.itemCount == cells && grid.childCount == cells }
        // Drops any activity starts recorded during setup, so each test's nextStartedActivity is
        // the intent its own click produced.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun cell(i: Int): View = grid.getChildAt(i)

    private fun action(id: Int) = activity.findViewById<View>(id)!!.performClick()

    @Test
    fun gridShowsOneCellPerStoredScreenshotAndDropsMissingFiles() {
        screenshot("a.png")
        val gone = screenshot("b.png")
        screenshot("c.png")
        // Deleting b's file after it is registered leaves a database row whose file is gone.
        // Loading the grid is expected to drop both its cell and its row.
        File(app.filesDir, "b.png").delete()

        openGrid(2)

        assertEquals(2, rows().size)
        assertTrue(gone.toString() !in rows())
    }

    @Test
    fun tappingACellOpensTheImage() {
        val uri = screenshot("a.png")
        openGrid(1)

        cell(0).performClick()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.data)
        assertEquals("image/*", intent.type)
    }

    @Test
    @Config(qualifiers = "w600dp")
    fun selectionSharesAndDeletesTheSelectedImages() {
        val uris = listOf(screenshot("a.png"), screenshot("b.png"))
        openGrid(2)

        cell(0).performLongClick()
        action(R.id.action_check_all)
        action(R.id.action_share)
        // The share intent is started after the click returns, so the test polls for it. It
        // arrives wrapped in a chooser whose EXTRA_INTENT holds the ACTION_SEND_MULTIPLE.
        waitFor(50) { shadowOf(app).peekNextStartedActivity() != null }
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(uris.toSet(), share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())

        // A fresh long press enters selection again for the delete step. The delete must empty the
        // grid, tbl_screenshot and the MediaStore Images table.
        cell(1).performLongClick()
        action(R.id.action_check_all)
        action(R.id.action_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(50) { grid.childCount == 0 }
        assertEquals(emptyList<String>(), rows())
        assertEquals(0, mediaRows())
    }

    @Test
    fun withNoScreenshotTheGridIsEmpty() {
        openGrid(0)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame) as ScreenshotsFragment
        // Waits for the ViewModel's screenshots LiveData to hold a value. Zero children then mean
        // a finished load of nothing, not a load that has not run yet.
        waitFor(50) { ViewModelProviders.of(fragment).get(ScreenshotModel::class.java).screenshots.value != null }
        assertEquals(0, grid.childCount)
    }
}
