/*
 * Holds a circle's centre and radius in mutable fields. The companion builds one covering a view:
 * centred on the view's middle in window coordinates, with half its longer side as the radius.
 */
package com.branetro.ui.showcase

import android.view.View

import androidx.annotation.Keep

import com.branetro.helper.logger.Logger

import java.io.Serializable

@Keep
data class Circle(var x: Float, var y: Float, @field:Keep var radius: Float) : Serializable {
    companion object {
        fun of(view: View): Circle {
            // Example: a 100x40 view at window (20, 300) gives Circle(70, 320, 50).
            val radius = Math.max(view.width, view.height) / 2.0f
            val locationInWindow = IntArray(2)
            view.getLocationInWindow(locationInWindow)
            // Logs the view's string form and its measured window position under the ShowCase tag.
            Logger.get().d("ShowCase", "%s: %d/%d", view.toString(), locationInWindow[0], locationInWindow[1])
            return Circle(locationInWindow[0] + view.width / 2.0f, locationInWindow[1] + view.height / 2.0f, radius)
        }
    }
}
