/*
 * Turns connectivity broadcasts into NetworkConnectivityChanged events on the EventBus, posting
 * only when the observed state differs from the last one posted. start registers the object as a
 * receiver for the connectivity action and runs one check at once, and each later broadcast runs
 * the same check. getNetworkStatus builds a snapshot from NetworkUtils, and checkConnectivity
 * compares it with lastStatus, which only it updates.
 */
package com.branetro.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.branetro.helper.NetworkUtils
import com.branetro.helper.logger.Logger
import com.branetro.model.events.NetworkConnectivityChanged
import org.greenrobot.eventbus.EventBus

class ConnectivityObserver(
    private val networkUtils: NetworkUtils,
    private val eventBus: EventBus,
    private val logger: Logger
) : BroadcastReceiver() {

    /**
     * Equality covers the connection flag, network type and SSID, so a move from Wi-Fi to mobile
     * data while staying connected still counts as a change, even though type is not carried into
     * the posted event.
     */
    class NetworkStatus(val isConnected: Boolean, private val type: Int?, val wifiSsid: String?) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NetworkStatus) return false

            if (isConnected != other.isConnected) return false
            if (type != other.type) return false
            if (wifiSsid != other.wifiSsid) return false

            return true
        }

        override fun hashCode(): Int {
            var result = if (isConnected) 1 else 0
            result = 31 * result + (type?.hashCode() ?: 0)
            result = 31 * result + (wifiSsid?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "NetworkStatus(isConnected=$isConnected, type=$type, wifiSsid=$wifiSsid)"
        }
    }

    private val tag = ConnectivityObserver::class.java.simpleName
    /**
     * Starts as disconnected with no type or SSID, so a first check that finds no network posts
     * nothing, while a first check that finds any connection posts.
     */
    private var lastStatus: NetworkStatus = NetworkStatus(false, null, null)

    fun start(app: Application) {
        app.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        checkConnectivity()
    }

    /**
     * Returns information about the local network connection.
     */
    fun getNetworkStatus(): NetworkStatus? {
        // Any exception from NetworkUtils gives null, which checkConnectivity treats as no update.
        return try {
            val networkType = networkUtils.getActiveNetworkType()
            val isConnected = networkUtils.isConnected()
            val networkStatus = NetworkStatus(isConnected, networkType, networkUtils.getWifiSsid())

            // Log the current network type.
            val networkTypeString = when (networkType) {
                ConnectivityManager.TYPE_WIFI -> "WIFI"
                ConnectivityManager.TYPE_MOBILE -> "MOBILE"
                ConnectivityManager.TYPE_BLUETOOTH -> "BLUETOOTH"
                ConnectivityManager.TYPE_VPN -> "VPN"
                ConnectivityManager.TYPE_DUMMY -> "DUMMY"
                null -> "NONE"
                else -> "UNKNOWN (${networkType})"
            }
            logger.d(
                tag,
                "Network: $networkTypeString, connected: $isConnected"
            )
            // Dummy and VPN network types are ignored.
            when (networkType) {
                ConnectivityManager.TYPE_DUMMY -> {
                    return null
                }
                ConnectivityManager.TYPE_VPN -> {
                    return null
                }
            }

            if (networkType == null) {
                logger.d(
                    tag,
                    "There is no active (packet) network connection."
                )
            }
            networkStatus
        } catch (e: Exception) {
            null
        }
    }

    fun checkConnectivity() {
        val status = getNetworkStatus()
        // Example: with lastStatus (true, WIFI, same SSID), a new identical status posts nothing,
        // but (false, null, null) posts a disconnected event.
        if (status != null && status != lastStatus) {
            lastStatus = status
            eventBus.post(
                NetworkConnectivityChanged(
                    isConnected = status.isConnected,
                    wifiSsid = status.wifiSsid
                )
            )
        }
    }

    /**
     * Every broadcast triggers a full recheck, and the intent contents are not read.
     */
    override fun onReceive(context: Context, intent: Intent) {
        checkConnectivity()
    }
}
