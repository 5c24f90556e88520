/*
 * Shows one of four settings fragments in R.id.frame, chosen by an int index passed in the
 * launching intent.
 */
package com.drareren.screenrecorder.tasksettings

import android.os.Bundle
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.activity.BaseActivity

class FullScreenActivity : BaseActivity() {

    companion object {
        const val EXTRA_KEY_FRAGMENT_INDEX = "EXTRA_KEY_FRAGMENT_INDEX"
    }

    /**
     * Stays 0, meaning StopOptionsFragment, when the intent has no extras; with extras but no key
     * it becomes -1.
     */
    private var fragmentIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_main)

        readFragmentIndex()

        val transaction = supportFragmentManager.beginTransaction()

        // An index outside 0 to 3 matches no branch, so no fragment is placed and the frame stays
        // empty.
        when (fragmentIndex) {
            0 -> transaction.replace(R.id.frame, StopOptionsFragment()).commit()
            1 -> transaction.replace(R.id.frame, BannerTextFragment()).commit()
            2 -> transaction.replace(R.id.frame, MagicButtonSettingsFragment()).commit()
            3 -> transaction.replace(R.id.frame, CameraSettingsFragment()).commit()
        }
    }

    private fun readFragmentIndex() {
        if (intent.extras != null) {
            fragmentIndex = intent.getIntExtra(EXTRA_KEY_FRAGMENT_INDEX, -1)
        }
    }
}
