/*
 * Shows and edits the camera overlay settings kept in SettingsStore. The store is loaded in
 * onViewCreated, and the current values are copied into the switches, labels and the opacity seek
 * bar. After that, clicks on the setting rows either flip a boolean setting or open a
 * single-choice dialog that writes an index back. Each text label is the entry of a resource
 * string array found by the stored index. The opacity is shown live while dragging but saved only
 * when the drag ends.
 */
package com.drareren.screenrecorder.tasksettings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.SettingsStore
import kotlinx.android.synthetic.main.fragment_camera_settings.*

class CameraSettingsFragment : Fragment() {
    // Attached to the row views, not to the switches. Each toggle row flips its switch and saves
    // the new state, and each other row opens the matching choice dialog.
    private val clickListener = object : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                btnShowCamera.id -> {
                    // The switch is flipped first and its new state is then saved, so store and
                    // switch agree. For example, unchecked becomes checked and enableShowCamera
                    // becomes true.
                    btnSwitchShowCamera.isChecked = !btnSwitchShowCamera.isChecked
                    appSettings.enableShowCamera = btnSwitchShowCamera.isChecked
                }

                btnUseCamera2API.id -> {
                    btnSwitchShowCamera2API.isChecked = !btnSwitchShowCamera2API.isChecked
                    appSettings.enableCamera2Api = btnSwitchShowCamera2API.isChecked
                }

                btnTemplateType.id -> showTemplateTypeDialog()

                btnChooseCamera.id -> showCameraDialog()

                btnCameraSize.id -> showCameraSizeDialog()

                btnLockPosition.id -> {
                    // The new value is worked out before either write, so the store and the switch
                    // get the same negated state.
                    val lockPosition = !btnSwitchLockPosition.isChecked
                    appSettings.lockPositionCamera = lockPosition
                    btnSwitchLockPosition!!.isChecked = lockPosition
                }

                btnCameraOrientation.id -> showOrientationDialog()
            }
        }
    }

    // Assigned in onViewCreated before any listener is attached, so clicks and dialogs never read
    // it uninitialized.
    private lateinit var appSettings: SettingsStore

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_camera_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appSettings = SettingsStore.getInstance(requireContext())

        btnShowCamera.setOnClickListener(clickListener)
        btnUseCamera2API.setOnClickListener(clickListener)
        btnTemplateType.setOnClickListener(clickListener)
        btnChooseCamera.setOnClickListener(clickListener)
        btnCameraSize.setOnClickListener(clickListener)
        btnCameraOrientation.setOnClickListener(clickListener)
        btnLockPosition.setOnClickListener(clickListener)

        // Setting isChecked here does not write back to the store, because saving only happens in
        // the row click handler.
        btnSwitchShowCamera.isChecked = appSettings.enableShowCamera
        btnSwitchShowCamera2API.isChecked = appSettings.enableCamera2Api
        btnSwitchLockPosition.isChecked = appSettings.lockPositionCamera

        txtOpacityType.setText(R.string.camera_opacity)

        // Each update reads a stored index into its string array. A stored index outside the
        // array's length throws when the label is set.
        updateCameraText()
        updateTemplateText()
        updateCameraSizeText()
        updateOrientationText()


        setupOpacitySeekBar()
    }

    // The label follows every progress change, while the store is written only in
    // onStopTrackingTouch. For example, dragging from 30 to 70 shows each value but saves only 70.
    private fun setupOpacitySeekBar() {
        updateOpacityText(appSettings.cameraOpacity)

        // The progress is set before the listener is attached, so this does not reach
        // onProgressChanged. That is why the label is set explicitly just above.
        seekBarOpacity.progress = appSettings.cameraOpacity

        seekBarOpacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                updateOpacityText(i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                appSettings.cameraOpacity = seekBar.progress
            }
        })
    }

    // A tap saves the index of the chosen item, refreshes the label from the same array and closes
    // the dialog. Cancel closes it with the setting unchanged. The stored index preselects the
    // current item.
    private fun showTemplateTypeDialog() {
        val dialog = createAlertDialogBuilder().setTitle(R.string.camera2_api_template_type)
                .setSingleChoiceItems(resources.getStringArray(R.array.template_types), appSettings.camera2ApiTemplateType) { di, i ->
                    appSettings.camera2ApiTemplateType = i
                    updateTemplateText()
                    di.dismiss()
                }
                .setNegativeButton(R.string.cancel_title, null)
        dialog.show()
    }

    private fun showCameraSizeDialog() {
        val dialog = createAlertDialogBuilder().setTitle(R.string.camera_size)
                .setSingleChoiceItems(resources.getStringArray(R.array.camera_size_array), appSettings.cameraSize) { di, i ->
                    appSettings.cameraSize = i
                    updateCameraSizeText()
                    di.dismiss()
                }
                .setNegativeButton(R.string.cancel_title, null)
        dialog.show()
    }

    private fun showCameraDialog() {
        val dialog = createAlertDialogBuilder().setTitle(R.string.use_camera)
                .setSingleChoiceItems(resources.getStringArray(R.array.camera_array), appSettings.cameraId) { di, i ->
                    appSettings.cameraId = i
                    updateCameraText()
                    di.dismiss()
                }
                .setNegativeButton(R.string.cancel_title, null)
        dialog.show()
    }

    private fun showOrientationDialog() {
        // The same array is used for the choices and by updateOrientationText, so a saved index
        // maps back to the label the user picked.
        val rotationArray = resources.getStringArray(R.array.video_orientation_array)
        val dialog = createAlertDialogBuilder().setTitle(R.string.orientation)
                .setSingleChoiceItems(rotationArray, appSettings.cameraOrientation) { di, i ->
                    appSettings.cameraOrientation = i
                    updateOrientationText()
                    di.dismiss()
                }
                .setNegativeButton(R.string.cancel_title, null)
        dialog.show()
    }

    private fun createAlertDialogBuilder(): AlertDialog.Builder {
        // requireActivity throws if the fragment is not attached. Dialogs are only opened from
        // clicks on a view that is live.
        return AlertDialog.Builder(requireActivity(), R.style.MyAlertDialogAppCompatStyle)
    }

    private fun updateCameraText() {
        val cameraArray = resources.getStringArray(R.array.camera_array)
        // For example, a cameraId of 1 shows the second entry of camera_array.
        txtCamera.text = cameraArray[appSettings.cameraId]
    }

    private fun updateCameraSizeText() {
        val cameraSizeArray = resources.getStringArray(R.array.camera_size_array)
        txtCameraSize.text = cameraSizeArray[appSettings.cameraSize]
    }

    private fun updateOrientationText() {
        val videoOrientationArray = resources.getStringArray(R.array.video_orientation_array)
        txtCameraOrientation.text = videoOrientationArray[appSettings.cameraOrientation]
    }

    @SuppressLint("SetTextI18n")
    private fun updateOpacityText(i: Int) {
        // Shows the raw seek bar progress with a percent sign, for example 45 becomes "45%".
        txtOpacityValue!!.text = "$i%"
    }

    private fun updateTemplateText() {
        val templateTypes = resources.getStringArray(R.array.template_types)
        txtTemplateType.text = templateTypes[appSettings.camera2ApiTemplateType]
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
