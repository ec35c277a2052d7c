/*
 * Builds the list of device permissions this app asks the user to grant, each with its current
 * state, whether it is required and its localized text, and records when the user reviewed a
 * permission. getApplicablePermissionTypes decides which permission types apply to this device and
 * in what order, and getPermission turns each type into a Permission by reading its state from
 * PermissionsUtils and its strings from ResourceProvider. The list can be built on the calling
 * thread, in a suspend call on the default dispatcher, or through a callback that runs on the main
 * thread. A companion get() hands out the last constructed instance, so construction must happen
 * before any caller uses get().
 */
package com.branetro.app

import au.com.branetro.R

import com.branetro.helper.BatteryOptimisationUtils
import com.branetro.helper.PermissionsUtils
import com.branetro.helper.ResourceProvider
import com.branetro.helper.logger.Logger
import com.branetro.model.Permission
import com.branetro.model.PermissionState.GRANTED
import com.branetro.model.PermissionType
import com.branetro.model.PermissionType.*
import com.branetro.repository.DeviceRepository
import com.branetro.repository.Preferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PermissionsService(
    private val permissionsUtils: PermissionsUtils,
    private val resourceProvider: ResourceProvider,
    private val deviceRepository: DeviceRepository,
    private val batteryOptimisations: BatteryOptimisationUtils,
    private val preferences: Preferences,
    private val logger: Logger,
    private val locationMonitoringService: LocationMonitoringService) {

    companion object {
        /**
         * Log tag taken from the simple class name and used for every log line this class writes.
         */
        private val TAG = PermissionsService::class.java.simpleName
        /**
         * Stays unset until the first constructor runs, so calling get() before that throws
         * instead of returning null.
         */
        private lateinit var singletonInstance: PermissionsService
        @JvmStatic
        fun get() = singletonInstance
    }

    // The most recently constructed instance is the one returned by get()
    init { singletonInstance = this }

    /**
     * Reads LocationMonitoringService.get() once, at construction, so the location service must
     * already be available through its own get() before this constructor runs.
     */
    constructor(permissionsUtils: PermissionsUtils,
                resourceProvider: ResourceProvider,
                deviceRepository: DeviceRepository,
                batteryOptimisations: BatteryOptimisationUtils,
                preferences: Preferences,
                logger: Logger) : this(permissionsUtils, resourceProvider, deviceRepository, batteryOptimisations,
                preferences, logger, LocationMonitoringService.get())

    /**
     * Computed getter: the feature is queried again on each access rather than cached.
     */
    private val hasDeviceAdminFeature
        get() = permissionsUtils.hasDeviceAdminFeature()
    /**
     * Also re-queried on each access, so the battery type in the list follows whatever variant the
     * utility reports at that moment.
     */
    private val batteryOptimisationVariant
        get() = batteryOptimisations.getBatteryOptimisationVariant()

    /**
     * Meant to be called once at startup, after construction.
     */
    fun initialize() {
        logger.i(TAG, String.format("%s initialised", TAG))

        // An unenrolled device must not keep device administrator rights
        if (!deviceRepository.isEnrolled() && deviceAdministratorIsActivated())
            permissionsUtils.deactivateDeviceAdministrator()
    }

    /**
     * Only the GRANTED state counts as activated; every other state returns false.
     */
    fun deviceAdministratorIsActivated() =
            permissionsUtils.getPermissionState(DeviceAdministrator) == GRANTED

    fun deactivateDeviceAdministrator() {
        permissionsUtils.deactivateDeviceAdministrator()
    }

    /**
     * Passes the battery-optimisation type straight to the utility, which picks the settings
     * screen for that variant.
     */
    fun getBatteryOptimisationActivityIntent(permissionType: PermissionType) =
           batteryOptimisations.getBatteryOptimisationActivityIntent(permissionType)

    /**
     * Its result can be null: getApplicablePermissionTypes treats null as meaning the device has
     * no startup manager.
     */
    fun getStartupManagerIntent() = permissionsUtils.getStartupManagerIntent()

    fun rootCertificateX509String() = permissionsUtils.rootCertificateX509String

    fun vpnServicePrepareIntent() = permissionsUtils.getVpnPrepareIntent()

    /**
     * The order of the adds sets the order of the returned list. For example, a device with the
     * admin feature, no filtering account, no startup manager intent and location reporting off
     * gives five entries: DeviceAdministrator, Vpn, UsageAccess, the battery variant,
     * Accessibility.
     */
    internal fun getApplicablePermissionTypes(): List<PermissionType> {
        val types = mutableListOf<PermissionType>()

        // May be null; the filtering check below then counts as false.
        val device = deviceRepository.device

        if (hasDeviceAdminFeature)
            types.add(DeviceAdministrator)

        types.add(Vpn)
        types.add(UsageAccess)
        // Exactly one battery-optimisation type is added, whichever variant the device reports.
        types.add(batteryOptimisationVariant)
        // The root certificate is only listed when a device record exists and its account provides
        // filtering.
        if (device?.accountProvidesFiltering == true)
            types.add(RootCertInstalled)
        types.add(Accessibility)

        if (permissionsUtils.getStartupManagerIntent() != null)
            types.add(StartupInBackground)

        if (locationMonitoringService.isReportingEnabled)
            types.add(Locations)

        return types
    }

    /**
     * The state is read once and shared by whichever branch applies. The when has no else branch,
     * so every PermissionType value needs its own branch, or the code will not compile.
     */
    fun getPermission(type: PermissionType): Permission {
        val permission = permissionsUtils.getPermissionState(type)

        return when (type) {
            DeviceAdministrator -> Permission(
                    type, permission, isRequired = true,
                    title = resourceProvider.getString(R.string.device_administrator),
                    subtitle = resourceProvider.getString(R.string.device_administrator_subtitle),
                    detailsWhat = null,
                    detailsWhy = resourceProvider.getString(R.string.why_device_administrator, "Homeguard Link"),
                    detailsConsequences = null)
            Vpn -> Permission(
                    type, permission, isRequired = true,
                    title = resourceProvider.getString(R.string.vpn),
                    subtitle = resourceProvider.getString(R.string.vpn_subtitle),
                    detailsWhat = null,
                    detailsWhy = resourceProvider.getString(R.string.why_vpn, "Homeguard Link"),
                    detailsConsequences = null)
            // isRequired is read from the location service when this is called, so it can change
            // between calls.
            Locations -> Permission(
                type, permission, isRequired = locationMonitoringService.isReportingEnabled,
                title = resourceProvider.getString(R.string.locations),
                subtitle = resourceProvider.getString(R.string.locations_subtitle),
                detailsWhat = resourceProvider.getString(R.string.what_location),
                detailsWhy = resourceProvider.getString(R.string.why_location),
                detailsConsequences = null)
            // The string resource R.string.kill supplies both the title and detailsWhy.
            KillBackgroundServices -> Permission(
                    type, permission, isRequired = false,
                    title = resourceProvider.getString(R.string.kill),
                    subtitle = null,
                    detailsWhat = null,
                    detailsWhy = resourceProvider.getString(R.string.kill),
                    detailsConsequences = null)
            Accessibility -> Permission(
                    type, permission, isRequired = true,
                    title = resourceProvider.getString(R.string.accessibility_service),
                    subtitle = resourceProvider.getString(R.string.follow_the_prompts),
                    detailsWhat = resourceProvider.getString(R.string.what_accessibility),
                    detailsWhy = resourceProvider.getString(R.string.why_accessibility, "Homeguard Link"),
                    detailsConsequences = null)
            UsageAccess -> Permission(
                    type, permission, isRequired = true,
                    title = resourceProvider.getString(R.string.usage_access),
                    subtitle = resourceProvider.getString(R.string.follow_the_prompts),
                    detailsWhat = null,
                    detailsWhy = resourceProvider.getString(R.string.why_usage_access, "Homeguard Link"),
                    detailsConsequences = null)
            RootCertInstalled -> Permission(
                    type, permission, isRequired = false,
                    title = resourceProvider.getString(R.string.certificate_authority),
                    subtitle = null,
                    detailsWhat = resourceProvider.getString(R.string.what_certificate_authority, "Homeguard Link"),
                    detailsWhy = resourceProvider.getString(R.string.why_certificate_authority, "Homeguard Link"),
                    detailsConsequences = resourceProvider.getString(R.string.consequence_certificate_authority, "Homeguard Link"))
            StartupInBackground -> Permission(
                    type, permission, isRequired = true,
                    title = resourceProvider.getString(R.string.startup_manager),
                    subtitle = resourceProvider.getString(R.string.startup_manager_subtitle, "Homeguard Link"),
                    detailsWhat = resourceProvider.getString(R.string.what_startup_manager),
                    detailsWhy = resourceProvider.getString(R.string.why_startup_manager, "Homeguard Link"),
                    detailsConsequences = null)
            // Unlike the branches around it, this block returns directly from the function. The
            // subtitle is R.string.battery_optimisation_subtitle when the app can ask to ignore
            // optimisation directly, and the fallback string otherwise.
            BatteryOptimisationGeneric -> {
                val subtitleResource =
                        if (batteryOptimisations.canDirectlyIgnoreBatteryOptimisation())
                            R.string.battery_optimisation_subtitle
                        else
                            R.string.battery_optimisation_subtitle_fallback

                return Permission(
                        type, permission, isRequired = true,
                        title = resourceProvider.getString(R.string.disable_battery_optimisation, "Homeguard Link"),
                        subtitle = resourceProvider.getString(subtitleResource, "Homeguard Link"),
                        detailsWhat = resourceProvider.getString(R.string.what_battery_optimisation),
                        detailsWhy = resourceProvider.getString(R.string.why_battery_optimisation, "Homeguard Link"),
                        detailsConsequences = null)
            }
            // The vendor-specific battery branches differ from each other only in their subtitle
            // resource.
            BatteryOptimisationOppoLegacy -> {
                val fallbackStringResource = R.string.battery_optimisation_subtitle_fallback_oppo_legacy
                Permission(
                        type, permission, isRequired = true,
                        title = resourceProvider.getString(R.string.disable_battery_optimisation, "Homeguard Link"),
                        subtitle = resourceProvider.getString(fallbackStringResource, "Homeguard Link"),
                        detailsWhat = resourceProvider.getString(R.string.what_battery_optimisation),
                        detailsWhy = resourceProvider.getString(R.string.why_battery_optimisation, "Homeguard Link"),
                        detailsConsequences = null)
            }
            // The subtitle here is requested without the format argument that the other battery
            // branches pass.
            BatteryOptimisationOppo -> {
                val fallbackStringResource = R.string.battery_optimisation_subtitle_fallback_oppo
                Permission(
                        type, permission, isRequired = true,
                        title = resourceProvider.getString(R.string.disable_battery_optimisation, "Homeguard Link"),
                        subtitle = resourceProvider.getString(fallbackStringResource),
                        detailsWhat = resourceProvider.getString(R.string.what_battery_optimisation),
                        detailsWhy = resourceProvider.getString(R.string.why_battery_optimisation, "Homeguard Link"),
                        detailsConsequences = null)
            }
            BatteryOptimisationXiaomi -> {
                val fallbackStringResource = R.string.battery_optimisation_subtitle_fallback_xiaomi
                Permission(
                        type, permission, isRequired = true,
                        title = resourceProvider.getString(R.string.disable_battery_optimisation, "Homeguard Link"),
                        subtitle = resourceProvider.getString(fallbackStringResource, "Homeguard Link"),
                        detailsWhat = resourceProvider.getString(R.string.what_battery_optimisation),
                        detailsWhy = resourceProvider.getString(R.string.why_battery_optimisation, "Homeguard Link"),
                        detailsConsequences = null)
            }
            BatteryOptimisationXiaomiLegacy -> {
                val fallbackStringResource = R.string.battery_optimisation_subtitle_fallback_xiaomi_legacy
                Permission(
                        type, permission, isRequired = true,
                        title = resourceProvider.getString(R.string.disable_battery_optimisation, "Homeguard Link"),
                        subtitle = resourceProvider.getString(fallbackStringResource, "Homeguard Link"),
                        detailsWhat = resourceProvider.getString(R.string.what_battery_optimisation),
                        detailsWhy = resourceProvider.getString(R.string.why_battery_optimisation, "Homeguard Link"),
                        detailsConsequences = null)
            }
        }
    }

    /**
     * A review time of 0 marks the permission as not reviewed. Passing true stores the current
     * epoch milliseconds instead, so calling setReviewed(Vpn, false) clears any earlier review
     * time.
     */
    fun setReviewed(permissionType: PermissionType, reviewed: Boolean) {
        val time = if (reviewed) System.currentTimeMillis() else 0L
        preferences.setPermissionReviewTime(permissionType, time)
    }

    /**
     * Runs the same build as getPermissions() on Dispatchers.Default, so the permission state
     * checks and string lookups happen off the caller's thread.
     */
    suspend fun getPermissionsInBackground() = withContext(Dispatchers.Default) {
        getApplicablePermissionTypes()
                .map { getPermission(it) }
    }

    /**
     * Runs on the calling thread. Each call reads every state again, since nothing is cached
     * between calls.
     */
    fun getPermissions(): List<Permission> =
            getApplicablePermissionTypes().map { getPermission(it) }

    /**
     * Builds the list on the default dispatcher and then delivers it on the main thread. The
     * coroutine runs in GlobalScope, so it is not tied to the caller's lifecycle, and
     * toMutableList hands the listener a new list.
     */
    fun getPermissions(callback: OnPermissionsRetrievedListener) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onPermissionsRetrieved(getPermissionsInBackground().toMutableList())
        }
    }

    /**
     * Same pattern for a single type: the lookup runs on Dispatchers.Default and the listener is
     * called on the main thread.
     */
    fun getPermission(type: PermissionType, callback: OnPermissionRetrievedListener) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onPermissionRetrieved(withContext(Dispatchers.Default) { getPermission(type) })
        }
    }

    /**
     * Callback for the asynchronous list form of getPermissions; it is called once, on the main
     * thread.
     */
    interface OnPermissionsRetrievedListener {
        fun onPermissionsRetrieved(permissions: List<Permission>)
    }

    /**
     * Callback for the asynchronous single-permission lookup; it is also called on the main
     * thread.
     */
    interface OnPermissionRetrievedListener {
        fun onPermissionRetrieved(permission: Permission)
    }
}
