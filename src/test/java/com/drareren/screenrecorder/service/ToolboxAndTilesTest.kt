/*
 * Tests the floating toolbox and the three quick-settings tiles under Robolectric, checking each
 * entry point through the intents it starts and the services it stops. Entry points go through
 * ScreenRecordSupportActivity with an EXTRA_KEY_TAKE_ACTION of 1 for recording, 2 for a screenshot
 * and 3 for the toolbox. supportActivity checks and runs that intent, and startMenuService creates
 * the menu service from the next started service intent. A recording is faked by setting
 * ScreenRecorderService's private static instance, which tearDown clears along with any menu
 * service.
 */
package com.drareren.screenrecorder.service

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.support.design.widget.FloatingActionButton
import android.view.MotionEvent
import android.view.View
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.hardware.screenrecorder.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ToolboxAndTilesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        MenuControllerService.instance?.onDestroy()
        setRecording(false)
    }

    /**
     * Uses reflection to set the static instance to a built but never created service when running
     * is true, and to null otherwise.
     */
    private fun setRecording(running: Boolean) = ScreenRecorderService::class.java.getDeclaredField("instance")
            .apply { isAccessible = true }.set(null, if (running) Robolectric.buildService(ScreenRecorderService::class.java).get() else null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Checks the next started activity is ScreenRecordSupportActivity with [action], and runs it. */
    private fun supportActivity(action: Int): ScreenRecordSupportActivity {
        // Consumes the next started activity, so each call must match exactly one start.
        val intent = shadowApp.nextStartedActivity
        assertEquals(ScreenRecordSupportActivity::class.java.name, intent.component!!.className)
        assertEquals(action, intent.getIntExtra("EXTRA_KEY_TAKE_ACTION", 0))
        return Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, intent).setup().get()
    }

    /**
     * Takes the next started service intent, which the support activity for action 3 is expected
     * to have started.
     */
    private fun startMenuService() =
            Robolectric.buildService(MenuControllerService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1)

    /**
     * Consumes the next recorded stop, so stops are checked in order.
     */
    private fun assertStopped(service: Class<*>) = assertEquals(service.name, shadowApp.nextStoppedService.component!!.className)

    @Test
    fun toolboxOpensFromTheVideoListAndRunsItsButtons() {
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fab = main.findViewById<FloatingActionButton>(R.id.fab)!!
        // Reads the FAB's icon by the resource id it was created from.
        fun fabIcon() = shadowOf(fab.drawable).createdFromResId

        fab.performClick()
        supportActivity(3)
        idle()
        assertTrue(main.isFinishing)
        val service = startMenuService()
        idle()
        // While the toolbox shows, the FAB shows the clear icon; once the toolbox is gone, the
        // icon reverts to the play arrow.
        assertEquals(R.drawable.ic_clear_white_24dp, fabIcon())
        val menu = MenuControllerService.instance!!.overlayController!!.menuLayout!!
        assertTrue(menu.isAttachedToWindow)
        fun click(id: Int) = menu.findViewById<View>(id)!!.performClick()

        for ((button, action) in listOf(R.id.btnRecordVideo to 1, R.id.btnTakeScreenShot to 2)) {
            // Each button hides the menu, so it is made visible again before the next click.
            menu.visibility = View.VISIBLE
            click(button)
            assertEquals(View.GONE, menu.visibility)
            assertEquals(action, shadowApp.nextStartedActivity.getIntExtra("EXTRA_KEY_TAKE_ACTION", 0))
        }
        click(R.id.btnOpenSettings)
        val settings = shadowApp.nextStartedActivity
        assertEquals(MainActivity::class.java.name, settings.component!!.className)
        assertTrue(settings.getBooleanExtra("EXTRA_KEY_OPEN_SETTINGS", false))
        // Closing stops the service, but the menu stays attached until the service is destroyed,
        // so the drag below still works.
        click(R.id.btnClose)
        assertStopped(MenuControllerService::class.java)

        // The window's place as the window manager holds it
        fun place() = menu.viewRootImpl.mWindowAttributes.run { x to y }
        val (x, y) = place()
        val time = SystemClock.uptimeMillis()
        // A drag from (100,100) to (160,160) must move the window by 60 on both axes.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)) {
            menu.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, at, 0))
        }
        assertEquals(x + 60 to y + 60, place())

        fab.performClick()
        // Clicking the FAB again while the toolbox shows requests action 3, which stops the menu
        // service instead of starting another.
        supportActivity(3)
        assertStopped(MenuControllerService::class.java)
        service.destroy()
        idle()
        // Destroying the service clears its static instance and detaches the menu window.
        assertNull(MenuControllerService.instance)
        assertFalse(menu.isAttachedToWindow)
        assertEquals(R.drawable.ic_play_arrow_white_24dp, fabIcon())
    }

    @Test
    fun recorderTileStartsOrStopsTheRecording() {
        val tile = Robolectric.buildService(RecorderTileService::class.java).create().get()
        // With no recording running, a click requests a recording (action 1).
        tile.onClick()
        supportActivity(1)

        setRecording(true)
        // onStartListening refreshes the tile's state from whether a recording runs.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        // While a recording runs, a click broadcasts ACTION_STOP_RECORDING instead of starting
        // anything.
        assertTrue(shadowApp.broadcastIntents.any { it.action == "ACTION_STOP_RECORDING" })

        setRecording(false)
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun screenshotTileCollapsesThePanelThenStartsTheScreenshot() {
        Robolectric.buildService(ScreenCaptureTileService::class.java).create().get().onClick()
        idle()
        // The click first broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and starts no activity yet.
        assertTrue(shadowApp.broadcastIntents.any { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS })
        assertNull(shadowApp.peekNextStartedActivity())

        // The screenshot request only appears once the looper is advanced 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        supportActivity(2)
    }

    @Test
    fun toolboxTileShowsOrStopsTheToolbox() {
        val tile = Robolectric.buildService(FloatingToolBoxTileService::class.java).create().get()
        tile.onClick()
        supportActivity(3)
        val service = startMenuService()
        // With the menu service running, the tile reads as active; after a click stops the service
        // and it is destroyed, the tile reads as inactive.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        assertStopped(MenuControllerService::class.java)
        service.destroy()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
