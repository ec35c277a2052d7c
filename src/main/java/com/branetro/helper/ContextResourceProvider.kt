/*
 * Resolves string resources through an Android Context and passes format arguments on only when
 * some are given, backing ResourceProvider.
 */
package com.branetro.helper

import android.content.Context

class ContextResourceProvider(private val context: Context) : ResourceProvider {

    override fun getString(stringId: Int, vararg arguments: Any?): String {
        return if (arguments.isEmpty()) {
            context.getString(stringId)
        } else {
            context.getString(stringId, *arguments)
        }
    }

}
