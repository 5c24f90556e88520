/*
 * Hosts a SupportFragment in MainActivity's frame and checks its header text, the intents its
 * buttons start and its change log dialog. The open helper clears the intents recorded while
 * MainActivity launched. The click helper returns the next started intent or null, so it sees only
 * what the button started.
 */
package com.drareren.screenrecorder.tasksettings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.drareren.screenrecorder.activity.MainActivity
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SupportFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open(): SupportFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = SupportFragment()
        activity.supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commitNow()
        // Without this, intents started during MainActivity's own launch would be returned before
        // the button's intent.
        shadowOf(app).clearNextStartedActivities()
        return fragment
    }

    private fun SupportFragment.click(id: Int): Intent? {
        view!!.findViewById<android.view.View>(id)!!.performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun headerShowsTheAppNameAndTheManifestVersion() {
        // The header joins the app name and the manifest version.
        assertEquals("Screen Recorder Version 1.0", open().view!!.findViewById<TextView>(R.id.txtAppName)!!.text.toString())
    }

    @Test
    fun feedbackRateMoreAppsAndShareStartTheirIntents() {
        val fragment = open()

        val feedback = fragment.click(R.id.btnFeedback)!!
        assertEquals(Intent.ACTION_SENDTO, feedback.action)
        assertEquals("mailto", feedback.data!!.scheme)

        val rate = fragment.click(R.id.btnRateApp)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // The store link is built from the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + app.packageName), rate.data)

        val more = fragment.click(R.id.btnMoreApp)!!
        assertEquals(Intent.ACTION_VIEW, more.action)
        assertTrue(more.data!!.scheme!!.startsWith("http"))

        val share = fragment.click(R.id.btnShareApp)!!
        // Sharing wraps the send intent in a chooser, and the link text is in the inner intent's
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("https://") && text.endsWith("=" + app.packageName))
    }

    @Test
    fun changeLogOpensADialogWithTheBundledPage() {
        open().click(R.id.btnChangeLog)
        // The dialog is shown through the looper, so the looper is drained before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        val webView = dialog.findViewById<WebView>(R.id.webViewChangeLog)!!
        assertEquals("file:///android_asset/change_log.html", shadowOf(webView).lastLoadedUrl)
        // Also checks that the asset the WebView loads is bundled with the app and is an HTML
        // page.
        assertTrue(app.assets.open("change_log.html").reader().readText().startsWith("<!DOCTYPE html>"))
    }
}
