/*
 * Lists device status conditions that Gson reads and writes by the string in each SerializedName
 * annotation, and here every such string matches its constant's name.
 */
package com.branetro.network.mdmapi.dto

import com.google.gson.annotations.SerializedName

/**
 * The annotation, not the Kotlin name, sets each wire string, so renaming a constant keeps its
 * JSON form, and Gson turns an unrecognised string into null.
 */
enum class StatusFlagDto {
    @SerializedName("ADMIN_RIGHTS_DISABLED")
    ADMIN_RIGHTS_DISABLED,

    @SerializedName("PERMISSION_REFUSED_VPN_SERVICE")
    PERMISSION_REFUSED_VPN_SERVICE,

    @SerializedName("PERMISSION_REFUSED_PHONE_STATE")
    PERMISSION_REFUSED_PHONE_STATE,

    @SerializedName("PERMISSION_REFUSED_USAGE_STATS")
    PERMISSION_REFUSED_USAGE_STATS,

    @SerializedName("BATTERY_OPTIMISATION_ON")
    BATTERY_OPTIMISATION_ON,

    @SerializedName("PERMISSION_REFUSED_DEVICE_LOCATION")
    PERMISSION_REFUSED_DEVICE_LOCATION,

    @SerializedName("LOCATION_TRACKING_FEATURE_ENABLED")
    LOCATION_TRACKING_FEATURE_ENABLED,

    @SerializedName("DEVICE_ROOTED")
    DEVICE_ROOTED,

    @SerializedName("UNKNOWN_SOURCES_ALLOWED")
    UNKNOWN_SOURCES_ALLOWED,
}
