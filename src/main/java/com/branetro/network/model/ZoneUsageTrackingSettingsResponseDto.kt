/*
 * Response body with the same per-user list shape as the request.
 */
package com.branetro.network.model

data class ZoneUsageTrackingSettingsResponseDto(
    val users: List<ZoneUsageTrackingSettingsUser>,
)
