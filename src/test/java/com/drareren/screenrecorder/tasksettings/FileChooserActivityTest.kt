/*
 * Opens FileChooserActivity on a temporary folder, walks into a subfolder, back up and into
 * another, then confirms and checks the returned result.
 */
package com.drareren.screenrecorder.tasksettings

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.drareren.simple_file_chooser.FileChooserActivity
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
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
class FileChooserActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun opensOnTheDirectoryGoesIntoAFolderAndUpAndReturnsTheChosenOne() {
        val root = tmp.newFolder()
        // b is created before a, so the sorted listing does not follow creation order.
        listOf("b", "a").forEach { File(root, it).mkdir() }
        File(root, "f.txt").createNewFile()
        val activity = Robolectric.buildActivity(FileChooserActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                FileChooserActivity::class.java).putExtra("INIT_DIRECTORY_EXTRA", root.path)).setup().get()
        val list = activity.requireViewById<RecyclerView>(R.id.recyclerViewDir)
        fun shown() = listOf(activity.requireViewById<TextView>(R.id.txtPath).text) + (0 until list.childCount).map { (list.getChildAt(it) as TextView).text }
        fun tap(row: Int) = list.getChildAt(row).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

        // The path label comes first, then the .. row and the folders sorted by name. The file
        // f.txt is not listed.
        assertEquals(listOf(root.path, "..", "a", "b"), shown().map { it.toString() })
        // Row 1 is folder a. Inside a only .. remains, which row 0 then takes back up, and row 2
        // is b.
        tap(1)
        assertEquals(listOf("$root/a", ".."), shown().map { it.toString() })
        tap(0)
        tap(2)
        activity.requireViewById<TextView>(R.id.btnConfirm).performClick()
        // Confirming must finish with result code 8 and the chosen folder in
        // RESULT_DIRECTORY_EXTRA.
        assertEquals(8 to "$root/b", shadowOf(activity).resultCode to shadowOf(activity).resultIntent.getStringExtra("RESULT_DIRECTORY_EXTRA"))
    }
}
