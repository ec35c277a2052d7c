/*
 * Enumerates the notification kinds the JSON can name, from access and borrow requests to device
 * alerts and invitations. Every constant except the last is bound by annotation to the matching
 * upper-case string.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class NotificationTypeDto {
    @SerializedName("ROUTINE_OVERRIDE_REQUEST")
    ROUTINE_OVERRIDE_REQUEST,

    @SerializedName("URL_ACCESS_REQUEST")
    URL_ACCESS_REQUEST,

    @SerializedName("DEVICE_BORROW_REQUEST")
    DEVICE_BORROW_REQUEST,

    @SerializedName("DEVICE_STATUS_ALERT")
    DEVICE_STATUS_ALERT,

    @SerializedName("DEVICE_PERMISSION_REFUSED")
    DEVICE_PERMISSION_REFUSED,

    @SerializedName("NEW_DEVICE_CONNECTED_NETWORK")
    NEW_DEVICE_CONNECTED_NETWORK,

    @SerializedName("NEW_USER_CONNECTED_NETWORK")
    NEW_USER_CONNECTED_NETWORK,

    @SerializedName("HAZARD_APP_INSTALLED")
    HAZARD_APP_INSTALLED,

    @SerializedName("DEVICE_NOT_SEEN")
    DEVICE_NOT_SEEN,

    @SerializedName("DEVICE_VPN_TAMPERED")
    DEVICE_VPN_TAMPERED,

    @SerializedName("USER_MANAGEMENT_INVITATION")
    USER_MANAGEMENT_INVITATION,

    @SerializedName("USER_OWNERSHIP_INVITATION")
    USER_OWNERSHIP_INVITATION,

    /**
     * This constant has no annotation, so Gson matches it by its own name, UNKNOWN.
     */
    UNKNOWN
}
