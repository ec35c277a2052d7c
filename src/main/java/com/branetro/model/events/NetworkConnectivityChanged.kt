/*
 * Data class holding a connectivity flag and a nullable Wi-Fi SSID.
 */
package com.branetro.model.events

data class NetworkConnectivityChanged(val isConnected: Boolean, val wifiSsid: String?)
