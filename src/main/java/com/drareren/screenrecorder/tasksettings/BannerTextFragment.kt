/*
 * Edits the banner text overlay settings stored in SettingsStore and shows a live preview of them.
 * When the view is created, stored values fill the switches, labels, colour swatches and the
 * preview. After that, one shared click listener routes each row to a toggle or a dialog. Every
 * change is written to SettingsStore first. Then the matching label or swatch is refreshed and
 * ScreenUtils.applyBannerStyle restyles the preview from the store. Dialog changes take effect
 * only on OK; cancel leaves the store as it was.
 */
package com.drareren.screenrecorder.tasksettings

import timber.log.Timber
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.larswerkman.holocolorpicker.ColorPicker
import com.larswerkman.holocolorpicker.OpacityBar
import com.larswerkman.holocolorpicker.SaturationBar
import com.larswerkman.holocolorpicker.ValueBar
import kotlinx.android.synthetic.main.fragment_banner_text.*

class BannerTextFragment : Fragment() {

    // Assigned in onViewCreated before any listener is attached, so click handlers always find it
    // set.
    private lateinit var appSettings: SettingsStore

    // The synthetic view properties used below resolve against this inflated layout, so they are
    // usable only from onViewCreated on.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_banner_text, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appSettings = SettingsStore.getInstance(requireContext())

        // The switches only show state; the row buttons carry the click listener and flip them.
        btnSwitchShowBannerText.isChecked = appSettings.showText

        btnSwitchLockPosition.isChecked = appSettings.lockPositionBannerText

        // The label is the localized prefix string joined with the stored text.
        txtCurrentText.text = getString(R.string.current_text) + appSettings.textContent

        txtCurrentTextSize.text = appSettings.textSize.toString()

        // Swatch colours are set by recolouring each view's GradientDrawable background.
        setBackgroundColor(textColorPreview, appSettings.textColor)

        setBackgroundColor(textBackgroundColorPreview, appSettings.textBackgroundColor)

        ScreenUtils.applyBannerStyle(appSettings, bannerTextPreview)

        btnShowBannerText.setOnClickListener(clickListener)
        btnLockPosition.setOnClickListener(clickListener)
        btnAddText.setOnClickListener(clickListener)
        btnTextSize.setOnClickListener(clickListener)
        btnTextColor.setOnClickListener(clickListener)
        btnTextBackgroundColor.setOnClickListener(clickListener)
    }

    // One listener for all rows, dispatching on the clicked view's id; an unlisted id does
    // nothing.
    private val clickListener = View.OnClickListener {
        val id = it.id

        if (id == btnShowBannerText.id) {
            // The switch is flipped first and its new state is what gets persisted.
            btnSwitchShowBannerText.isChecked = !btnSwitchShowBannerText.isChecked

            appSettings.showText = btnSwitchShowBannerText.isChecked

        } else if (id == btnAddText.id) {
            showAddTextDialog()

        } else if (id == btnLockPosition.id) {
            // Here the new value is computed first, stored, and then pushed to the switch; the end
            // state is the same as in the show-text branch.
            val lockPosition = !btnSwitchLockPosition.isChecked

            appSettings.lockPositionBannerText = lockPosition

            btnSwitchLockPosition!!.isChecked = lockPosition

        } else if (id == btnTextSize.id) {
            showTextSizeDialog()

        } else if (id == btnTextColor.id) {
            // Type 0 selects the text colour; showColorPicker treats any other type as the
            // background colour.
            showColorPicker(0, getString(R.string.banner_text_color))

        } else if (id == btnTextBackgroundColor.id) {
            showColorPicker(1, getString(R.string.banner_text_bg_color))
        }
    }

    private fun showAddTextDialog() {

        // Inflated without a parent because the dialog becomes its container.
        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.add_banner_text_layout, null, false)
        val contentEdit = view.findViewById<EditText>(R.id.txtContent)!!

        // Restricts the field to plain text entry.
        contentEdit.inputType = InputType.TYPE_CLASS_TEXT
        contentEdit.setText(appSettings.textContent)

        AlertDialog.Builder(requireActivity(), R.style.MyAlertDialogAppCompatStyle)
                .setTitle(R.string.text)
                .setPositiveButton(R.string.ok_title) { _, _ ->

                    appSettings.textContent = contentEdit.text.toString()
                    // Label and preview are refreshed only after the new text is stored.
                    txtCurrentText.text = getString(R.string.current_text) + appSettings.textContent

                    ScreenUtils.applyBannerStyle(appSettings, bannerTextPreview!!)
                }
                .setNegativeButton(R.string.cancel_title, null)
                .setView(view)
                .show()
    }

    private fun showTextSizeDialog() {
        // Reuses the text-entry layout, prefilled with the current size as a string.
        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.add_banner_text_layout, null, false)
        val contentEdit = view.findViewById<EditText>(R.id.txtContent)!!
        contentEdit.setText(appSettings.textSize.toString())


        AlertDialog.Builder(requireActivity(), R.style.MyAlertDialogAppCompatStyle)
                .setTitle(R.string.text_size)
                .setPositiveButton(R.string.ok_title) { _, _ ->
                    try {

                        // For example, "18" stores 18. "" or "abc" throws NumberFormatException,
                        // which is logged, and the size stays unchanged. "0" parses but is
                        // ignored, and any other integer is stored.
                        val newTextSize = contentEdit.text.toString().toInt()
                        if (newTextSize != 0) {
                            appSettings.textSize = newTextSize
                            txtCurrentTextSize.text = appSettings.textSize.toString()

                            ScreenUtils.applyBannerStyle(appSettings, bannerTextPreview!!)
                        }

                    } catch (e: NumberFormatException) {
                        Timber.e(e.message)
                    }
                }
                .setNegativeButton(R.string.cancel_title, null)
                .setView(view)
                .show()

    }

    // The view's background must be a GradientDrawable, or the cast throws ClassCastException.
    private fun setBackgroundColor(view: View, color: Int) {
        (view.background as GradientDrawable).setColor(color)
    }

    private fun showColorPicker(type: Int, title: String) {
        val colorPickerView = LayoutInflater.from(requireActivity()).inflate(R.layout.color_picker_layout, null)
        val opacityBar = colorPickerView.findViewById<OpacityBar>(R.id.opacitybar)
        val saturationBar = colorPickerView.findViewById<SaturationBar>(R.id.saturationbar)
        val valueBar = colorPickerView.findViewById<ValueBar>(R.id.valuebar)

        // The opacity, saturation and value bars are linked to the wheel so they adjust its colour
        // together.
        val picker = colorPickerView.findViewById<ColorPicker>(R.id.picker)!!.apply {
            addOpacityBar(opacityBar)
            addSaturationBar(saturationBar)
            addValueBar(valueBar)
            // The old centre colour shows the stored colour next to the new choice for comparison.
            oldCenterColor = if (type == 0) appSettings.textColor else appSettings.textBackgroundColor
        }

        AlertDialog.Builder(requireContext(), R.style.MyAlertDialogAppCompatStyle)
                .setTitle(title)
                .setView(colorPickerView)
                .setPositiveButton(R.string.ok_title) { _, _ ->
                    val newColor = picker.color

                    // The picked colour is read from the wheel when OK is pressed and routed by
                    // type to text or background.
                    if (type == 0) {

                        appSettings.textColor = newColor
                        setBackgroundColor(textColorPreview, appSettings.textColor)
                    } else {

                        appSettings.textBackgroundColor = newColor
                        setBackgroundColor(textBackgroundColorPreview, appSettings.textBackgroundColor)
                    }

                    // The preview is restyled after either colour changes.
                    ScreenUtils.applyBannerStyle(appSettings, bannerTextPreview!!)
                }
                .setNegativeButton(R.string.cancel_title, null)
                .show()
    }
}
