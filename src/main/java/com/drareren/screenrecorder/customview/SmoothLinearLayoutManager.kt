/*
 * A GridLayoutManager built from a context and a span count, with nothing added.
 */
package com.drareren.screenrecorder.customview

import android.content.Context
import android.support.v7.widget.GridLayoutManager

class SmoothLinearLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
