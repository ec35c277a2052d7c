package com.branetro.app

import android.os.Handler
import android.os.Looper
import com.branetro.helper.logger.Logger
import com.branetro.model.PermissionType
import com.branetro.model.events.DeviceEnrolled
import com.branetro.model.events.DeviceUnenrolled
import com.branetro.model.events.MobileZoneEnabledEvent
import com.branetro.model.events.PermissionSetEvent
import com.branetro.repository.DeviceRepository
import com.branetro.repository.Preferences
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory
import kotlin.math.max
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Keeps the filtering VPN up while the device is enrolled and mobile zone is on, and down while it
 * is not enrolled or a parent has paused filtering (the disablement override, whose end time is
 * kept in Preferences). When an override runs out, mobile zone comes back on by itself.
 */
class VpnMonitoringService private constructor(private val vpn: Vpn) {

    /**
     * The VPN this service drives (FilterClientVpnService).
     */
    interface Vpn {
        fun connect()
        fun disconnect()
        fun isConnected(): Boolean
        fun isDisconnected(): Boolean
        fun socketFactory(): SocketFactory
        fun sslSocketFactory(): SSLSocketFactory
        fun onTlsCertificateInstalled()
    }

    private val tag = VpnMonitoringService::class.java.simpleName

    private val preferences = Preferences()

    private val handler = Handler(Looper.getMainLooper())

    private val overrideEndTask = Runnable {
        Logger.get().i(tag, "Disablement override ended")
        EventBus.getDefault().post(MobileZoneEnabledEvent(true, 0))
    }

    private var initialized = false

    /**
     * Runs once, from App after injection: DeviceRepository is built with this service, so it is
     * read here and not in the constructor.
     */
    @Synchronized
    fun initialize() {
        if (initialized) {
            return
        }
        initialized = true
        EventBus.getDefault().register(this)
        updateVpnState()
        Logger.get().i(tag, "Initialisation successful.")
    }

    fun isConnected() = vpn.isConnected()

    fun disablementOverrideIsActive() = !preferences.isMobileZoneEnabled()

    /**
     * Milliseconds until the override ends; 0 when none is active.
     */
    fun timeLeftForDisablementOverride(): Long =
        max(preferences.mobileZoneDisabledEndTime - System.currentTimeMillis(), 0)

    internal fun socketFactory() = vpn.socketFactory()

    internal fun sslSocketFactory() = vpn.sslSocketFactory()

    fun onTlsCertificateInstalled() {
        vpn.onTlsCertificateInstalled()
    }

    private fun updateVpnState() {
        handler.removeCallbacks(overrideEndTask)
        val overrideTimeLeft = timeLeftForDisablementOverride()
        if (overrideTimeLeft > 0) {
            handler.postDelayed(overrideEndTask, overrideTimeLeft)
        }

        val shouldBeConnected = DeviceRepository.get().isEnrolled() && !disablementOverrideIsActive()
        if (shouldBeConnected) {
            if (!vpn.isConnected()) {
                Logger.get().i(tag, "Connecting the VPN")
                vpn.connect()
            }
        } else if (!vpn.isDisconnected()) {
            Logger.get().i(tag, "Disconnecting the VPN")
            vpn.disconnect()
        }
    }

    @Subscribe
    fun onDeviceEnrolled(event: DeviceEnrolled) {
        updateVpnState()
    }

    @Subscribe
    fun onDeviceUnenrolled(event: DeviceUnenrolled) {
        updateVpnState()
    }

    @Subscribe
    fun onMobileZoneEnabledEvent(event: MobileZoneEnabledEvent) {
        updateVpnState()
    }

    @Subscribe
    fun onPermissionSet(event: PermissionSetEvent) {
        if (event.permission == PermissionType.Vpn && event.isGranted) updateVpnState()
        if (event.permission == PermissionType.RootCertInstalled && event.isGranted) onTlsCertificateInstalled()
    }

    companion object {
        private var singleton: VpnMonitoringService? = null

        @JvmStatic
        @Synchronized
        fun get(): VpnMonitoringService {
            var singleton = singleton
            if (singleton == null) {
                singleton = VpnMonitoringService(FilterClientVpnService.get())
                this.singleton = singleton
            }
            return singleton
        }
    }
}
