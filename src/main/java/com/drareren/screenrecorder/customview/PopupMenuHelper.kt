/*
 * Wraps a support-library PopupMenu and exposes its menu and inflater so callers can fill it and
 * then show it. Clicks are passed through a listener interface of its own.
 */
package com.drareren.screenrecorder.customview

import android.content.Context
import android.support.v7.widget.PopupMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

/**
 * A popup menu anchored to [anchor].
 */
class PopupMenuHelper(context: Context, anchor: View) {

    interface OnMenuItemClickListener {
        fun onMenuItemClick(item: MenuItem): Boolean
    }

    private val popupMenu = PopupMenu(context, anchor)

    val menuInflater: MenuInflater
        get() = popupMenu.menuInflater

    val menu: Menu
        get() = popupMenu.menu

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        // The Boolean the listener returns is handed back to PopupMenu as whether the click was
        // handled.
        popupMenu.setOnMenuItemClickListener { listener.onMenuItemClick(it) }
    }

    fun show() {
        popupMenu.show()
    }
}
