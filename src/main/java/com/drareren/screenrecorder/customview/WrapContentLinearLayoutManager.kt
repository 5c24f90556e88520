/*
 * Lays out a linear RecyclerView list as usual but catches an IndexOutOfBoundsException from the
 * layout pass. The exception is logged with Timber rather than allowed to escape.
 */
package com.drareren.screenrecorder.customview

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import timber.log.Timber

/**
 * A paged list can change under the RecyclerView while it lays out, which makes it throw
 * IndexOutOfBoundsException ("Inconsistency detected"); that layout pass is skipped instead.
 */
class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean)
    : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Only this exception type is caught; any other error from layout still propagates.
            Timber.e(e, "Error layout children")
        }
    }
}
