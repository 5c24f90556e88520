/*
 * Tests the game launcher section. install fakes an installed app with a launcher activity in the
 * shadow package manager. addShortcut also stores a GameLauncherShortCut with a small PNG icon
 * through the DAO. openLauncher reaches the section through the drawer. names() forces a
 * fixed-size layout so every cell is bound before its label is read. The tests check that the grid
 * shows and launches shortcuts, that the AllAppsActivity picker lists apps sorted and toggles
 * shortcuts that the restarted launcher then shows, and that selected shortcuts are deleted after
 * confirmation, including with check all.
 */
package com.drareren.screenrecorder.taskgamelauncher

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.taskgamelauncher.gamelauncher.GameLauncherFragment
import com.drareren.screenrecorder.util.IconStore
import com.drareren.screenrecorder.waitFor
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GameLauncherTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao by lazy { DaoProvider.getDao(app) }

    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // nonLocalizedLabel gives the app a label without string resources, and the grid and
            // picker show that label.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        // A MAIN/LAUNCHER filter makes the app discoverable as launchable and gives it $pkg.Main
        // as its launch target, which the tap test expects.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun addShortcut(pkg: String, name: String) {
        install(pkg, name)
        // The row carries ICON, small PNG bytes, so each cell has a bitmap to show.
        dao.insertGame(GameLauncherShortCut(appName = name, packageName = pkg).apply { icon = ICON })
    }

    /**
     * Accepting the controller lets a test pause, stop and later restart this same activity.
     */
    private fun openLauncher(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
        val activity = controller.setup().get()
        activity.requireViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_game_launcher, 0)
        waitFor(50) { activity.supportFragmentManager.findFragmentById(R.id.frame) is GameLauncherFragment }
        return activity
    }

    private fun layOut(list: RecyclerView) {
        // An exact 1080×1920 measure and layout makes the RecyclerView bind a view holder for
        // every item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    private fun MainActivity.grid() = requireViewById<RecyclerView>(R.id.recyclerView)

    /** Names shown in the grid's cells, once they are laid out. */
    private fun MainActivity.names(): List<String> {
        layOut(grid())
        // Positions without a bound holder give null and are dropped, so the list stays short
        // until every cell is laid out.
        return (0 until grid().adapter!!.itemCount).mapNotNull {
            grid().findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.txtAppName)?.text?.toString()
        }
    }

    private fun MainActivity.cell(i: Int) = grid().findViewHolderForAdapterPosition(i)!!.itemView

    private fun iconOf(row: View) = (row.requireViewById<ImageView>(R.id.imageIcon).drawable as BitmapDrawable).bitmap

    @Test
    fun gridShowsShortcutsAndTapLaunchesTheApp() {
        addShortcut("com.example.alpha", "Alpha")
        addShortcut("com.example.beta", "Beta")
        val activity = openLauncher()

        waitFor(50) { activity.names().size == 2 }
        assertEquals(setOf("Alpha", "Beta"), activity.names().toSet())
        assertNotNull(iconOf(activity.cell(0)))

        // Cell order is not fixed, so the package is derived from the label. For example, Beta
        // lowercases to beta, giving com.example.beta with activity com.example.beta.Main.
        val name = activity.cell(1).requireViewById<TextView>(R.id.txtAppName).text.toString().toLowerCase()
        activity.cell(1).performClick()
        assertEquals(ComponentName("com.example.$name", "com.example.$name.Main"), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun pickerAddsAndRemovesShortcuts() {
        // Zulu is installed before Alpha, so the picker's alphabetical order cannot come from
        // install order.
        install("com.example.zulu", "Zulu")
        install("com.example.alpha", "Alpha")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val launcher = openLauncher(controller)

        launcher.requireViewById<View>(R.id.fab).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AllAppsActivity::class.java.name, intent.component!!.className)
        // The launcher is paused and stopped while the picker is in front, then restarted after
        // the picker finishes. It must then show the shortcut saved in the meantime.
        controller.pause().stop()
        val picker = Robolectric.buildActivity(AllAppsActivity::class.java, intent).setup().get()
        waitFor(50) { picker.requireViewById<View>(R.id.progressBar).visibility == View.GONE }

        val list = picker.requireViewById<RecyclerView>(R.id.recyclerView)
        layOut(list)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        val labels = rows.map { it.requireViewById<TextView>(R.id.txtAppName).text.toString() }
        assertEquals(labels.sorted(), labels)
        rows.forEach { assertNotNull(iconOf(it)) }
        val alpha = rows[labels.indexOf("Alpha")]
        val zulu = rows[labels.indexOf("Zulu")]

        // Each tap toggles a shortcut: Alpha and Zulu are added, and a second tap on Zulu removes
        // it.
        alpha.performClick()
        zulu.performClick()
        waitFor(50) { dao.getAllPackageNames().size == 2 }
        zulu.performClick()
        waitFor(50) { dao.getAllPackageNames() == listOf("com.example.alpha") }
        picker.finish()
        controller.restart().start().resume()

        waitFor(50) { launcher.names() == listOf("Alpha") }
        assertNotNull(iconOf(launcher.cell(0)))
    }

    @Test
    fun selectedShortcutsAreDeletedAfterConfirmingAndCheckAllSelectsAll() {
        addShortcut("com.example.alpha", "Alpha")
        addShortcut("com.example.beta", "Beta")
        addShortcut("com.example.gamma", "Gamma")
        val activity = openLauncher()
        waitFor(50) { activity.names().size == 3 }

        val first = activity.cell(0).requireViewById<TextView>(R.id.txtAppName).text.toString()
        // A long press selects one cell. The FAB then deletes the selection once the dialog is
        // confirmed.
        activity.cell(0).performLongClick()
        activity.requireViewById<View>(R.id.fab).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(50) { activity.names().size == 2 }
        assertEquals(listOf("Alpha", "Beta", "Gamma") - first, activity.names().sorted())

        // names() lays the grid out again so the rebound cells show their check boxes. Check all
        // then lets the FAB delete every remaining shortcut.
        shadowOf(activity).clickMenuItem(R.id.action_check_all)
        activity.names()
        (0..1).forEach { assertEquals(View.VISIBLE, activity.cell(it).requireViewById<View>(R.id.checkBoxLayout).visibility) }
        activity.requireViewById<View>(R.id.fab).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(50) { dao.getAllPackageNames().isEmpty() }
    }

    companion object {
        /**
         * A 4×4 PNG shared by all shortcuts. Its pixels are never checked; the tests only check
         * that an icon bitmap shows.
         */
        private val ICON = IconStore.bitmapToPng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
    }
}
