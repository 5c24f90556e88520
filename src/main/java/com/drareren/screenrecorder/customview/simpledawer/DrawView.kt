/*
 * Keeps each stroke as a Path paired with its own Paint and redraws the whole list in order on
 * every onDraw. A down event starts a new pair, move and up events extend the newest path, and
 * undo drops the newest pair.
 */
package com.drareren.screenrecorder.customview.simpledawer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.drareren.screenrecorder.util.FormatUtils

/**
 * Finger painting: each touch from down to up is one stroke, drawn in the color set when it
 * began.
 */
class DrawView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private class Stroke(val path: Path, val paint: Paint)

    /**
     * Drawing order follows this list, so later strokes paint over earlier ones.
     */
    private val strokes = ArrayList<Stroke>()

    private var color = Color.RED

    /**
     * The 4 dp width is converted to pixels once, at construction.
     */
    private val strokeWidth = FormatUtils.dpToPx(4f, context)

    /**
     * Applies to the strokes drawn from now on; earlier ones keep their color.
     */
    fun setColor(color: Int) {
        this.color = color
    }

    fun undo() {
        if (strokes.isNotEmpty()) {
            strokes.removeAt(strokes.size - 1)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (stroke in strokes) {
            canvas.drawPath(stroke.path, stroke.paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Other actions, such as cancel or a second pointer, return false without redrawing.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val path = Path()
                path.moveTo(event.x, event.y)
                strokes.add(Stroke(path, newPaint()))
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Each sampled point adds a straight segment; the round joins and caps of the
                // paint soften the corners between segments.
                strokes[strokes.size - 1].path.lineTo(event.x, event.y)
            }
            else -> return false
        }
        invalidate()
        return true
    }

    private fun newPaint(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@DrawView.color
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@DrawView.strokeWidth
        }
    }
}
