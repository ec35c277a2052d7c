/*
 * Reads string resources from the given Context, plain or formatted.
 */
package com.branetro.helper

import android.content.Context
import androidx.annotation.StringRes

class StringSupplier(private val context: Context) {

    fun getString(@StringRes stringResId: Int): String {
        return context.getString(stringResId)
    }

    @Suppress("SpreadOperator")
    fun getString(@StringRes stringResId: Int, vararg formatArgs: Any?): String {
        // The spread passes each argument separately to the format overload.
        return context.getString(stringResId, *formatArgs)
    }
}
