/*
 * Decides, for each foreground activity it hears about, whether to let it run or cover it with a
 * block screen. EventBus events supply the current activity and changes to device features,
 * mobile-zone state and enrolment. Feature and mobile-zone changes recompute restrictedAppIds and
 * rerun checkCurrentApp. Shared state is the last seen activity, the block-all flag, the
 * privileged app set (server list plus system apps) and the restricted package IDs. initialize
 * must run before events are expected, since it restores cached privileged apps, derives the
 * restricted IDs and registers on the bus.
 */
package com.branetro.app

import android.content.Context
import androidx.lifecycle.MutableLiveData
import au.com.branetro.R
import au.com.branetro.services.WindowChangeAccessibilityService
import com.branetro.helper.PrivilegedAppsUtils
import com.branetro.helper.logger.Logger
import com.branetro.model.PrivilegedApp
import com.branetro.model.events.CurrentActivity
import com.branetro.model.events.CurrentActivityChangeEvent
import com.branetro.model.events.DeviceFeaturesUpdatedEvent
import com.branetro.model.events.DeviceUnenrolled
import com.branetro.model.events.MobileZoneEnabledEvent
import com.branetro.network.Result
import com.branetro.network.mdmapi.MdmApi
import com.branetro.repository.DeviceRepository
import com.branetro.repository.Preferences
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Service responsible for implementing the blocking functionality
 */
class AppBlockingService(
        private val mdmApi: MdmApi,
        private val eventBus: EventBus,
        private val preferences: Preferences,
        private val logger: Logger,
        private val deviceRepository: DeviceRepository,
        private val vpnMonitoringService: VpnMonitoringService,
        private val permissionsService: PermissionsService,
        private val privilegedAppsUtils: PrivilegedAppsUtils,
        private val blockUtils: AppBlockingUtils,
        private val context: Context) {

    private val tag = AppBlockingService::class.java.simpleName

    private var currentRunningActivity: CurrentActivity? = null

    /**
     * Plain mirror of allAppsAreBlocked, so checks need not read the LiveData's nullable value;
     * blockAllApps keeps both in step.
     */
    private var _allAppsAreBlocked: Boolean = false

    val allAppsAreBlocked = MutableLiveData(_allAppsAreBlocked)

    private var privilegedAppSet: Set<PrivilegedApp> = setOf()
    val privilegedApps = MutableLiveData(privilegedAppSet)

    private var restrictedAppIds: Set<String> = setOf()

    /**
     * Fetches the privileged list, caches it in preferences for restoreLastRetrievedPrivilegedApps
     * on the next start, and merges in all system apps. Any non-success result keeps the previous
     * set. Assigning LiveData.value requires the main thread, so this must resume there.
     */
    suspend fun refreshPrivilegedApps() {
        when (val privilegedAppsResult = mdmApi.retrievePrivilegedApps()) {
            is Result.Success -> {
                val privilegedAppsDtos = privilegedAppsResult.value
                preferences.setPrivilegedApps(privilegedAppsDtos)
                privilegedAppSet = privilegedAppsDtos.map { PrivilegedApp(it) }.toSet() +
                        privilegedAppsUtils.allSystemApps
                privilegedApps.value = privilegedAppSet
            }
            else -> {}
        }
    }

    fun initialize() {
        restoreLastRetrievedPrivilegedApps()

        // on startup, we need to calculate `restrictedAppIds` from the device features
        updateRestrictedAppIds()

        eventBus.register(this)
        logger.i(tag, "Initialisation successful.")
    }

    /**
     * Does nothing when the state is unchanged. Only turning blocking on rechecks the current app
     * at once.
     */
    fun blockAllApps(blockAllApps: Boolean) {
        if (_allAppsAreBlocked == blockAllApps) {
            return
        }
        logger.i(tag, "Blocking all apps: $blockAllApps")
        _allAppsAreBlocked = blockAllApps
        allAppsAreBlocked.value = blockAllApps
        if (blockAllApps) {
            checkCurrentApp()
        }
    }

    private fun restoreLastRetrievedPrivilegedApps() {
        val privilegedAppsDtos = preferences.getPrivilegedApps()
        privilegedAppSet = privilegedAppsDtos.map { PrivilegedApp(it) }.toSet() +
                privilegedAppsUtils.allSystemApps
        privilegedApps.value = privilegedAppSet
    }

    @Subscribe
    @Suppress("unused")
    fun onCurrentActivityChange(e: CurrentActivityChangeEvent) {
        setCurrentActivity(e.activity)
    }

    fun setCurrentActivity(activity: CurrentActivity) {
        // Repeated equal activities are ignored, so the same screen does not trigger the block UI
        // again.
        if (activity == currentRunningActivity) {
            return
        }

        currentRunningActivity = activity
        checkCurrentApp()
    }

    private fun checkCurrentApp() {
        logger.d(tag, "Running app: $currentRunningActivity")
        // Nothing is blocked until the device is enrolled, setup is complete, mobile zone is
        // enabled and an activity has been seen.
        if (!deviceRepository.isEnrolled()) {
            return
        }
        if (!preferences.isSetupComplete()) {
            return
        }
        if (!preferences.isMobileZoneEnabled()) {
            return
        }
        val currentActivity = currentRunningActivity ?: return
        val (packageName, activityName) = currentActivity

        if (_allAppsAreBlocked) {
            // In block-all mode the com.android.vpndialogs package stays reachable only while the
            // VPN is disconnected.
            if (packageName == "com.android.vpndialogs" && !vpnMonitoringService.isConnected()) {
                return
            }

            // Looks up a PrivilegedApp built from the package name alone, so a match depends on
            // how PrivilegedApp defines equality.
            val isSafeApp = privilegedAppSet.contains(PrivilegedApp(packageName))
            if (isSafeApp) {
                return
            }
            logger.w(tag, "$currentRunningActivity has been blocked")
            // For com.android.vending the redirect runs before the block-all screen is shown.
            if (currentActivity.packageName == "com.android.vending") {
                blockUtils.redirectPlayStore()
            }
            blockUtils.showBlockAllAppsActivity()
            return
        }
        // Outside block-all mode, VPN dialogs are blocked only while the VPN is connected.
        if (vpnMonitoringService.isConnected()) {
            if ("com.android.settings.vpn2.AppDialog" == activityName || "com.android.vpndialogs" == packageName) {
                blockUtils.showBlockDialog(currentActivity)
                return
            }
        }

        if ("com.android.settings" == packageName
                && ("com.android.settings.DeviceAdminAdd" == activityName
                        || "com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd" == activityName)) {

            // Device-admin add screens are blocked only when admin is already active; either way
            // the later checks are skipped for them.
            if (permissionsService.deviceAdministratorIsActivated() &&
                    preferences.isSetupComplete()) {
                blockUtils.showBlockDialog(currentActivity)
            }
            return
        }

        // Blocks this settings subscreen only when its first text equals the launcher name and the
        // accessibility service is running.
        if ("com.samsung.accessibility.core.winset.activity.SubSettings" == activityName
                && currentActivity.firstText == context.getString(R.string.app_name_launcher_screen)
                && WindowChangeAccessibilityService.isRunning()) {
            blockUtils.showBlockDialog(currentActivity)
            return
        }

        // Restricted packages get the welcome screen rather than the block-all screen.
        if (restrictedAppIds.contains(packageName)) {
            logger.w(tag, "Blocking app $packageName")
            if (currentActivity.packageName == "com.android.vending") {
                blockUtils.redirectPlayStore()
            }
            blockUtils.showWelcomeScreen()
        }
    }

    @Subscribe
    @Suppress("unused")
    fun onDeviceFeaturesUpdatedEvent(event: DeviceFeaturesUpdatedEvent?) {
        updateRestrictedAppIds()
        checkCurrentApp()
    }

    @Subscribe
    @Suppress("unused")
    fun onMobileZoneEnabledEvent(event: MobileZoneEnabledEvent?) {
        updateRestrictedAppIds()
        checkCurrentApp()
    }

    /**
     * Rebuilds the package set from features marked not allowed, dropping any code containing
     * "launcher". Example: one disallowed feature with codes [a.cam, x.launcher] yields {a.cam}.
     * Mobile zone off clears the set, and a null device leaves the previous set in place.
     */
    private fun updateRestrictedAppIds() {
        val isMobileZoneEnabled = preferences.isMobileZoneEnabled()
        if (!isMobileZoneEnabled) {
            restrictedAppIds = setOf()
            return
        }
        val deviceFeatures = deviceRepository.device?.deviceFeatures ?: return
        restrictedAppIds = deviceFeatures.values
                .filter { !it.isAllowed }
                .flatMap { it.codes }
                .filter { !it.contains("launcher") }
                .toSet()
    }

    @Subscribe
    @Suppress("unused")
    fun onAppUnregisteredEvent(event: DeviceUnenrolled) {
        // Clears only the restricted set; the block-all flag and the privileged apps stay as they
        // were.
        restrictedAppIds = setOf()
    }
}
