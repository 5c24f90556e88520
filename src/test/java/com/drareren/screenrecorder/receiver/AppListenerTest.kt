/*
 * Checks that AppListener keeps the stored game list in step with package broadcasts. Only
 * packages flagged as games are stored, and a repeated add stores nothing new. A removal deletes
 * both the row and the icon file named after the package in the external cache.
 */
package com.drareren.screenrecorder.receiver

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.drareren.screenrecorder.data.local.DaoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppListenerTest {

    private val app = RuntimeEnvironment.getApplication()

    // Robolectric registers the manifest receiver without its data scheme, so the system's
    // delivery to it is addressed to the component.
    private fun broadcast(action: String, pkg: String) {
        app.sendBroadcast(Intent(action, Uri.parse("package:$pkg")).setClass(app, AppListener::class.java))
        // The receiver runs on the main looper, so it is idled before the test reads the DAO.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gamesAreAddedOnceAndRemovedWithTheirIcon() {
        // The notes package has no FLAG_IS_GAME, so it must not be stored.
        for ((pkg, appFlags) in listOf("com.example.game" to ApplicationInfo.FLAG_IS_GAME, "com.example.notes" to 0)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = appFlags; nonLocalizedLabel = "Game" }
            })
            broadcast(Intent.ACTION_PACKAGE_ADDED, pkg)
        }
        // A second add of the same game must not create a duplicate row.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game")
        val dao = DaoProvider.getDao(app)
        assertEquals(listOf("com.example.game"), dao.getAllPackageNames())

        // Only the file's name matters, which is the package name; its content is arbitrary.
        val icon = File(app.externalCacheDir, "com.example.game").apply { writeText("png") }
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game")
        assertEquals(emptyList<String>(), dao.getAllPackageNames())
        assertFalse(icon.exists())
    }
}
