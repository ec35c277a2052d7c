/*
 * Tracks a zone status from connectivity events, configured SSID lists and a box probe, and posts
 * each change on the EventBus. initialize loads the lists, evaluates the current connection, then
 * subscribes to connectivity events. A connected event either sets IN_SAFE_ZONE_TRUSTED_SSID
 * directly or starts a polling coroutine on FzBoxApi; a disconnect cancels that coroutine. All
 * writes go through setStatusIfIsConnected, which rechecks connectivity and posts
 * SafezoneStatusChanged only when the value differs.
 */
package com.branetro.app

import com.branetro.helper.NetworkUtils
import com.branetro.helper.logger.Logger
import com.branetro.model.events.NetworkConnectivityChanged
import com.branetro.model.events.SafezoneStatusChanged
import com.branetro.network.fzbox.FzBoxApi
import com.branetro.network.fzbox.FzBoxProbeResult
import com.branetro.repository.Preferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SafeZoneMonitoringService(
    private val networkUtils: NetworkUtils,
    private val preferences: Preferences,
    private val fzBoxApi: FzBoxApi,
    private val eventBus: EventBus,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher
) {

    /**
     * Defaults the probe dispatcher to Dispatchers.IO; the primary constructor accepts another.
     */
    constructor(
        networkUtils: NetworkUtils,
        preferences: Preferences,
        fzBoxApi: FzBoxApi,
        eventBus: EventBus,
        logger: Logger
    ) : this(networkUtils, preferences, fzBoxApi, eventBus, logger, Dispatchers.IO)


    /**
     * Holds the current probe coroutine; every event path cancels it before anything else, so at
     * most one tracked job updates the status.
     */
    private var loopingJob: Job? = null

    private val TAG = SafeZoneMonitoringService::class.java.simpleName

    /**
     * Changed only in setStatusIfIsConnected, so every change is also posted.
     */
    var status = SafeZoneStatus.UNKNOWN
        private set

    private var ssidExceptions = emptyList<String>()
    private var fzSsids = emptyList<String>()

    /**
     * The lists must be loaded before the first evaluation because isSSIDTrusted reads them;
     * registering last computes the initial state before bus events reach this instance.
     */
    fun initialize() {
        ssidExceptions = preferences.ssidExceptions
        fzSsids = preferences.getFzSsids()

        onNetworkConnectivityChangeEvent(
            NetworkConnectivityChanged(
                networkUtils.isConnected(),
                networkUtils.getWifiSsid()
            )
        )
        eventBus.register(this)
    }

    /**
     * Null lists are stored as empty. Example: from IN_UNSAFE_ZONE, adding the current SSID to
     * newFzSsids switches straight to IN_SAFE_ZONE_TRUSTED_SSID.
     */
    fun setSsids(newSsidExceptions: List<String>?, newFzSsids: List<String>?) {
        ssidExceptions = newSsidExceptions ?: emptyList()
        fzSsids = newFzSsids ?: emptyList()
        preferences.ssidExceptions = ssidExceptions
        preferences.setFzSsids(fzSsids)

        // Unless we are unknown, without network or behind the box, re-evaluate the zone
        // from the trusted SSIDs; otherwise the running probe decides the status.

        if (status != SafeZoneStatus.UNKNOWN &&
            status != SafeZoneStatus.NO_NETWORK &&
            status != SafeZoneStatus.IN_SAFE_ZONE_BEHIND_FZBOX
        ) {
            setStatusIfIsConnected(
                if (isSSIDTrusted()) {
                    SafeZoneStatus.IN_SAFE_ZONE_TRUSTED_SSID
                }else {
                    SafeZoneStatus.IN_UNSAFE_ZONE
                }
            )
        }
    }

    private fun isSSIDTrusted(): Boolean {
        val wifiSsid: String? = networkUtils.getWifiSsid()
        // A null SSID matches neither list, so it counts as untrusted.
        return ssidExceptions.contains(wifiSsid) || fzSsids.contains(wifiSsid)
    }

    /**
     * Synchronized because it runs on ioDispatcher threads and on the thread delivering bus
     * events; the compare and write of status must not interleave.
     */
    @Synchronized
    private fun setStatusIfIsConnected(newStatus: SafeZoneStatus) {
        // Connectivity is rechecked here, so a result arriving after a drop becomes NO_NETWORK.
        val verifiedStatus =
            if (networkUtils.isConnected()) newStatus
            else SafeZoneStatus.NO_NETWORK

        if (status != verifiedStatus) {
            val oldStatus = status
            status = verifiedStatus

            logger.d(TAG, "Safezone status changed from $oldStatus to $verifiedStatus")
            eventBus.post(SafezoneStatusChanged(verifiedStatus, oldStatus))
        }
    }

    @Subscribe
    fun onNetworkConnectivityChangeEvent(event: NetworkConnectivityChanged) {
        if (event.isConnected) {
            if (isSSIDTrusted()) {
                // Cancels any running probe so a late result cannot overwrite the trusted status.
                loopingJob?.cancel()
                setStatusIfIsConnected(SafeZoneStatus.IN_SAFE_ZONE_TRUSTED_SSID)
            } else {
                loopingJob?.cancel()
                loopingJob = checkSafeZone()
            }
        } else {
            loopingJob?.cancel()
            logger.d(TAG, "No Internet detected.")
            setStatusIfIsConnected(SafeZoneStatus.NO_NETWORK)
        }
    }

    private fun checkSafeZone(): Job {
        // Probes the box until a definite result arrives, the retries run out or the network drops
        var retryCount = 0
        suspend fun safeZoneStatus(): SafeZoneStatus {
            return when (fzBoxApi.runFzBoxProbe()) {
                FzBoxProbeResult.BehindBox -> {
                    logger.d(TAG, "Inside a safeZone")
                    SafeZoneStatus.IN_SAFE_ZONE_BEHIND_FZBOX
                }
                FzBoxProbeResult.NotBehindBox -> {
                    logger.d(TAG, "Detected outside of safeZone.")
                    SafeZoneStatus.IN_UNSAFE_ZONE
                }
                FzBoxProbeResult.Unknown -> {
                    // Post-increment compares the old count: Unknown at counts 0 to 5 asks for a
                    // retry, and the seventh consecutive Unknown gives IN_UNSAFE_ZONE.
                    if (retryCount++ > 5) {
                        logger.d(TAG, "Error - and reached max retry count")
                        SafeZoneStatus.IN_UNSAFE_ZONE
                    }
                    else {
                        logger.d(TAG, "Error - lets retry")
                        SafeZoneStatus.UNKNOWN
                    }
                }
            }
        }

        // Each probe gets a fresh MainScope, so the returned Job is the only handle for cancelling
        // it.
        return MainScope().launch(ioDispatcher) {
            var checkStatus: SafeZoneStatus = SafeZoneStatus.UNKNOWN
            // Posting UNKNOWN first marks the probe as pending, and makes setSsids skip
            // re-evaluation while it runs.
            setStatusIfIsConnected(checkStatus)

            delay(2000)
            // With 2000 ms waits, seven Unknown answers take about 14 seconds plus probe time.
            while(networkUtils.isConnected()){
                checkStatus = safeZoneStatus()
                if(checkStatus != SafeZoneStatus.UNKNOWN){
                    break
                } else {
                    delay(2000)
                }
            }
            // If the loop ended on a dropped connection, checkStatus may still be UNKNOWN, which
            // setStatusIfIsConnected turns into NO_NETWORK.
            setStatusIfIsConnected(checkStatus)
        }
    }

    companion object {
        /**
         * Use [App.injector.getSafeZoneMonitoringService()]
         */
        @JvmStatic
        fun get() = App.injector().safeZoneMonitoringService
    }
}
