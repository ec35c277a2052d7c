package com.branetro.helper

import android.content.Context
import android.content.res.Resources
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.res.ResourcesCompat

import au.com.branetro.R

import com.branetro.helper.logger.Logger

import org.joda.time.DateTime

/**
 * Used as the log tag for every message this view writes.
 */
private val TAG = VariableIncrementSeekBar::class.java.simpleName

/**
 * A custom view which points allowed for the seek bar to land on
 *
 */
class VariableIncrementSeekBar<T> : AppCompatSeekBar {

    private var barThickness: Float = 0.toFloat()
    private var incrementDiameter: Float = 0.toFloat()

    private var progressColorId: Int = 0
    /**
     * Amount subtracted from every position when setIncrements rebases, or 0 otherwise; adding it
     * back gives the caller's original position.
     */
    internal var offset: Int = 0

    /**
     * Gives you the increments
     *
     * @return A list of pairs, where the first is the position and the second is the value at that position
     */
    var increments: List<Pair<Int, T>> = emptyList()
        private set

    private var incrementProgressColorId: Int = 0
    private var incrementColorId: Int = 0
    private var backgroundColorId: Int = 0

    // region constructor
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }
    // endregion

    /**
     * A tuple with position and the corresponding increment-value of the closest point
     * @return a tuple with position and value of closest point
     */
    internal val closestIncrement: Pair<Int, T?>
        get() {
            // With no increments there is nothing to snap to, so position 0 and a null value are
            // returned.
            if (increments.isEmpty()) {
                return Pair(0, null)
            }
            var lowerBound = increments.first()
            var higherBound = increments.first()
            // Ends with lowerBound as the last increment at or below progress and higherBound as
            // the first above it; before the first or past the last increment, both are that end
            // increment.
            for (increment in increments) {
                higherBound = increment
                if (increment.first > progress) {
                    break
                }
                lowerBound = increment
            }
            val leftDist = progress - lowerBound.first
            val rightDist = higherBound.first - progress
            // A tie goes to the higher increment: with points at 10 and 30 and progress 20, both
            // distances are 10 and 30 is returned.
            return if (leftDist < rightDist) lowerBound else higherBound
        }

    /**
     * Get the position of the first increment
     *
     * @return -offset if increments are empty, or the position value of the first item
     */
    fun firstIncrementPosition(): Int {
        return increments.firstOrNull()?.first ?: -offset
    }

    /**
     * Get the position of the last increment
     *
     * @return -offset if increments are empty, or the position value of the last item
     */
    fun lastIncrementPosition(): Int {
        return increments.lastOrNull()?.first ?: -offset
    }

    private fun init(attrs: AttributeSet?) {
        // default values passed down from this method shouldn't matter except in bizarre case
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.VariableIncrementSeekBar, 0, 0)
        // A missing attribute leaves id 0; the colour getters then catch NotFoundException and
        // keep their fallback colours.
        backgroundColorId = attributes.getResourceId(R.styleable.VariableIncrementSeekBar_background_color, 0)
        progressColorId = attributes.getResourceId(R.styleable.VariableIncrementSeekBar_progress_color, 0)
        incrementColorId = attributes.getResourceId(R.styleable.VariableIncrementSeekBar_increment_color, 0)
        incrementProgressColorId = attributes.getResourceId(R.styleable.VariableIncrementSeekBar_increment_progress_color, 0)
        // The defaults 10 and 12 are raw pixels, not dp, so they don't scale with screen density.
        barThickness = attributes.getDimensionPixelSize(R.styleable.VariableIncrementSeekBar_bar_thickness, 10).toFloat()
        incrementDiameter = attributes.getDimensionPixelSize(R.styleable.VariableIncrementSeekBar_increment_diameter, 12).toFloat()
        attributes.recycle()
    }

    /**
     * Animate progress bar to the closest increment.
     * @return a tuple with position and value of closest point
     */
    fun snapToClosestValue(): Pair<Int, T?> {
        var closestIncrementPair: Pair<Int, T?> = this.closestIncrement
        Logger.get().d(TAG, "Snapping from position $progress  to closest increment $closestIncrementPair")
        // The animation starts from the current progress; the returned pair is the target, not a
        // progress already reached.
        animateProgressBar(closestIncrementPair.first)
        return closestIncrementPair
    }

    /**
     * Set variable increments (first value is position, ie, # of seconds to travel, second value is data)
     *
     * @param increments The list of increments
     * @param rebase If true, will shift all positions so that the first one is 0
     * @param explicitMax The maximum that the slider can go.
     * @return returns the increment array
     */
    fun setIncrements(increments: List<Pair<Int, T>>, rebase: Boolean = true, explicitMax: Int = -1): List<Pair<Int, T>>? {

        // Returns before touching anything, so increments, offset and max keep their previous
        // values.
        if (increments.isEmpty()) {
            Logger.get().w(TAG, "A minimum of 1 unique increment is required")
            return null
        }

        // sortedWith is stable, so increments sharing a position keep their input order.
        val sortedIncrements = increments.sortedWith(kotlin.Comparator { first, second -> first.first.compareTo(second.first) })
        var uniqueIncrements = ArrayList<Pair<Int, T>>()

        //Not all keys need to be unique
        for (incrementItem in sortedIncrements) {
            // contains compares whole pairs, so only exact position-and-value repeats are dropped;
            // equal positions with different values all stay.
            if (!uniqueIncrements.contains(incrementItem)) {
                uniqueIncrements.add(incrementItem)
            }
        }


        if (rebase) {
            // Example: positions 3600, 5400, 7200 become 0, 1800, 3600, with offset 3600.
            var rebaseIndex = uniqueIncrements.firstOrNull()?.first ?: 0
            uniqueIncrements = uniqueIncrements.map { it.copy(first = it.first - rebaseIndex) }.toMutableList() as ArrayList<Pair<Int, T>>
            offset = rebaseIndex

        } else {
            offset = 0
        }

        max = when {
            // A lone increment adds 1, so a rebased single point at 0 still gives max 1; with
            // several, the last position is the end of the bar.
            explicitMax < 0 -> if (uniqueIncrements.size == 1) uniqueIncrements.last().first + 1 else uniqueIncrements.last().first
            else -> explicitMax
        }

        this.increments = uniqueIncrements.toList()

        // Positions are read as seconds past the start of today, only for this log line.
        val minDate = DateTime().withTimeAtStartOfDay().plusSeconds(offset)
        val maxDate = DateTime().withTimeAtStartOfDay().plusSeconds(max + offset)

        Logger.get().i(TAG, "setIncrements() has set ${increments.size} points, with an offset of $offset\ngoing from a min of 0 ($minDate), to a max of $max ($maxDate)")

        invalidate()

        return this.increments
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {

        // Calculate the dimensions of bar
        val availableWidth = (measuredWidth - paddingLeft - paddingRight).toFloat()
        val availableHeight = (measuredHeight - paddingTop - paddingBottom).toFloat()
        val barWidthStart = 0.0f
        // Example: 600 px of width and max 3600 give about 0.167 px per position unit.
        val pixelsPerIncrement = availableWidth / max

        if (increments.isNotEmpty()) {

            // Paint for the increment circles
            val incrementPaint = Paint()
            incrementPaint.color = getIncrementColor()

            // Paint for the increment circles that are below the current progress
            val incrementProgressPaint = Paint()
            incrementProgressPaint.color = getIncrementProgressColor()

            // Paint for the actual bar part (the grey part)
            val backgroundPaint = Paint()
            backgroundPaint.color = getBackgroundColor()
            backgroundPaint.strokeWidth = barThickness
            backgroundPaint.strokeCap = Paint.Cap.ROUND

            // Paint for the seek bar progress
            val progressPaint = Paint()
            progressPaint.color = getProgressColor()
            progressPaint.strokeWidth = barThickness
            progressPaint.strokeCap = Paint.Cap.ROUND

            // shadow paint
            val shadowPaint = Paint()
            val shadowBlur = barThickness
            shadowPaint.color = Color.argb(64, 0, 0, 0)
            shadowPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
            shadowPaint.strokeWidth = barThickness
            shadowPaint.maskFilter = BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL)
            shadowPaint.flags = Paint.ANTI_ALIAS_FLAG
            shadowPaint.strokeCap = Paint.Cap.ROUND

            // This is required because the start point for the increment is center of the increment circle,
            // whereas the start of the grey bar is at the left edge of it, so if the start and end point
            // of our line is the same as the increment circle then it will overlap
            val barPaddingInPixels = getPixelsFromDp(15f)
            // The shadow is drawn first and shifted down by a third of its blur (10 px thickness
            // gives about 3.3 px), so the bar painted next covers its top.
            val shadowOffset = shadowBlur / 3

            // Draw the entire bar, this will be the grey thing
            val startX = (increments.firstOrNull()?.first ?: 0) * pixelsPerIncrement
            val startY = availableHeight / 2
            canvas.drawLine(
                    startX + barPaddingInPixels,
                    startY + shadowOffset,
                    availableWidth + barPaddingInPixels + shadowOffset,
                    startY + shadowOffset, shadowPaint
            )
            canvas.drawLine(startX + barPaddingInPixels, startY, availableWidth + barPaddingInPixels, startY, backgroundPaint)

            // Drawn after the background so the filled part sits on top of it.
            canvas.drawLine(startX + barPaddingInPixels + barWidthStart, startY, barPaddingInPixels + pixelsPerIncrement * progress, startY, progressPaint)

            for (increment in increments) {
                val arcStart = barPaddingInPixels + increment.first * pixelsPerIncrement // starting point
                // Strict >, so an increment exactly at progress keeps the plain colour.
                if (progress > increment.first) {
                    canvas.drawCircle(arcStart, startY, incrementDiameter / 2, incrementProgressPaint)
                } else {
                    canvas.drawCircle(arcStart, startY, incrementDiameter / 2, incrementPaint)
                }

            }
        }

        // Called last so the thumb is drawn over the custom bar and circles.
        super.onDraw(canvas)
    }

    fun moveTo(o: T) {
        for (pair in increments) {
            // Only the first increment whose value equals o is used; null values never match, and
            // with no match the bar stays where it is.
            if (pair.second != null && pair.second == o) {
                animateProgressBar(pair.first)
                break
            }
        }
    }

    /**
     * This will set the progress of this bar to the given value over 200 milliseconds
     * @param value position value to animate to
     */
    private fun animateProgressBar(value: Int) {
        val anim = ProgressBarAnimation(this, progress.toFloat(), value.toFloat())
        anim.duration = 200L
        startAnimation(anim)
    }

    private fun getPixelsFromDp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }

    private fun getBackgroundColor(): Int {
        // Each colour getter keeps its fallback when the stored id is 0 or doesn't resolve, since
        // getColor then throws NotFoundException.
        var backgroundColor = ResourcesCompat.getColor(resources, R.color.white, null)
        try {
            backgroundColor = ResourcesCompat.getColor(resources, backgroundColorId, null)
        } catch (ignored: Resources.NotFoundException) {
        }

        return backgroundColor
    }

    private fun getProgressColor(): Int {
        var progressColor = ResourcesCompat.getColor(resources, R.color.brand_primary, null)
        try {
            progressColor = ResourcesCompat.getColor(resources, progressColorId, null)
        } catch (ignored: Resources.NotFoundException) {
        }

        return progressColor
    }

    private fun getIncrementProgressColor(): Int {
        var incrementProgressColor = Color.argb(255, 192, 192, 192)
        try {
            incrementProgressColor = ResourcesCompat.getColor(resources, incrementProgressColorId, null)
        } catch (ignored: Resources.NotFoundException) {
        }

        return incrementProgressColor
    }

    private fun getIncrementColor(): Int {
        var incrementColor = Color.argb(255, 128, 128, 128)
        try {
            incrementColor = ResourcesCompat.getColor(resources, incrementColorId, null)
        } catch (ignored: Resources.NotFoundException) {
        }

        return incrementColor
    }

    /**
     * Animate the progress to a certain point
     */
    inner class ProgressBarAnimation(private val progressBar: ProgressBar, private val from: Float, private val to: Float) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            // Linear between from and to, truncated by toInt: from 10 to 30 at half time sets
            // progress 20.
            val value = from + (to - from) * interpolatedTime
            progressBar.progress = value.toInt()
        }

    }

}
