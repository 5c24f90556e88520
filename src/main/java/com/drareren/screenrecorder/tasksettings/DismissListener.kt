/*
 * Stateless shared listener that closes whichever dialog reports a button click.
 */
package com.drareren.screenrecorder.tasksettings

import android.content.DialogInterface

internal object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, index: Int) {
        di.dismiss()
    }
}
