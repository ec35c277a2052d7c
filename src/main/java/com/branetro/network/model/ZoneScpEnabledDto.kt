package com.branetro.network.model

/**
 * DTO for SCP enabled information
 */
data class ZoneScpEnabledDto(
    val enabled: Boolean,
)
