/*
 * Shows a full-screen translucent drawing layer over other apps, with undo, close and colour
 * buttons. The layer is inflated and added to the window manager as soon as the object is
 * constructed. The paint colour is read from the settings store and written back to it, so
 * drawView, the colour button's background and the stored value stay in step. The colour button
 * opens a colour-picker dialog typed as an overlay window. removeOverlay detaches the layer, and
 * this class never adds it again.
 */
package com.drareren.screenrecorder.service

import android.app.AlertDialog
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.customview.simpledawer.DrawView
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.larswerkman.holocolorpicker.ColorPicker
import com.larswerkman.holocolorpicker.OpacityBar
import com.larswerkman.holocolorpicker.SaturationBar
import com.larswerkman.holocolorpicker.ValueBar

class DrawOverlay(
        override val context: Context,
        override val windowManager: WindowManager,
        override val appSettings: SettingsStore) : OverlayWindowBase() {

    /**
     * Nullable so that removeOverlay can mark the layer as gone; it becomes null only there.
     */
    private var drawLayout: FrameLayout? = null
    private val drawView: DrawView
    private val undoButton: ImageButton
    private val closeButton: ImageButton
    private val changeColorButton: View

    init {
        layoutParams.x = appSettings.lastXPositionOfBanner
        layoutParams.y = appSettings.lastYPositionOfBanner

        drawLayout = LayoutInflater.from(context).inflate(R.layout.draw_layout, null, false) as FrameLayout

        drawView = drawLayout!!.findViewById(R.id.drawView)!!
        undoButton = drawLayout!!.findViewById(R.id.btnUndo)!!
        closeButton = drawLayout!!.findViewById(R.id.btnClosePaint)!!
        changeColorButton = drawLayout!!.findViewById(R.id.btnChangeColor)!!

        drawView.setColor(appSettings.paintColor)
        changeColorButton.setBackgroundColor(appSettings.paintColor)

        // One listener serves all three buttons and picks the action by comparing the clicked
        // view's id with each button's id.
        val onClickListener = View.OnClickListener { v ->
            when (v.id) {
                undoButton.id -> drawView.undo()
                closeButton.id -> removeOverlay()
                changeColorButton.id -> showColorPicker()
            }
        }
        undoButton.setOnClickListener(onClickListener)
        closeButton.setOnClickListener(onClickListener)
        changeColorButton.setOnClickListener(onClickListener)

        // On API 26 and above, TYPE_APPLICATION_OVERLAY is the window type apps use to draw over
        // others; older versions get TYPE_SYSTEM_ERROR. MATCH_PARENT in both dimensions stretches
        // the layer over the screen.
        layoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT)
        } else {
            WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT)
        }
        // With LEFT or TOP gravity, y counts down from the top edge, so the layer starts 25dp
        // below it.
        layoutParams.y = FormatUtils.dpToPx(25f, context).toInt()
        layoutParams.gravity = Gravity.LEFT or Gravity.TOP

        windowManager.addView(drawLayout, layoutParams)
    }

    private fun showColorPicker() {
        val colorPickerView = LayoutInflater.from(context).inflate(R.layout.color_picker_layout, null)

        val picker = colorPickerView.findViewById<ColorPicker>(R.id.picker)!!
        val opacityBar = colorPickerView.findViewById<OpacityBar>(R.id.opacitybar)
        val saturationBar = colorPickerView.findViewById<SaturationBar>(R.id.saturationbar)
        val valueBar = colorPickerView.findViewById<ValueBar>(R.id.valuebar)

        picker.addOpacityBar(opacityBar)
        picker.addSaturationBar(saturationBar)
        picker.addValueBar(valueBar)

        // The stored colour is shown as the picker's old centre colour, so the user can compare it
        // with the new choice.
        picker.setOldCenterColor(appSettings.paintColor)

        val builder = AlertDialog.Builder(context, R.style.MyAlertDialogAppCompatStyle)
        builder.setTitle(R.string.color_picker)
                .setView(colorPickerView)
                .setPositiveButton(R.string.ok_title) { _, _ ->
                    val color = picker.color
                    // picker.color already reflects the opacity, saturation and value bars,
                    // because they were attached to the picker above.
                    appSettings.paintColor = color
                    changeColorButton.setBackgroundColor(color)
                    drawView.setColor(color)
                }
                .setNegativeButton(R.string.cancel_title, null)

        val dialog = builder.create()
        val window = dialog.window
        // Without a window the dialog is never shown.
        if (window != null) {
            val wmlp = window.attributes
            wmlp.gravity = Gravity.CENTER
            // A dialog raised from a context that is not an activity needs an overlay window type
            // to appear. The API split is the same as for the drawing layer.
            window.setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
            dialog.setView(colorPickerView)
            dialog.show()
        }
    }

    /**
     * A second call finds drawLayout null and skips removeView.
     */
    fun removeOverlay() {
        if (drawLayout != null) {
            windowManager.removeView(drawLayout)
        }
        drawLayout = null
    }
}
