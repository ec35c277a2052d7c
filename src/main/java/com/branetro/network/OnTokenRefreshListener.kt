/*
 * Contract for hearing about auth token refreshes and about the session ending.
 */
package com.branetro.network

interface OnTokenRefreshListener {
    fun onTokenRefreshed(token: AuthToken)
    fun onSessionEnded()
}
