/*
 * Holds a package and class name pair plus optional first text, and turns the pair into an Android
 * ComponentName.
 */
package com.branetro.model.events

import android.content.ComponentName

data class CurrentActivity(val packageName: String,
                           val className: String,
                           val firstText: String?) {
    fun toComponentName(): ComponentName {
      return ComponentName(packageName, className)
    }
}
