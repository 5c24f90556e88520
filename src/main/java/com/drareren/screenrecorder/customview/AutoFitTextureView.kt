/*
 * Measures a TextureView to the largest size that fits the parent's offered width and height while
 * keeping a stored ratio. setAspectRatio stores the ratio and asks for a new layout pass.
 */
package com.drareren.screenrecorder.customview

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that keeps the width:height ratio given to [setAspectRatio] within the space its
 * parent offers.
 */
class AutoFitTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : TextureView(context, attrs, defStyleAttr) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    fun setAspectRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Until a ratio is set the view takes the offered size; then the side that would overflow
        // is shrunk.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth)
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height)
        }
    }
}
