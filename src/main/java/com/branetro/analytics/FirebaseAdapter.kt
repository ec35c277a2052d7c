package com.branetro.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends analytics to Firebase Analytics. Screens are logged as screen_view events.
 */
class FirebaseAdapter(context: Context) : AnalyticsAdapter {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun setCurrentScreen(screenName: String) {
        val params = Bundle()
        params.putString("screen_name", screenName)
        analytics.logEvent("screen_view", params)
    }

    override fun logEvent(name: String, params: Bundle?) {
        analytics.logEvent(name, params)
    }

    override fun setUserId(userId: String?) {
        analytics.setUserId(userId)
    }

    override fun setUserProperty(name: String, value: String?) {
        analytics.setUserProperty(name, value)
    }
}
