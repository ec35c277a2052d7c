/*
 * Possible zone states reported by the monitoring service, including NO_NETWORK.
 */
package com.branetro.app

enum class SafeZoneStatus {
    UNKNOWN,
    IN_UNSAFE_ZONE,
    IN_SAFE_ZONE_BEHIND_FZBOX,
    IN_SAFE_ZONE_TRUSTED_SSID,
    NO_NETWORK
}
