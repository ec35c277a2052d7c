/*
 * Draws a translucent black layer over the view and erases a blurred circle from it. setCircle
 * moves the hole's centre at once and animates its radius with an overshoot, invalidating the view
 * on each frame.
 */
package com.branetro.ui.showcase

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

class ShowCaseBackgroundView : FrameLayout {
    private val eraserPaint = Paint()
    private val backgroundPaint = Paint()
    private val circle = Circle(0f, 0f, 0f)
    /**
     * Animates the shared circle's radius by property name; with one value given, each run starts
     * from the current radius.
     */
    private val radiusAnimator = ObjectAnimator.ofFloat(circle, "radius", 0f)

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // CLEAR mode makes the drawn circle erase the dark fill instead of painting over it, and
        // the blur mask softens the hole's edge.
        eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        eraserPaint.maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
        eraserPaint.flags = Paint.ANTI_ALIAS_FLAG
        backgroundPaint.color = Color.argb(165, 0, 0, 0)
        radiusAnimator.interpolator = OvershootInterpolator()
        radiusAnimator.addUpdateListener { postInvalidate() }
    }

    fun setCircle(circle: Circle?) {
        if (circle == null) {
            radiusAnimator.cancel()
            // A null circle stops any running animation and closes the hole to zero radius; this
            // shows on the next redraw.
            this.circle.radius = 0f
        } else {
            this.circle.x = circle.x
            this.circle.y = circle.y
            radiusAnimator.setFloatValues(circle.radius)
            radiusAnimator.startDelay = 400
            radiusAnimator.duration = 700
            radiusAnimator.start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPaint(backgroundPaint)
        canvas.drawCircle(circle.x, circle.y, circle.radius, eraserPaint)
    }
}
