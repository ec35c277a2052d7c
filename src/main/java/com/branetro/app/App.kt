package com.branetro.app

import android.app.Application
import au.com.branetro.BuildConfig
import com.branetro.app.dagger.component.DaggerGlobalComponent
import com.branetro.app.dagger.component.GlobalComponent
import com.branetro.app.dagger.module.ApplicationModule
import com.branetro.helper.DeviceInfo
import com.branetro.helper.logger.Logger
import com.branetro.network.FzSession
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.branetro.repository.Preferences
import com.google.gson.Gson

/**
 * Builds the object graph, injects itself and starts the app's background services, receivers
 * and lifecycle tracking.
 */
class App : Application() {

    lateinit var log: Logger

    lateinit var gson: Gson

    lateinit var parentRepository: ParentRepository

    lateinit var deviceRepository: DeviceRepository

    lateinit var preferences: Preferences

    lateinit var screenReceiver: ScreenReceiver

    lateinit var deviceInfo: DeviceInfo

    lateinit var installedAppsReportingService: InstalledAppsReportingService

    lateinit var deviceFeatureBlockingService: DeviceFeatureBlockingService

    lateinit var appBlockingService: AppBlockingService

    lateinit var connectivityObserver: ConnectivityObserver

    lateinit var walledGardenHeartbeatService: WalledGardenHeartbeatService

    lateinit var safeZoneMonitoringService: SafeZoneMonitoringService

    lateinit var permissionsService: PermissionsService

    override fun onCreate() {
        super.onCreate()
        instance = this
        Logger.get().addAndroidLogger()

        // Set before injecting: services built during injection call App.injector() themselves.
        component = DaggerGlobalComponent.builder()
            .applicationModule(ApplicationModule(this))
            .build()
        component.inject(this)

        registerActivityLifecycleCallbacks(ActivityManagerService.get())

        safeZoneMonitoringService.initialize()
        permissionsService.initialize()
        appBlockingService.initialize()
        deviceFeatureBlockingService.initialize()
        installedAppsReportingService.initialize()
        walledGardenHeartbeatService.initialize()
        DeviceStatusReportingService.initialize()
        GcmHeartbeatService.initialize()
        VpnMonitoringService.get().initialize()

        // Screen broadcasts reach only receivers registered at run time.
        registerReceiver(screenReceiver, ScreenReceiver.intentFilter())
        // Started last, so every subscriber above sees the first network status.
        connectivityObserver.start(this)
    }

    /**
     * A new, signed-out session with the backend.
     */
    fun newSession(): FzSession =
        FzSession(this, BuildConfig.BACKEND_URL, BuildConfig.BACKEND_CLIENT_CREDENTIALS, gson)

    companion object {
        private lateinit var instance: App

        private lateinit var component: GlobalComponent

        @JvmStatic
        fun get(): App = instance

        @JvmStatic
        fun injector(): GlobalComponent = component
    }
}
