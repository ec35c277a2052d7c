/*
 * Sends an FZ box probe every 30 seconds while the device is enrolled, but only when the safe-zone
 * monitor reports the device behind the box. initialize subscribes to enrollment events and starts
 * the loop at once if the device is already enrolled. An enrollment event restarts the loop and an
 * unenrollment event stops it. The single job field is shared by these paths and tracks the loop
 * that is running.
 */
package com.branetro.app

import com.branetro.helper.logger.Logger
import com.branetro.model.events.DeviceEnrolled
import com.branetro.model.events.DeviceUnenrolled
import com.branetro.network.fzbox.FzBoxApi
import com.branetro.repository.DeviceRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WalledGardenHeartbeatService(
    private val fzBoxApi: FzBoxApi,
    private val eventBus: EventBus,
    private val deviceRepository: DeviceRepository,
    private val safeZoneMonitoringService: SafeZoneMonitoringService,
    private val logger: Logger
) {
    private val tag = WalledGardenHeartbeatService::class.java.simpleName

    /**
     * 30 seconds, or 30000 ms, used both for the wait before the first probe and for the wait
     * between probes.
     */
    private val heartbeatInterval = TimeUnit.SECONDS.toMillis(30)

    /**
     * Holds the running loop coroutine, and is null before any start or after unenrollment.
     */
    private var job: Job? = null

    fun initialize() {
        // Subscribing before the check means an enrollment event that arrives afterwards still
        // starts the loop.
        eventBus.register(this)

        if (deviceRepository.isEnrolled()) {
            job = GlobalScope.launch(Dispatchers.Main) {
                runHeartbeatLoop()
            }
        }

        logger.i(tag, "Initialised")
    }

    @Subscribe
    fun onDeviceEnrolled(event: DeviceEnrolled) {
        // Cancelling first keeps a repeated enrollment event from leaving two loops probing in
        // parallel.
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.Main) {
            runHeartbeatLoop()
        }
    }

    @Subscribe
    fun onDeviceUnenrolled(event: DeviceUnenrolled) {
        job?.cancel()
        job = null
    }

    // Probes the FZ box once per interval while the device stays enrolled and is behind it.
    private suspend fun runHeartbeatLoop() {
        if (deviceRepository.isEnrolled()) {
            // The first probe waits a full interval after the loop starts.
            delay(heartbeatInterval)

            while (true) {
                if (safeZoneMonitoringService.status == SafeZoneStatus.IN_SAFE_ZONE_BEHIND_FZBOX) {
                    logger.i(tag, "In safe network. Sending probe.")
                    fzBoxApi.runFzBoxProbe()
                } else {
                    logger.v(tag, "In unsafe network. Probe skipped.")
                }

                // Enrollment is checked again each round, so the loop ends by itself even without
                // cancellation.
                if (deviceRepository.isEnrolled()) {
                    delay(heartbeatInterval)
                } else {
                    break
                }
            }
        }
    }
}
