/*
 * Gson-mapped description of one device feature, binding the JSON key enabled to isEnabled
 * alongside an optional name, an optional category and a list of feature codes.
 */
package com.branetro.network.mdmapi.dto

import com.google.gson.annotations.SerializedName

data class DeviceFeatureDto(
    @SerializedName("enabled")
    val isEnabled: Boolean = false,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("categoryName")
    val categoryName: String? = null,

    @SerializedName("featureCodes")
    val featureCodes: List<String> = emptyList(),
)
