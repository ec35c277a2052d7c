/*
 * Request body carrying a list of per-user usage tracking flags.
 */
package com.branetro.network.model

data class ZoneUsageTrackingSettingsRequestDto(
    val users: List<ZoneUsageTrackingSettingsUser>,
)
