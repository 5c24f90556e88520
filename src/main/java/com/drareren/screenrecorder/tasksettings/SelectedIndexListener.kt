/*
 * Writes the tapped position of a single-choice dialog into slot 0 of a caller-owned IntArray,
 * without dismissing the dialog.
 */
package com.drareren.screenrecorder.tasksettings

import android.content.DialogInterface

internal class SelectedIndexListener(private val selectedIndex: IntArray) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        selectedIndex[0] = which
    }

}
