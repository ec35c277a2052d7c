/*
 * Draws a filled circle in the theme's profile placeholder colour, or in blue_2 if the attribute
 * does not resolve, with the given text centred on it in white bold. The circle's radius and the
 * text size both scale with the width of the bounds, and setAlpha applies to both paints.
 */
package com.branetro.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.res.ResourcesCompat
import au.com.branetro.R

class ProfileLetterDrawable(context: Context, private val text: String) : Drawable() {

    private val backgroundPaint: Paint = Paint()
    private val textPaint: Paint = Paint()

    init {
        val outValue = TypedValue()
        if (context.theme.resolveAttribute(R.attr.profilePlaceholderColor, outValue, true)) {
            backgroundPaint.color = outValue.data
        } else {
            backgroundPaint.color = ResourcesCompat.getColor(context.resources, R.color.blue_2, context.theme)
        }

        backgroundPaint.isAntiAlias = true

        textPaint.color = Color.WHITE
        textPaint.isAntiAlias = true
        textPaint.typeface = Typeface.create("sans-serif-light", Typeface.BOLD)
    }

    override fun draw(canvas: Canvas) {
        val shadow = 1
        // A bounds width of 48 px gives a radius of 23 px, leaving a 1 px margin.
        val radius = bounds.width() / 2f - shadow //pixels

        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, backgroundPaint)

        // If the typeface has no glyph for the text, only the circle is drawn.
        if (!textPaint.hasGlyph(text)) return

        val bounds = Rect()
        // A radius of 23 px gives a text size of 28.75 px.
        val size = radius * 1.25f
        textPaint.textSize = size
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Text bounds are measured relative to the baseline origin, so subtracting their centre
        // from the drawable's centre places the glyph box itself, not the baseline, in the middle.
        val x = this.bounds.exactCenterX() - bounds.exactCenterX()
        val y = this.bounds.exactCenterY() - bounds.exactCenterY()

        canvas.drawText(text, x, y, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {}

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
