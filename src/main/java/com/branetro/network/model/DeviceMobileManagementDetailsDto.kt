/*
 * Holds a device's mobile management details; only controllerType is nullable, while the provider,
 * VPN address and both flags are non-null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class DeviceMobileManagementDetailsDto(
    @SerializedName("clientEnabled") val clientEnabled: Boolean,
    @SerializedName("controllerType") val controllerType: DeviceControllerTypeDto?,
    @SerializedName("vpnIp") val vpnIp: String,
    @SerializedName("supervised") val supervised: Boolean,
    @SerializedName("managementProvider") val managementProvider: DeviceManagementProviderDto
)
