package com.branetro.model

import java.io.Serializable

/**
 * isReviewPermission defaults to false; only both Xiaomi entries and StartupInBackground set it.
 * Permission treats those as needing review until REVIEWED and never lets them trigger a warning.
 */
enum class PermissionType(val isReviewPermission: Boolean = false) : Serializable {
    /**
     * Enum constants serialize by name, so renaming one breaks previously serialized values.
     */
    DeviceAdministrator,

    /**
     * The user has to accept VPN access to allow its creation
     */
    Vpn,

    /**
     * Denotes that the app has OS permission to access usage history
     */
    UsageAccess,

    /**
     * User must allow FZ Connect to run in background and ignore battery optimisations.
     */
    BatteryOptimisationGeneric,

    /**
     * User must allow FZ Connect to ignore any battery optimisations for Xiaomi phones in the
     * "power & startup" page
     */
    BatteryOptimisationXiaomi(isReviewPermission = true),

    /**
     * User must allow FZ Connect to be "Auto start" and not be battery optimised on older
     * Xiaomi phones. See also [BatteryOptimisationXiaomi]
     */
    BatteryOptimisationXiaomiLegacy(isReviewPermission = true),

    /**
     * User must allow FZ Connect to run in low-memory mode and ignore battery optimisations for
     * Oppo phones.
     */
    BatteryOptimisationOppoLegacy,

    /**
     * User must allow FZ Connect to run in an automatically managed sleeping app in background,
     * don't allow FZ Connect to be frozen, and unrestricted battery usage
     * for Oppo phones.
     */
    BatteryOptimisationOppo,

    /**
     * User must enable location services generically on the device
     */
    Locations,

    /**
     * The user must disable battery optimisation that kills background services.
     */
    KillBackgroundServices,

    /**
     * User must install the MDM CA-cert as a root cert.
     */
    RootCertInstalled,

    /**
     * The user must enable accessibility services for FZ Connect
     */
    Accessibility,

    /**
     * For specific devices, the user must enable FZ manually if it is not automatically set to
     * auto-start.
     */
    StartupInBackground(isReviewPermission = true),
}
