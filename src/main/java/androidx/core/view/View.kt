/*
 * Adds a Boolean property to View that maps onto the GONE and VISIBLE visibility values.
 */
package androidx.core.view

import android.view.View

/**
 * true hides the view with GONE, so it gives up its layout space; false shows it.
 */
inline var View.isGone: Boolean
    get() = visibility == View.GONE
    set(value) {
        visibility = if (value) View.GONE else View.VISIBLE
    }
