/*
 * Sends the device's installed package list to the MDM API once at start and then every hour, but
 * only while the device is enrolled. initialize checks enrolment once, then subscribes to the
 * event bus, where enrolment (re)starts the loop and unenrolment cancels it. The job field holds
 * the running loop, and starting always cancels any earlier loop first.
 */
package com.branetro.app

import com.branetro.helper.DeviceInfo
import com.branetro.helper.logger.Logger
import com.branetro.model.events.DeviceEnrolled
import com.branetro.model.events.DeviceUnenrolled
import com.branetro.network.mdmapi.MdmApi
import com.branetro.repository.DeviceRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Periodically reports the list of installed apps to the MDM API while the device is enrolled.
 */
class InstalledAppsReportingService(
    private val deviceRepository: DeviceRepository,
    private val eventBus: EventBus,
    private val logger: Logger,
    private val deviceInfo: DeviceInfo,
    private val mdmApi: MdmApi,
    private val installedAppsProvider: InstalledAppsProvider
) {

    private val tag = InstalledAppsReportingService::class.java.simpleName
    private val monitorAppListMilliseconds = TimeUnit.HOURS.toMillis(1)
    private var job: Job? = null

    fun initialize(){
        startReportingIfNecessary()
        eventBus.register(this)
        logger.i(tag, "Initialisation successful.")
    }

    private fun startReportingIfNecessary(){
        if(deviceRepository.isEnrolled()) startReporting()
    }

    private fun startReporting(){
        // Cancelling first means repeated enrolment events replace the loop rather than stacking
        // extra ones.
        stopReporting()
        job = GlobalScope.launch (Dispatchers.Default){
            sendReportEveryInterval()
        }
    }

    suspend fun sendReportEveryInterval(){
        // Ends only by cancellation; delay is a suspension point where cancel takes effect.
        while (true){
            // First report goes out immediately, then one every 3,600,000 ms.
            sendReportNow()
            delay(monitorAppListMilliseconds)
        }
    }

    suspend fun sendReportNow(){
        val mdmDeviceId = deviceRepository.getMdmDeviceId()
        // With an id of zero or below this round is skipped, but the loop keeps running.
        if (mdmDeviceId <= 0) return

        val serialNumber = deviceInfo.getUserSerialNumber()
        val apps = installedAppsProvider.getPackageList()

        mdmApi.sendInstalledApps(mdmDeviceId, serialNumber, apps)
    }

    private fun stopReporting(){
        if(job != null){
            job!!.cancel()
            job = null
        }
    }

    @Subscribe
    fun onEnrolmentEvent(event: DeviceEnrolled){
        startReportingIfNecessary()
    }

    @Subscribe
    fun onAppUnregisteredEvent(event: DeviceUnenrolled){
        stopReporting()
    }
}
