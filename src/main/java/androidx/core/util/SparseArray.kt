/*
 * Adds to SparseArray an iterator that walks the values by position, calling valueAt with a
 * counter that starts at zero.
 */
package androidx.core.util

import android.util.SparseArray

/**
 * Yields values in index order and skips the keys; size() is read again on each hasNext().
 */
inline fun <T> SparseArray<T>.valueIterator(): Iterator<T> = object : Iterator<T> {
    private var index = 0

    override fun hasNext() = index < size()
    override fun next() = valueAt(index++)
}
