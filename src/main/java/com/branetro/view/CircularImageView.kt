/*
 * Makes an AppCompatImageView whose drawn image is clipped to the outline given by
 * CircularOutlineProvider.
 */
package com.branetro.view

import android.content.Context
import android.util.AttributeSet

class CircularImageView @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: androidx.appcompat.widget.AppCompatImageView(context, attrs, defStyleAttr) {

	init {

		// Define a custom Outline Provider.
		clipToOutline = true
		outlineProvider = CircularOutlineProvider()
	}
}
