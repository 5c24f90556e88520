/*
 * Shows and edits the floating magic button settings kept in SettingsStore. The store is loaded in
 * onViewCreated, and the switches and opacity seek bar are set from it. The three toggle rows
 * share one click listener that negates the current switch state and saves it to the store and the
 * switch. Opacity is shown as a percentage on every seek bar change but saved only when a drag
 * ends.
 */
package com.drareren.screenrecorder.tasksettings

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.SettingsStore
import kotlinx.android.synthetic.main.fragment_magic_button_settings.*

class MagicButtonSettingsFragment : Fragment() {

    // In each branch the new value comes from negating the switch, then it is saved and mirrored
    // back, so the store and switch stay equal.
    private val clickListener = object : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                btnMagicButtonSettings.id -> {
                    val enableMagicButton = !btnSwitchMagicButtonSettings.isChecked
                    appSettings.enableMagicButton = enableMagicButton
                    btnSwitchMagicButtonSettings.isChecked = enableMagicButton
                }

                btnLockPosition.id -> {
                    val lockPosition = !btnSwitchLockPosition.isChecked
                    appSettings.lockPositionMagicButton = lockPosition
                    btnSwitchLockPosition.isChecked = lockPosition
                }

                btnSimpleMagicButtonSettings.id -> {
                    val simpleEnableMagicButton = !btnSwitchSimpleMagicButtonSettings.isChecked
                    appSettings.simpleEnableMagicButton = simpleEnableMagicButton
                    btnSwitchSimpleMagicButtonSettings.isChecked = simpleEnableMagicButton
                }
            }
        }
    }

    private lateinit var appSettings: SettingsStore

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_magic_button_settings, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the listeners below are attached, because their handlers read and write
        // appSettings.
        appSettings = SettingsStore.getInstance(requireContext())

        btnMagicButtonSettings.setOnClickListener(clickListener)
        btnSimpleMagicButtonSettings.setOnClickListener(clickListener)
        btnLockPosition.setOnClickListener(clickListener)

        // Setting isChecked does not save anything, because the click listener is on the rows, not
        // on the switches.
        btnSwitchMagicButtonSettings.isChecked = appSettings.enableMagicButton
        btnSwitchSimpleMagicButtonSettings.isChecked = appSettings.simpleEnableMagicButton
        btnSwitchLockPosition.isChecked = appSettings.lockPositionMagicButton
        // Here txtOpacityType holds the numeric value, for example 60 is shown as "60%".
        txtOpacityType.text = appSettings.magicButtonOpacity.toString() + "%"

        // The progress is assigned before the listener is attached, so the label set above is not
        // overwritten through onProgressChanged.
        seekBarOpacity.progress = appSettings.magicButtonOpacity

        seekBarOpacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                txtOpacityType.text = "$i%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Saving only here means a drag from 20 to 80 writes 80 once, not every value in
            // between.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                appSettings.magicButtonOpacity = seekBar.progress
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
