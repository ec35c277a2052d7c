/*
 * Declares a lookup of a string resource formatted with arguments.
 */
package com.branetro.helper

import androidx.annotation.StringRes

interface ResourceProvider {
    @Suppress("SpreadOperator")
    fun getString(@StringRes stringResId: Int, vararg formatArgs: Any?): String
}
