package com.branetro.analytics

import android.os.Bundle

/**
 * The analytics backend EventLogger and AnalyticsProperties write to.
 */
interface AnalyticsAdapter {
    fun setCurrentScreen(screenName: String)

    fun logEvent(name: String, params: Bundle?)

    fun setUserId(userId: String?)

    fun setUserProperty(name: String, value: String?)
}
