/*
 * Makes a FrameLayout that clips its children to the outline given by CircularOutlineProvider.
 */
package com.branetro.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CircularFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
	: FrameLayout(context, attrs, defStyle) {

	init {

		// Define a custom Outline Provider.
		clipToOutline = true
		outlineProvider = CircularOutlineProvider()
	}
}
