/*
 * One user's tracking flag, with an id and an optional first and last name.
 */
package com.branetro.network.model

data class ZoneUsageTrackingSettingsUser(
    val id: String,
    val name: Name?,
    val enabled: Boolean,
) {
    data class Name(
        val firstName: String,
        val lastName: String,
    )
}
