/*
 * Drives MainActivity under Robolectric through its navigation drawer, back button, recreation,
 * launch extra and the floating menu. launch builds a fully set-up activity, tap fires a drawer
 * menu item, and shown reads the fragment in R.id.frame. Fragment swaps land on later looper
 * turns, so checks wait with waitFor, advancing the main looper 100 ms per poll, instead of
 * asserting right after a tap.
 */
package com.drareren.screenrecorder.activity

import android.content.Intent
import android.content.res.Configuration
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.WindowManager
import com.drareren.screenrecorder.MyApplication
import com.drareren.screenrecorder.service.MenuControllerOverlay
import com.drareren.screenrecorder.taskallscreenshot.ScreenshotsFragment
import com.drareren.screenrecorder.taskallvideo.AllVideosFragment
import com.drareren.screenrecorder.taskgamelauncher.gamelauncher.GameLauncherFragment
import com.drareren.screenrecorder.tasksettings.SettingsFragment
import com.drareren.screenrecorder.tasksettings.SupportFragment
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivity
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.waitFor
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * With a null intent Robolectric builds a default launch intent.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * performIdentifierAction runs the item's selection listener without opening the drawer.
     */
    private fun MainActivity.tap(id: Int) = findViewById<NavigationView>(R.id.navView)!!.menu.performIdentifierAction(id, 0)

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.frame)

    @Test
    fun fragmentItemsShowTheirFragmentAndTitle() {
        val activity = launch()
        // The videos item comes last, so the loop also checks the way back to the start screen.
        for ((id, type) in listOf(R.id.nav_screenshot to ScreenshotsFragment::class.java,
                R.id.nav_game_launcher to GameLauncherFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
                R.id.nav_about to SupportFragment::class.java, R.id.nav_videos to AllVideosFragment::class.java)) {
            activity.tap(id)
            waitFor(100) { type.isInstance(activity.shown()) }
            // The toolbar title must equal the tapped menu item's title.
            assertEquals(activity.findViewById<NavigationView>(R.id.navView)!!.menu.findItem(id).title, activity.supportActionBar!!.title)
        }
        // Five swaps in a row still leave the back stack empty.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun twoQuickTapsEachCommitTheirOwnFragment() {
        val activity = launch()
        activity.tap(R.id.nav_screenshot)
        activity.tap(R.id.nav_game_launcher)
        // Each tap commits its own transaction, so two taps before the looper runs leave two
        // back-stack entries. Popping one must show the first tap's screen.
        waitFor(100) { activity.supportFragmentManager.backStackEntryCount == 2 }
        assertTrue(activity.shown() is GameLauncherFragment)
        activity.supportFragmentManager.popBackStack()
        waitFor(100) { activity.shown() is ScreenshotsFragment }
    }

    @Test
    fun recreatingLeavesOneListAndNoBackStack() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().tap(R.id.nav_screenshot)
        waitFor(100) { controller.get().shown() is ScreenshotsFragment }
        // recreate() destroys the activity and rebuilds it from its saved state, as a rotation
        // does.
        controller.recreate()
        val activity = controller.get()
        activity.onBackPressed()
        waitFor(100) { activity.supportFragmentManager.backStackEntryCount == 0 }
        // Exactly one fragment in the frame, and no back stack after back, shows the restored list
        // was not added a second time.
        val inFrame = activity.supportFragmentManager.fragments.filter { it.id == R.id.frame }
        assertEquals(1, inFrame.size)
        assertTrue(inFrame[0] is AllVideosFragment)
    }

    @Test
    fun trimOpensTheTrimmerAndShareOpensAChooser() {
        val activity = launch()
        val shadowApp = shadowOf(app)
        // Drops activities started during launch, so the next peek sees only the one the tap
        // started.
        shadowApp.clearNextStartedActivities()
        activity.tap(R.id.nav_trim_video)
        waitFor(100) { shadowApp.peekNextStartedActivity() != null }
        assertEquals(TrimVideoActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)

        activity.tap(R.id.nav_share_app)
        waitFor(100) { shadowApp.peekNextStartedActivity() != null }
        val chooser = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the original ACTION_SEND in EXTRA_INTENT; its text must be a web
        // link ending with the package name.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("https://") && text.endsWith("=" + app.packageName))
        // Trim and share start other activities and leave the title on the video list.
        assertEquals(app.getString(R.string.videos), activity.supportActionBar!!.title)
    }

    @Test
    fun openSettingsExtraOpensSettings() {
        // The extra alone makes the activity open settings instead of the list.
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("EXTRA_KEY_OPEN_SETTINGS", true))
        waitFor(100) { activity.shown() is SettingsFragment }
        assertEquals(app.getString(R.string.settings), activity.supportActionBar!!.title)
    }

    @Test
    fun backClosesTheDrawerThenReturnsToTheListThenLeaves() {
        val activity = launch()
        activity.tap(R.id.nav_screenshot)
        waitFor(100) { activity.shown() is ScreenshotsFragment }
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        // Robolectric draws no frames, so the test runs the drawer's per-frame scroll step.
        drawer.openDrawer(Gravity.START)
        // The drawer only finishes opening as computeScroll steps are run between polls.
        waitFor(100) { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }

        activity.onBackPressed()
        waitFor(100) { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        assertTrue(activity.shown() is ScreenshotsFragment)

        // Back from another screen returns to the video list without finishing the activity.
        activity.onBackPressed()
        waitFor(100) { activity.shown() is AllVideosFragment }
        assertEquals(app.getString(R.string.videos), activity.supportActionBar!!.title)
        assertFalse(activity.isFinishing)

        // From the list, back finishes the activity; finish sets isFinishing at once, so no wait
        // is needed.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun floatingMenuRecordAndScreenshotFinishTheMainScreen() {
        // One overlay serves every launch; each button press must finish the activity launched
        // just before it.
        val menu = MenuControllerOverlay(app, app.getSystemService(WindowManager::class.java)!!, SettingsStore.getInstance(app))
        for (button in listOf(R.id.btnRecordVideo, R.id.btnTakeScreenShot)) {
            val activity = launch()
            menu.menuLayout!!.findViewById<android.view.View>(button)!!.performClick()
            waitFor(100) { activity.isFinishing }
        }
        // Removes the overlay's window so it does not outlive the test.
        menu.removeOverlay()
    }

    @Test
    fun storedNightModeAndLanguageApplyAtStart() {
        // The settings are stored and the application's onCreate is run again, because they are
        // applied at application start, before the activity is launched.
        SettingsStore.getInstance(app).nightMode = 2
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LANG", "fr").commit()
        (app as MyApplication).onCreate()

        val config = launch().resources.configuration
        // The mask keeps only the night bits of uiMode and drops the device-type bits.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, config.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(Locale("fr"), config.locales[0])
    }
}
