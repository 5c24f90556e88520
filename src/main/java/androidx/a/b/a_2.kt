@file:JvmName("a_2")

package androidx.a.b

import android.view.View

/**
 * true hides the view with GONE, so it gives up its layout space; false shows it.
 */
inline fun View.a(value: Boolean) {
    visibility = if (value) View.GONE else View.VISIBLE
}
