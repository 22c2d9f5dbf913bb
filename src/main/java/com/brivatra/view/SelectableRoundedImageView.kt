/*
 * Clips the image's drawing to a rounded rectangle that covers the whole view. The clip path is
 * rebuilt on every draw so it follows the current size, while the corner radius is fixed at 8dp
 * converted to pixels once.
 */
package com.brivatra.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView whose picture is drawn with rounded corners (8dp).
 */
class SelectableRoundedImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    /**
     * 8dp in pixels: at density 2.0 this is 16px.
     */
    private val radius = 8 * context.resources.displayMetrics.density
    private val clipPath = Path()
    private val bounds = RectF()

    constructor(context: Context) : this(context, null)

    override fun onDraw(canvas: Canvas) {
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
