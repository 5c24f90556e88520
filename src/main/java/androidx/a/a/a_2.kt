@file:JvmName("a_2")

package androidx.a.a

import android.util.SparseArray

/**
 * Yields values in index order and skips the keys; size() is read again on each hasNext().
 */
inline fun <T> SparseArray<T>.a(): Iterator<T> = object : Iterator<T> {
    private var index = 0

    override fun hasNext() = index < size()
    override fun next() = valueAt(index++)
}
