/*
 * Runs the screen-recorder settings screen: each row is a button that flips a switch, opens a
 * single-choice or input dialog, or launches another activity, and every choice is written
 * straight into the shared SettingsStore held in appSettings. onViewCreated must run first, since
 * it fetches the store, shows or hides rows by Android version, binds the single click listener
 * and fills every summary text from the stored values. After a dialog stores a choice, it calls
 * the matching update...Text method so the summary shows the new value. Storage folder picks come
 * back through onActivityResult under request codes 2 and 3. That step also keeps the storage type
 * and recording engine consistent on devices before Nougat.
 */
package com.drareren.screenrecorder.tasksettings

import timber.log.Timber
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.provider.DocumentFile
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Toast
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.MyApplication
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.tasksettings.logo.LogoActivity
import com.drareren.screenrecorder.util.AppInfo
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.simple_file_chooser.FileChooserActivity
import com.drareren.simple_file_chooser.util.FileUtils
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : Fragment() {

    // One listener serves every row and dispatches on the clicked view's id, compared with the ids
    // of the synthetic layout views. A row must be both bound in bindClickListeners and listed
    // here to do anything.
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                btnCountDownTime.id -> showCountDownDialog()
                // Stop options, banner text, magic button and camera settings all open
                // FullScreenActivity and differ only in EXTRA_KEY_FRAGMENT_INDEX: 0 here, 1 for
                // banner text, 2 for magic button and 3 for camera settings.
                btnStopOptions.id -> startActivity(Intent(requireContext(), FullScreenActivity::class.java).apply {
                    putExtra(FullScreenActivity.EXTRA_KEY_FRAGMENT_INDEX, 0)
                })
                btnRecordingEngine.id -> showRecordingEngineDialog()
                btnMagicButton.id -> startActivity(Intent(requireContext(), FullScreenActivity::class.java).apply {
                    putExtra(FullScreenActivity.EXTRA_KEY_FRAGMENT_INDEX, 2)
                })
                btnVideoSize.id -> showVideoSizeDialog()
                btnFileNameFormat.id -> showFileNameFormatDialog()
                btnVideoOrientation.id -> showOrientationDialog()
                btnVideoBitRate.id -> showVideoBitRateDialog()
                btnFrameRate.id -> showFrameRateDialog()
                // The switch is flipped first and its new state is then saved, so the stored value
                // matches what is shown.
                btnRecordSound.id -> {
                    btnSwitchRecordSound.isChecked = !btnSwitchRecordSound.isChecked

                    appSettings.recordSound = btnSwitchRecordSound.isChecked
                }
                btnSoundQuality.id -> showSoundQualityDialog()
                // The new value is computed from the switch before it changes. Turning it on under
                // Android M or later also opens showTouchErrorDialog, while turning it off never
                // shows that dialog.
                btnShowTouch.id -> {
                    val isShowTouch = !btnSwitchShowTouch.isChecked
                    btnSwitchShowTouch.isChecked = isShowTouch
                    appSettings.showTouch = isShowTouch

                    if (isShowTouch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showTouchErrorDialog()
                    }
                }

                btnChooseDirectory.id -> {

                    // On M or later, a missing storage write permission is requested with code 1.
                    // The request is asynchronous, so showStorageLocationDialog opens at once
                    // without waiting for the user's answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                        }
                    }

                    showStorageLocationDialog()
                }
                btnAddBannerText.id -> startActivity(Intent(requireContext(), FullScreenActivity::class.java).apply {
                    putExtra(FullScreenActivity.EXTRA_KEY_FRAGMENT_INDEX, 1)
                })
                btnAddLogo.id -> startActivity(Intent(requireContext(), LogoActivity::class.java))
                btnCameraSettings.id -> startActivity(Intent(requireContext(), FullScreenActivity::class.java).apply {
                    putExtra(FullScreenActivity.EXTRA_KEY_FRAGMENT_INDEX, 3)
                })
                btnNightMode.id -> showNightModeScheduleDialog()
                btnVideoEncoder.id -> showEncoderDialog()
                btnLanguage.id -> showLanguageDialog()
                btnTranslate.id -> AppInfo(requireContext()).helpTranslate()
                // Same pattern as the other switches: compute the flipped value, store it, then
                // mirror it on the switch.
                btnShowFloatingToolBox.id -> {
                    val isShowFloatingToolBox = !btnSwitchShowFloatingToolBox.isChecked

                    appSettings.showFloatingToolbox = isShowFloatingToolBox

                    btnSwitchShowFloatingToolBox.isChecked = isShowFloatingToolBox
                }
                btnAutoCreateNewFile.id -> {
                    val isAutoCreate = !btnSwitchAutoCreateNewFile.isChecked

                    // Enabling opens the size dialog, but the flag below is stored at once, so
                    // cancelling that dialog leaves the feature on with the previous maxFileSize.
                    // Disabling only clears the flag and keeps the stored size.
                    if (isAutoCreate) {
                        showMaxFileSizeDialog()
                    }

                    appSettings.enableMaxFileSize = isAutoCreate
                    btnSwitchAutoCreateNewFile.isChecked = isAutoCreate
                }

                btnAudioSampleRate.id -> showAudioSampleRateDialog()
                btnAudioChannel.id -> showAudioChannelDialog()
                btnAudioSource.id -> showAudioSourceDialog()

                btnScreenShot.id -> showScreenshotFormatDialog()
            }
        }
    }

    // Assigned in onViewCreated and read by every update and dialog method; reading it before that
    // assignment throws UninitializedPropertyAccessException.
    private lateinit var appSettings: SettingsStore

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fetched before anything else here because the bindings and summary updates below all
        // read it.
        appSettings = SettingsStore.getInstance(requireContext())

        // From Nougat on, the recording-engine row is hidden and the audio-source row shown; on
        // older versions both keep the visibility the layout gives them.
        if (ScreenUtils.isNougatOrLater) {
            btnRecordingEngine.visibility = View.GONE
            btnAudioSource.visibility = View.VISIBLE
        }

        // The auto-create-new-file row is made visible only from Oreo on.
        if (ScreenUtils.isOreoOrLater) {
            btnAutoCreateNewFile.visibility = View.VISIBLE
        }

        bindClickListeners()

        // Fills every summary from the stored values. Most of these index a string array with a
        // stored position, so each stored index must be a valid position in its matching array.
        updateCountDownText()
        updateRecordingEngineText()
        updateFileNameFormatText()
        updateVideoSizeText()
        updateVideoOrientationText()
        updateVideoBitrateText()
        updateFrameRateText()
        updateVideoEncoderText()
        updateSoundQualityText()
        updateMaxFileSizeText()
        updateDirectoryPathText()
        updateNightModeText()
        updateLanguageText()

        updateAudioSampleRateText()
        updateAudioChannelText()
        updateAudioSourceText()

        updateScreenshotFormatText()

        // Switch states are set straight from the store. Setting isChecked saves nothing back,
        // because saving happens only in the click listener.
        btnSwitchRecordSound.isChecked = appSettings.recordSound
        btnSwitchShowTouch.isChecked = appSettings.showTouch
        btnSwitchShowFloatingToolBox.isChecked = appSettings.showFloatingToolbox
        btnSwitchAutoCreateNewFile.isChecked = appSettings.enableMaxFileSize

    }

    // Indexes the resource array by the stored position, and a value outside the array's range
    // throws ArrayIndexOutOfBoundsException. The same rule holds for the audio sample rate,
    // channel, source, orientation, engine and night mode texts.
    private fun updateScreenshotFormatText() {
        val screenshotFormatArray = resources.getStringArray(R.array.screenshot_format_and_quality)
        txtScreenshotFAQ.text = screenshotFormatArray[appSettings.screenshotFormatAndQuality]
    }

    private fun updateAudioSampleRateText() {
        val audioSampleArray = resources.getStringArray(R.array.audio_sample_rate_array)
        txtAudioSampleRate.text = audioSampleArray[appSettings.audioSampleRate]
    }

    private fun updateAudioChannelText() {
        val audioChannelArray = resources.getStringArray(R.array.audio_channel_array)
        txtAudioChannel.text = audioChannelArray[appSettings.audioChannel]
    }

    private fun updateAudioSourceText() {
        val audioSourceArray = resources.getStringArray(R.array.audio_source_array)
        txtAudioSource.text = audioSourceArray[appSettings.audioSource]
    }

    // Inserts the stored size as a string into the auto_create_new_file format; for example, a
    // stored 500 fills the placeholder with "500".
    private fun updateMaxFileSizeText() {
        txtMaxFileSize.text = getString(R.string.auto_create_new_file, appSettings.maxFileSize.toString())
    }

    // Storage type 0 means a plain directory path, shown as is. Any other type is treated as the
    // tree URI string saved by onActivityResult, which FileUtils turns into a display name.
    private fun updateDirectoryPathText() {
        if (appSettings.locationStorageType == 0) {
            txtDirectoryPath.text = appSettings.videoDirectory
        } else {
            txtDirectoryPath.text = FileUtils.getFileNameFromExternalUri(requireContext(),
                    Uri.parse(appSettings.externalStorageUri))
        }
    }

    // Shows the stored size string as is, whether it was picked from the array or computed from
    // the display in showVideoSizeDialog.
    private fun updateVideoSizeText() {
        txtVideoSize.text = appSettings.videoSize
    }

    @SuppressLint("SetTextI18n")
    private fun updateSoundQualityText() {
        // Builds the label from a localized title plus the stored number; for example, 128 gives
        // the title followed by "(128 Kbps)". The unit suffix is fixed text, hence the SetTextI18n
        // suppression.
        txtQualitySound.text = "${getString(R.string.quality_sound)} (${appSettings.qualitySound} Kbps)"
    }

    @SuppressLint("SetTextI18n")
    private fun updateFrameRateText() {
        txtFrameRate.text = "${getString(R.string.video_frame_rate)} (${appSettings.videoFrameRate} fps)"
    }

    @SuppressLint("SetTextI18n")
    private fun updateVideoBitrateText() {
        txtVideoBitrate.text = "${getString(R.string.video_bit_rate)} (${appSettings.videoBitRate} Mbps)"
    }

    private fun updateVideoOrientationText() {
        txtVideoOrientation.text = resources.getStringArray(R.array.video_orientation_array)[appSettings.videoOrientation]
    }

    private fun updateFileNameFormatText() {
        txtFileNameFormat.text = appSettings.fileNameFormat
    }

    private fun updateRecordingEngineText() {
        txtRecordingEngine.text = resources.getStringArray(R.array.engine_array)[appSettings.recordingEngine]
    }

    private fun updateNightModeText() {
        txtNightMode.text = resources.getStringArray(R.array.night_mode_array)[appSettings.nightMode]
    }

    // Nougat and later use the _7 array. The stored encoder index is read against whichever array
    // this device uses, so it must fit that array.
    private fun updateVideoEncoderText() {
        val entries = if (ScreenUtils.isNougatOrLater)
            resources.getStringArray(R.array.video_encoder_array_7)
        else
            resources.getStringArray(R.array.video_encoder_array)

        txtVideoEncoder.text = entries[appSettings.videoEncoder]
    }

    // Every dialog in this fragment is built here, so all of them share
    // MyAlertDialogAppCompatStyle.
    private fun createDialogBuilder(): AlertDialog.Builder = AlertDialog.Builder(
            requireContext(), R.style.MyAlertDialogAppCompatStyle
    )

    // Each row listed here sends its clicks to clickListener. A row missing from this list stays
    // inert even if its id appears in the when block.
    private fun bindClickListeners() {
        btnCountDownTime.setOnClickListener(clickListener)
        btnStopOptions.setOnClickListener(clickListener)
        btnRecordingEngine.setOnClickListener(clickListener)
        btnMagicButton.setOnClickListener(clickListener)
        btnFileNameFormat.setOnClickListener(clickListener)
        btnVideoSize.setOnClickListener(clickListener)
        btnVideoOrientation.setOnClickListener(clickListener)
        btnVideoBitRate.setOnClickListener(clickListener)
        btnFrameRate.setOnClickListener(clickListener)
        btnVideoEncoder.setOnClickListener(clickListener)
        btnRecordSound.setOnClickListener(clickListener)
        btnSoundQuality.setOnClickListener(clickListener)
        btnShowTouch.setOnClickListener(clickListener)
        btnAutoCreateNewFile.setOnClickListener(clickListener)
        btnChooseDirectory.setOnClickListener(clickListener)
        btnShowFloatingToolBox.setOnClickListener(clickListener)
        btnAddBannerText.setOnClickListener(clickListener)
        btnAddLogo.setOnClickListener(clickListener)
        btnCameraSettings.setOnClickListener(clickListener)
        btnNightMode.setOnClickListener(clickListener)
        btnLanguage.setOnClickListener(clickListener)
        btnTranslate.setOnClickListener(clickListener)
        btnAudioSampleRate.setOnClickListener(clickListener)
        btnAudioChannel.setOnClickListener(clickListener)
        btnAudioSource.setOnClickListener(clickListener)
        btnScreenShot.setOnClickListener(clickListener)
    }

    // Single-choice dialogs like this one save the tapped position immediately, refresh the
    // summary and dismiss, with no OK step; Cancel leaves the stored value untouched. The audio
    // sample rate, channel and source dialogs below follow the same pattern.
    private fun showScreenshotFormatDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(R.string.format_and_quality)
        }

        builder.setSingleChoiceItems(R.array.screenshot_format_and_quality, appSettings.screenshotFormatAndQuality,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        appSettings.screenshotFormatAndQuality = which
                        updateScreenshotFormatText()
                        dialog!!.dismiss()
                    }

                }).setNegativeButton(R.string.cancel_title, null).show()

    }

    private fun showAudioSampleRateDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(getString(R.string.audio_sample_rate))
        }

        builder.setSingleChoiceItems(R.array.audio_sample_rate_array, appSettings.audioSampleRate,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        appSettings.audioSampleRate = which
                        updateAudioSampleRateText()
                        dialog!!.dismiss()
                    }

                }).setNegativeButton(R.string.cancel_title, null).show()

    }

    private fun showAudioChannelDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(getString(R.string.audio_channel))
        }

        builder.setSingleChoiceItems(R.array.audio_channel_array, appSettings.audioChannel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        appSettings.audioChannel = which
                        updateAudioChannelText()
                        dialog!!.dismiss()
                    }

                }).setNegativeButton(R.string.cancel_title, null).show()

    }

    private fun showAudioSourceDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(getString(R.string.audio_source))
        }

        builder.setSingleChoiceItems(R.array.audio_source_array, appSettings.audioSource,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        appSettings.audioSource = which
                        updateAudioSourceText()
                        dialog!!.dismiss()
                    }

                }).setNegativeButton(R.string.cancel_title, null).show()

    }

    // Lets the user type a maximum file size, prefilled with the current value. The value is
    // stored only when OK is pressed and it passes the checks below.
    private fun showMaxFileSizeDialog() {
        val layoutDialog = LayoutInflater.from(context).inflate(
                R.layout.max_file_size_layout, null, false
        )

        // The layout must contain editMaxFileSize; the !! makes a missing view fail here rather
        // than later.
        val editMaxFileSize = layoutDialog.findViewById<EditText>(R.id.editMaxFileSize)!!

        editMaxFileSize.setText(appSettings.maxFileSize.toString())

        val builder = createDialogBuilder().apply {
            setTitle(R.string.max_file_size)

            setPositiveButton(R.string.ok_title,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {

                            // isDigitsOnly rejects signs and letters but accepts an empty field,
                            // which makes toLong throw; too many digits overflow toLong the same
                            // way, and both cases are only logged. Accepted values must lie in 1
                            // to 4096: typing 0 or 5000 parses but is silently dropped, while
                            // typing 250 is saved and shown.
                            if (TextUtils.isDigitsOnly(editMaxFileSize.text)) {
                                try {
                                    val longValue = editMaxFileSize.text.toString().toLong()
                                    if (longValue in 1..4096) {
                                        appSettings.maxFileSize = longValue
                                        updateMaxFileSizeText()
                                    }
                                } catch (e: NumberFormatException) {
                                    Timber.e("Error type cast -> %s", e.message)
                                }

                            }
                        }
                    }
            )

            setNegativeButton(R.string.cancel_title, null)

            setView(layoutDialog)
        }

        builder.show()
    }

    // Offers the two storage kinds; the choice is tracked while the dialog is open and acted on
    // only when OK is pressed. selectedIndex is a one-element array, so SelectedIndexListener can
    // write the tapped position that the OK handler reads later. There is no Cancel button, and
    // closing the dialog any other way leaves storage unchanged.
    private fun showStorageLocationDialog() {
        val selectedIndex = intArrayOf(appSettings.locationStorageType)
        val builder = createDialogBuilder().apply {
            setTitle(R.string.location_storage)
        }
        builder.setSingleChoiceItems(R.array.array_location_storage, appSettings.locationStorageType, SelectedIndexListener(selectedIndex))
                .setPositiveButton(R.string.ok_title, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // Index 0 opens the app's own folder chooser under request code 2; any
                        // other index asks the system for a document tree under request code 3.
                        // Nothing is stored here, because onActivityResult saves the outcome.
                        if (selectedIndex[0] == 0)
                            openFileChooser()
                        else {
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            startActivityForResult(intent, 3)
                        }
                    }

                }
                )
                .show()
    }

    // Starts the folder chooser at the current video directory, and its result returns to
    // onActivityResult with request code 2. An IllegalArgumentException anywhere in this block is
    // only logged, and in that case no chooser opens.
    private fun openFileChooser() {
        try {

            requireContext().getExternalFilesDir(null)

            val chooseDirectoryIntent = Intent(requireContext(), FileChooserActivity::class.java)
            chooseDirectoryIntent.putExtra("INIT_DIRECTORY_EXTRA", appSettings.videoDirectory)
            chooseDirectoryIntent.putExtra("GET_ONLY_DIRECTORY_PATH_FILE_EXTRA", false)

            startActivityForResult(chooseDirectoryIntent, 2)
        } catch (e: IllegalArgumentException) {
            Timber.d(e, "Error getExternalFilesDir")
        }
    }

    // Picks the encoder list by Android version in the same way updateVideoEncoderText does, so
    // the preselected index and the summary text refer to the same array.
    private fun showEncoderDialog() {

        val builder = createDialogBuilder().apply {
            setTitle(R.string.encoder)
            setNegativeButton(R.string.cancel_title, null)
        }

        val arrayRes = if (ScreenUtils.isNougatOrLater)
            R.array.video_encoder_array_7
        else
            R.array.video_encoder_array

        builder.setSingleChoiceItems(arrayRes, appSettings.videoEncoder,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        appSettings.videoEncoder = which
                        updateVideoEncoderText()
                        dialog!!.dismiss()
                    }
                }
        ).show()

    }

    // Changing the night mode restarts the main screen; tapping the entry that is already selected
    // only dismisses the dialog.
    private fun showNightModeScheduleDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(R.string.night_mode_schedule)
            setNegativeButton(R.string.cancel_title, null)
        }

        builder.setSingleChoiceItems(R.array.night_mode_array, appSettings.nightMode, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, index: Int) {
                // The new mode is stored before MainActivity is started with NEW_TASK and
                // CLEAR_TOP and before the application's onCreate is called again, so both run
                // with the new value already saved.
                if (index != appSettings.nightMode) {
                    appSettings.nightMode = index
                    startActivity(Intent(requireContext(), MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    })
                    MyApplication.getInstance().onCreate()
                    dialog!!.dismiss()
                } else {
                    dialog!!.dismiss()
                }
            }

        }).show()
    }

    // Opened when show-touch is turned on under M or later. OK tries to open the developer
    // settings screen, and if no activity handles that intent a long toast appears instead; Cancel
    // only closes the dialog, and the setting stays on either way.
    private fun showTouchErrorDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(R.string.error_show_touch)
                    .setMessage(R.string.error_show_touch_message)
                    .setNegativeButton(R.string.cancel_title, null)
                    .setPositiveButton(R.string.ok_title, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            try {
                                startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                            } catch (e: ActivityNotFoundException) {
                                Timber.e("Error activity not found in fun showDialogErrorShowTouch")
                                Toast.makeText(context, R.string.toast_show_touches_not_found,
                                        Toast.LENGTH_LONG).show()
                            }
                        }
                    })
        }

        builder.show()
    }

    private fun showRecordingEngineDialog() {
        val builder = createDialogBuilder().apply {
            setTitle(R.string.recording_engine)
        }
        builder.setSingleChoiceItems(R.array.engine_array, appSettings.recordingEngine,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        appSettings.recordingEngine = which

                        // Before Nougat, choosing engine 1 also resets storage to type 0 with the
                        // default directory and refreshes the path text. onActivityResult applies
                        // the matching rule the other way round, so on those devices these paths
                        // never leave engine 1 paired with storage type 1.
                        if (which == 1 && !ScreenUtils.isNougatOrLater) {
                            appSettings.locationStorageType = 0
                            appSettings.videoDirectory = SettingsStore.defaultDirectory
                            updateDirectoryPathText()
                        }
                        updateRecordingEngineText()
                        dialog!!.dismiss()
                    }
                }
        ).setNegativeButton(resources.getString(R.string.cancel_title), null).show()
    }

    // Lets the user set the countdown with a seek bar. The label follows the thumb live, but the
    // value is saved only when the user releases the bar.
    private fun showCountDownDialog() {

        val layout = LayoutInflater.from(context).inflate(R.layout.time_delay_layout, null, false)
        val txtCurrentDelayTime = layout.findViewById<AppCompatTextView>(R.id.txtCurrentDelayTime)!!
        val seekBarTime = layout.findViewById<AppCompatSeekBar>(R.id.seekBarTime)!!

        val timeDelay = appSettings.countDownTime
        txtCurrentDelayTime.text = timeDelay.toString()
        // Progress is set before the listener is attached, so this initial value fires no callback
        // and opening the dialog saves nothing.
        seekBarTime.progress = timeDelay
        seekBarTime.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                txtCurrentDelayTime.text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Saving here rather than in onProgressChanged gives one write per drag, with the
                // summary refreshed right after.
                appSettings.countDownTime = seekBar.progress
                updateCountDownText()
            }

        })

        val builder = createDialogBuilder().apply {
            setTitle(R.string.countdown_value_in_second)

            // The only button is labelled OK but set as the negative button with DismissListener.
            // It just closes the dialog, because the value was already saved when the drag ended.
            setNegativeButton(R.string.ok_title, DismissListener)
            setView(layout)
        }
        builder.show()
    }

    // The stored size is a string, so the preselected entry is found by matching it against the
    // array. If no entry matches, index 0 is preselected, which is the entry that computes the
    // size from the display.
    private fun showVideoSizeDialog() {
        val builder = createDialogBuilder()
        val videoSizeArray = resources.getStringArray(R.array.video_size_array)
        var indexVideoSize = 0

        for (i in videoSizeArray.indices) {
            if (appSettings.videoSize == videoSizeArray[i]) {
                indexVideoSize = i
                break
            }
        }

        builder.setTitle(R.string.video_size)
                .setSingleChoiceItems(videoSizeArray, indexVideoSize,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Entry 0 is computed from the real display size rather than taken
                                // from the array, with the longer side first. For example, a 1080
                                // by 2340 portrait screen gives heightPixels 2340 and widthPixels
                                // 1080, stored as "2340x1080". In landscape, width is the larger
                                // value, so the order comes out the same.
                                if (which == 0) {
                                    val metricsDisplay = DisplayMetrics()
                                    requireActivity().windowManager.defaultDisplay.getRealMetrics(metricsDisplay)
                                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                                        appSettings.videoSize = metricsDisplay.widthPixels.toString() + "x" + metricsDisplay.heightPixels
                                    else
                                        appSettings.videoSize = metricsDisplay.heightPixels.toString() + "x" + metricsDisplay.widthPixels
                                } else {
                                    // Other entries are stored as their array text verbatim, which
                                    // the loop above matches again the next time the dialog opens.
                                    appSettings.videoSize = videoSizeArray[which]
                                }
                                updateVideoSizeText()
                                dialog!!.dismiss()
                            }

                        })
                .setNegativeButton(R.string.cancel_title, null)

        builder.show()
    }

    private fun showOrientationDialog() {
        val builder = createDialogBuilder()
        val orientationArray = resources.getStringArray(R.array.video_orientation_array)
        builder.setTitle(R.string.orientation)
                .setSingleChoiceItems(orientationArray, appSettings.videoOrientation,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                appSettings.videoOrientation = which
                                // Sets the summary from the local array directly, giving the same
                                // result as updateVideoOrientationText.
                                txtVideoOrientation.text = orientationArray[appSettings.videoOrientation]
                                dialog!!.dismiss()
                            }

                        })
                .setNegativeButton(resources.getString(R.string.cancel_title), null)

        builder.show()
    }

    private fun showVideoBitRateDialog() {
        val builder = createDialogBuilder()
        val videoBitRateArray = resources.getStringArray(R.array.video_bit_rate_array)
        var indexBitrate = 0

        // The stored bit rate is a number, so the preselected entry is found by rebuilding its
        // label; for example, 16 becomes "16 Mbps". A stored rate with no matching label
        // preselects index 0.
        for (i in videoBitRateArray.indices) {
            if (videoBitRateArray[i] == "${appSettings.videoBitRate} Mbps") {
                indexBitrate = i
                break
            }
        }

        builder.setTitle(R.string.video_bit_rate)
                .setSingleChoiceItems(videoBitRateArray, indexBitrate,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Positions map to Mbps values through this table, which must
                                // follow the order of video_bit_rate_array. Tapping index 3 stores
                                // 16, which the lookup above turns back into "16 Mbps". A position
                                // past 10 stores nothing but still refreshes and dismisses.
                                when (which) {
                                    0 -> appSettings.videoBitRate = 24
                                    1 -> appSettings.videoBitRate = 20
                                    2 -> appSettings.videoBitRate = 18
                                    3 -> appSettings.videoBitRate = 16
                                    4 -> appSettings.videoBitRate = 15
                                    5 -> appSettings.videoBitRate = 12
                                    6 -> appSettings.videoBitRate = 10
                                    7 -> appSettings.videoBitRate = 8
                                    8 -> appSettings.videoBitRate = 6
                                    9 -> appSettings.videoBitRate = 4
                                    10 -> appSettings.videoBitRate = 2
                                }

                                updateVideoBitrateText()
                                dialog!!.dismiss()
                            }

                        }).setNegativeButton(R.string.cancel_title, null)

        builder.show()
    }

    private fun showFrameRateDialog() {

        val builder = createDialogBuilder()
        val frameRateArray = resources.getStringArray(R.array.video_frame_rate_array)
        var frameRateIndex = 0
        // Uses the same label matching as the bit rate dialog with an " fps" suffix; for example,
        // a stored 30 finds "30 fps", and no match preselects index 0.
        for (i in frameRateArray.indices) {
            if (frameRateArray[i] == "${appSettings.videoFrameRate} fps") {
                frameRateIndex = i
                break
            }
        }

        builder.setTitle(R.string.video_frame_rate)
                .setSingleChoiceItems(frameRateArray, frameRateIndex,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, which: Int) {
                                // This table must follow the order of video_frame_rate_array; for
                                // example, index 2 stores 30. Positions past 4 leave the rate
                                // unchanged.
                                when (which) {
                                    0 -> appSettings.videoFrameRate = 24
                                    1 -> appSettings.videoFrameRate = 25
                                    2 -> appSettings.videoFrameRate = 30
                                    3 -> appSettings.videoFrameRate = 48
                                    4 -> appSettings.videoFrameRate = 60
                                }

                                updateFrameRateText()
                                di!!.dismiss()
                            }

                        }).setNegativeButton(resources.getString(R.string.cancel_title), null)

        builder.show()
    }

    private fun showSoundQualityDialog() {

        val builder = createDialogBuilder()
        val qualitySoundArray = resources.getStringArray(R.array.quality_sound_array)
        var qualitySoundIndex = 0
        // Matches the stored number with a " Kbps" suffix, so a stored 128 finds "128 Kbps"; no
        // match preselects index 0.
        for (i in qualitySoundArray.indices) {
            if (qualitySoundArray[i] == "${appSettings.qualitySound} Kbps") {
                qualitySoundIndex = i
                break
            }
        }

        builder.setTitle(R.string.quality_sound)
                .setSingleChoiceItems(qualitySoundArray, qualitySoundIndex,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, which: Int) {
                                // This table must follow the order of quality_sound_array; for
                                // example, index 1 stores 128. Positions past 3 leave the value
                                // unchanged.
                                when (which) {
                                    0 -> appSettings.qualitySound = 64
                                    1 -> appSettings.qualitySound = 128
                                    2 -> appSettings.qualitySound = 256
                                    3 -> appSettings.qualitySound = 320
                                }

                                updateSoundQualityText()
                                di!!.dismiss()
                            }

                        }).setNegativeButton(resources.getString(R.string.cancel_title), null)

        builder.show()
    }

    private fun showFileNameFormatDialog() {

        val builder = createDialogBuilder()
        val arrayFileNameFormat = resources.getStringArray(R.array.file_name_format_array)
        val currentFileNameFormat = appSettings.fileNameFormat
        var index = 0
        // File name formats are stored as the array string itself, so the current one is found by
        // equality; an unmatched stored format preselects index 0.
        for (i in arrayFileNameFormat.indices) {
            if (arrayFileNameFormat[i] == currentFileNameFormat) {
                index = i
                break
            }
        }

        builder.setTitle(R.string.file_name_format)
                .setSingleChoiceItems(arrayFileNameFormat, index,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, which: Int) {
                                appSettings.fileNameFormat = arrayFileNameFormat[which]
                                updateFileNameFormatText()
                                di!!.dismiss()
                            }

                        }).setNegativeButton(R.string.cancel_title, null)

        builder.show()
    }

    @SuppressLint("SetTextI18n")
    private fun updateCountDownText() {
        // For example, a stored 3 shows the localized label followed by " 3s".
        txtCountDownTime.text = "${getString(R.string.current_time_delay)} ${appSettings.countDownTime}s"
    }

    private fun updateLanguageText() {
        // The language position is kept in the default shared preferences under "position", not in
        // SettingsStore, and defaults to 0. isAdded skips the update when the fragment is not
        // attached, where requireContext would throw.
        if (isAdded) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val position = sharedPrefs.getInt("position", 0)
            txtLanguage.text =
                    resources.getStringArray(R.array.languages_array)[position]
        }
    }

    private fun showLanguageDialog() {
        val builder = createDialogBuilder()
        val languageArray = resources.getStringArray(R.array.languages_array)

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // The position is read once when the dialog opens. Tapping that same entry only dismisses,
        // while any other entry applies a new language and refreshes the summary.
        val position = sharedPrefs.getInt("position", 0)

        builder.setTitle(R.string.language)
                .setSingleChoiceItems(languageArray, position, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                        if (position != which) {
                            // Each position maps to a language tag saved as LANG, so this table
                            // must follow the order of languages_array; for example, position 3
                            // saves "es". A position past 28 saves nothing, yet updateLanguageText
                            // still runs.
                            when (which) {
                                0 -> applyLanguage(which, "en")
                                1 -> applyLanguage(which, "fr")
                                2 -> applyLanguage(which, "tr")
                                3 -> applyLanguage(which, "es")
                                4 -> applyLanguage(which, "pt-rBR")
                                5 -> applyLanguage(which, "it")
                                6 -> applyLanguage(which, "zh-rTW")
                                7 -> applyLanguage(which, "bn")
                                8 -> applyLanguage(which, "pl")
                                9 -> applyLanguage(which, "in")
                                10 -> applyLanguage(which, "zh")
                                11 -> applyLanguage(which, "ku")
                                12 -> applyLanguage(which, "hr")
                                13 -> applyLanguage(which, "ar")
                                14 -> applyLanguage(which, "sv")
                                15 -> applyLanguage(which, "nl")
                                16 -> applyLanguage(which, "fa")
                                17 -> applyLanguage(which, "ru")
                                18 -> applyLanguage(which, "ko")
                                19 -> applyLanguage(which, "de")
                                20 -> applyLanguage(which, "ug")
                                21 -> applyLanguage(which, "hi-rIN")
                                22 -> applyLanguage(which, "no")
                                23 -> applyLanguage(which, "el")
                                24 -> applyLanguage(which, "hu")
                                25 -> applyLanguage(which, "ro")
                                26 -> applyLanguage(which, "pt-rPT")
                                27 -> applyLanguage(which, "uk")
                                28 -> applyLanguage(which, "cs-rCZ")
                            }
                            updateLanguageText()
                        }

                        dialog!!.dismiss()
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel_title), null)
                .show()
    }

    // Saves the tag and its list position in one edit. apply() updates the in-memory preferences
    // at once and writes to disk in the background, so the application onCreate call and the
    // activity recreate that follow already see the new values.
    private fun applyLanguage(position: Int, shortLanguage: String) {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().apply {
            putString("LANG", shortLanguage)
            putInt("position", position)
            apply()
        }

        requireActivity().application.onCreate()

        requireActivity().recreate()
    }

    // Handles results from the two storage pickers started by showStorageLocationDialog: request 2
    // is the app's folder chooser and request 3 the system document-tree picker. Any other request
    // code is ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            // The folder chooser's result counts only with result code 8 and a path in
            // RESULT_DIRECTORY_EXTRA, and a null path changes nothing. A valid path switches
            // storage to type 0 and, before Nougat, also sets engine 1.
            if (resultCode == 8 && data != null) {
                val directory = data.getStringExtra("RESULT_DIRECTORY_EXTRA")
                if (directory != null) {
                    appSettings.run {
                        videoDirectory = directory
                        locationStorageType = 0

                        if (!ScreenUtils.isNougatOrLater) {
                            recordingEngine = 1
                        }

                        //update screen text UI
                        updateRecordingEngineText()
                        updateDirectoryPathText()
                    }
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A result without a URI returns early and keeps the old location.
                val sdcardUri = data.data ?: return

                // fromTreeUri is asserted non-null, and its result is used only to check
                // writability before anything is saved.
                val documentFileTree = DocumentFile.fromTreeUri(requireContext(), sdcardUri)!!

                if (documentFileTree.canWrite()) {

                    // Only the read and write grant bits from the returned intent are kept.
                    // takePersistableUriPermission makes that access outlast restarts, which the
                    // stored URI string needs when updateDirectoryPathText parses it again later.
                    val takeFlags = data.flags and (Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    requireContext().contentResolver.takePersistableUriPermission(sdcardUri, takeFlags)

                    // Switches storage to type 1 with the tree URI and, before Nougat, sets engine
                    // 0; this is the counterpart of the rule in showRecordingEngineDialog.
                    appSettings.run {
                        this.externalStorageUri = sdcardUri.toString()
                        locationStorageType = 1

                        if (!ScreenUtils.isNougatOrLater) {
                            recordingEngine = 0
                        }

                        //update screen text UI
                        updateDirectoryPathText()
                        updateRecordingEngineText()
                    }


                } else {
                    // A tree that cannot be written changes no setting; the user only sees a short
                    // toast.
                    val text = "Can't write on SD Card"
                    Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).apply {
                        show()
                    }.show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
