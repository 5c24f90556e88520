/*
 * Checks a cold start end to end: first the application instance and its crash-reporting log tree,
 * then the launcher activity driven through its full lifecycle setup.
 */
package com.drareren.screenrecorder

import android.support.design.widget.FloatingActionButton
import android.view.View
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.logging.CrashlyticsTree
import com.drareren.screenrecorder.taskallvideo.AllVideosFragment
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

/**
 * The app's start: Robolectric creates MyApplication and the launcher activity as Android does.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsTheVideoList() {
        // This also holds for TestMyApplication, which extends MyApplication.
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        // MyApplication's start must have planted a CrashlyticsTree among Timber's trees.
        assertTrue(Timber.forest().any { it is CrashlyticsTree })

        // setup() runs create, start, post-create, resume and visible, so the fragment is attached
        // before the asserts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(activity.getString(R.string.videos), activity.supportActionBar!!.title)
        // The default screen is the video list in the frame, titled with R.string.videos and with
        // the floating button shown.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame) is AllVideosFragment)
        assertEquals(View.VISIBLE, activity.findViewById<FloatingActionButton>(R.id.fab)!!.visibility)
    }
}
