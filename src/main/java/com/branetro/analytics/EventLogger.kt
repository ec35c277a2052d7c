package com.branetro.analytics

import android.os.Bundle

/**
 * The app's analytics events, written to the given adapter.
 */
class EventLogger(private val analyticsAdapter: AnalyticsAdapter) {

    fun setCurrentScreen(screenName: String) {
        analyticsAdapter.setCurrentScreen(screenName)
    }

    fun sendClickEvent(clickId: String) {
        val params = Bundle()
        params.putString("click_id", clickId)
        analyticsAdapter.logEvent("click", params)
    }

    fun signedIn() {
        analyticsAdapter.logEvent("login", null)
    }

    fun signedUp() {
        analyticsAdapter.logEvent("sign_up", null)
    }

    fun recordWebviewSignUpInitiated() {
        analyticsAdapter.logEvent("webview_sign_up_initiated", null)
    }

    fun recordOpenURLTodo(url: String) {
        logOpenUrl("open_url_todo", url)
    }

    fun recordOpenURLPortal(url: String) {
        logOpenUrl("open_url_portal", url)
    }

    private fun logOpenUrl(name: String, url: String) {
        val params = Bundle()
        params.putString("url", url)
        analyticsAdapter.logEvent(name, params)
    }
}
