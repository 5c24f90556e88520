/*
 * Shows three stop-recording options as tappable rows whose switches mirror boolean values in
 * SettingsStore. onViewCreated gets the store, attaches one shared listener to all three rows,
 * then copies the stored values into the switches. After that, each tap updates the switch and the
 * stored value together. The screen-off and notification options are coupled: either one can be
 * turned off only while the other stays on.
 */
package com.drareren.screenrecorder.tasksettings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.SettingsStore
import kotlinx.android.synthetic.main.fragment_stop_options.*

class StopOptionsFragment : Fragment() {

    // Assigned in onViewCreated before any listener is attached, so a click always finds it set.
    private lateinit var appSettings: SettingsStore

    // At least one of "screen off" and "notification" must stay enabled
    private val settingsClickListener = View.OnClickListener {

        // The listener is attached to the rows, not the switches, so rows are matched by their
        // ids.
        when (it.id) {
            btnScreenOff.id -> {
                // Order matters: an off switch is always turned on; an on switch is refused while
                // notification is off. With screen-off on and notification off, a tap shows the
                // toast and changes nothing.
                when {
                    !btnSwitchWhenScreenOff.isChecked -> {
                        btnSwitchWhenScreenOff.isChecked = true
                        appSettings.stopWhenScreenOff = true
                    }
                    !btnSwitchShowNotification.isChecked -> displayStopMessage()
                    else -> {
                        btnSwitchWhenScreenOff.isChecked = false
                        appSettings.stopWhenScreenOff = false
                    }
                }
            }

            // Mirror of the screen-off case: notification can be turned off only while screen-off
            // is still on.
            btnShowNotification.id -> when {
                !btnSwitchShowNotification.isChecked -> {
                    btnSwitchShowNotification.isChecked = true
                    appSettings.stopRecordingByNotification = true
                }
                !btnSwitchWhenScreenOff.isChecked -> displayStopMessage()
                else -> {
                    btnSwitchShowNotification.isChecked = false
                    appSettings.stopRecordingByNotification = false
                }
            }

            // Shake is not coupled to the other two, so it simply flips.
            btnStopByShake.id -> {
                val enable = !btnSwitchStopByShake.isChecked
                appSettings.stopByShake = enable
                btnSwitchStopByShake.isChecked = enable
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stop_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appSettings = SettingsStore.getInstance(requireContext())

        btnScreenOff.setOnClickListener(settingsClickListener)
        btnShowNotification.setOnClickListener(settingsClickListener)
        btnStopByShake.setOnClickListener(settingsClickListener)

        // Setting isChecked does not fire the rows' click listener, so restoring stored values
        // writes nothing back.
        btnSwitchWhenScreenOff.isChecked = appSettings.stopWhenScreenOff
        btnSwitchShowNotification.isChecked = appSettings.stopRecordingByNotification
        btnSwitchStopByShake.isChecked = appSettings.stopByShake
    }

    private fun displayStopMessage() {
        // Shown when a tap would leave both coupled options off.
        Toast.makeText(requireContext(), R.string.stop_option_message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
