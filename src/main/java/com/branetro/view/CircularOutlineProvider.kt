package com.branetro.view

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Gives a view a round outline: the largest circle centred in its bounds.
 */
class CircularOutlineProvider : ViewOutlineProvider() {

	override fun getOutline(view: View, outline: Outline) {
		val diameter = minOf(view.width, view.height)
		val left = (view.width - diameter) / 2
		val top = (view.height - diameter) / 2
		outline.setOval(left, top, left + diameter, top + diameter)
	}
}
