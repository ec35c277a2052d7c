/*
 * Request body for activating a managed device, describing its platform, app type and version, and
 * hardware with optional identifiers, and tying it to a zone and a user by id.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only mac, appToken, name, imei and the two external ids may be null; userSerialNumber is a
 * non-null Long.
 */
data class ActivateManagedDeviceRequest(
        @SerializedName("controllerType") val controllerType: String,
        @SerializedName("platform") val platform: String,
        @SerializedName("platformVersion") val platformVersion: String,
        @SerializedName("appType") val appType: ManagedDeviceAppType,
        @SerializedName("appVersion") val appVersion: String,
        @SerializedName("mac") val mac: String?,
        @SerializedName("appToken") val appToken: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("imei") val imei: String?,
        @SerializedName("hardware") val hardware: String,
        @SerializedName("userSerialNumber") val userSerialNumber: Long,
        @SerializedName("externalProviderId") val externalProviderId: String?,
        @SerializedName("externalDeviceId") val externalDeviceId: String?,
        @SerializedName("zoneId") val zoneId: String,
        @SerializedName("userId") val userId: String
) {
        /**
         * Each SerializedName value equals its constant's name, so the JSON carries the constant
         * names unchanged.
         */
        enum class ManagedDeviceAppType {
                @SerializedName("MOBILE_ZONE_APP")
                MOBILE_ZONE_APP,
                @SerializedName("FAMILY_PROTECT_APP")
                FAMILY_PROTECT_APP,
                @SerializedName("KID_NANNY_APP")
                KID_NANNY_APP
        }
}
