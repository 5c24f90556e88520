/*
 * Configures a logo overlay: whether it shows, whether its position is locked, which image it
 * uses, and its size and opacity. All of these values live in SettingsStore. onCreate restores
 * them into the switches, preview and seek bars. While the user drags, the seek bars update the
 * preview live, and the value is saved only when the drag ends. Picking an image takes two
 * activity results: the pick starts a square crop, and a successful crop replaces the preview and
 * saves the bitmap through ScreenshotSaver.
 */
package com.drareren.screenrecorder.tasksettings.logo

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.provider.MediaStore
import android.widget.SeekBar
import android.widget.Toast
import logging.util.Logger
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.activity.BaseActivity
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.ScreenshotSaver
import com.drareren.screenrecorder.util.SettingsStore
import com.soundcloud.android.crop.Crop
import kotlinx.android.synthetic.main.activity_logo.*
import java.io.File
import java.io.IOException

class LogoActivity : BaseActivity() {

    private lateinit var appSettings: SettingsStore

    /**
     * Both toggle rows flip their switch and store the new state. show-logo reads it back from the
     * switch, and lock-position computes it first.
     */
    private val clickListener = View.OnClickListener {

        when (it.id) {
            btnShowLogo.id -> {
                btnSwitchShowLogo!!.isChecked = !btnSwitchShowLogo!!.isChecked
                appSettings.showLogo = btnSwitchShowLogo!!.isChecked
            }
            // The picker's result comes back to onActivityResult with Crop.REQUEST_PICK.
            btnChooseImage.id -> Crop.pickImage(this)
            btnLockPosition.id -> {
                val enable = !btnSwitchLockPosition.isChecked
                appSettings.lockPositionLogo = enable
                btnSwitchLockPosition.isChecked = enable
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)

        // Loaded before listeners are attached and values restored, since both read it.
        appSettings = SettingsStore.getInstance(this)

        btnChooseImage.setOnClickListener(clickListener)
        btnShowLogo.setOnClickListener(clickListener)
        btnLockPosition.setOnClickListener(clickListener)

        txtOpacityType.text = resources.getString(R.string.logo_opacity)

        btnSwitchShowLogo.isChecked = appSettings.showLogo
        btnSwitchLockPosition.isChecked = appSettings.lockPositionLogo
        // The label shows the stored opacity before the seek bar is touched.
        updateOpacityText(appSettings.logoOpacity)

        // The preview loads the stored image first, then gets the stored opacity as its alpha.
        ScreenUtils.loadLogo(application, logoImage!!, appSettings)
        FormatUtils.setViewAlpha(logoImage!!, appSettings.logoOpacity)

        // Progress is set before the listener is attached, so restoring it neither resizes the
        // preview nor writes to the store.
        seekBarResize.progress = appSettings.logoImageSize
        seekBarResize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Resizes the preview on every step, but the size is not saved until the drag
                // stops.
                ScreenUtils.setLogoSize(application, logoImage!!, seekBar.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Saved once per drag, with the final position.
                appSettings.logoImageSize = seekBar.progress
            }
        })

        seekBarOpacity.progress = appSettings.logoOpacity
        seekBarOpacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Alpha and label follow every step; the store is written only in
                // onStopTrackingTouch.
                FormatUtils.setViewAlpha(logoImage!!, progress)
                updateOpacityText(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                appSettings.logoOpacity = seekBar.progress
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only results that carry an intent are handled. Pick and crop are two steps: a successfully
        // picked image starts a crop, and the crop result becomes the logo or shows its error.
        if (intent != null) {
            if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
                cropImage(intent.data)
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCropResult(resultCode, intent)
            }
        }
    }

    /**
     * A null uri does nothing. The crop always writes to the same "cropped" file in the external
     * cache, so each crop overwrites the last, and asSquare forces a 1:1 result.
     */
    private fun cropImage(uri: Uri?) {
        try {
            if (uri != null) {
                Crop.of(uri, Uri.fromFile(File(externalCacheDir, "cropped"))).asSquare().start(this)
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun handleCropResult(resultCode: Int, intent: Intent) {
        if (resultCode == RESULT_OK) {
            // Every crop outputs the same file URI, so the drawable is cleared first. This makes
            // ImageView reload the image instead of treating the URI as unchanged.
            logoImage.setImageDrawable(null)
            val resultUri = Crop.getOutput(intent)
            if (resultUri != null) {
                logoImage.setImageURI(resultUri)
                saveLogoBitmap(resultUri)
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // An error with a null message shows no toast.
            val cropError = Crop.getError(intent).message
            if (cropError != null) {
                val toast = Toast.makeText(this, cropError, Toast.LENGTH_SHORT)
                toast.show()
                toast.show()
            }
        }
    }

    /**
     * Decodes the cropped image from its URI and hands it to ScreenshotSaver. A null bitmap or an
     * IOException is only logged, so the preview may show an image that was not saved.
     */
    private fun saveLogoBitmap(uri: Uri) {
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            if (bitmap != null) {
                ScreenshotSaver.saveLogoImage(bitmap, applicationContext)
            } else {
                Logger.log("handleCrop: Bitmap null")
            }
        } catch (e: IOException) {
            Logger.log("handleCrop: Error save bitmap -> %s", e.message)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateOpacityText(progress: Int) {
        // For example, progress 75 shows "75%".
        txtOpacityValue!!.text = "$progress%"
    }
}
