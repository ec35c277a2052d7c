/*
 * Gson-mapped response that carries a nullable list of display groups, each a labelled entry with
 * an optional value, access string, order number and nested child entries.
 */
package com.branetro.network.mdmapi.dto

import com.google.gson.annotations.SerializedName

data class DeviceDiagnosticsDto(
    @SerializedName("displayGroups")
    val displayGroups: List<DisplayItem>?,
) : BaseResponseDto() {
    /**
     * This type is recursive: items holds children of the same type, so groups can nest to any
     * depth.
     */
    data class DisplayItem(
        @SerializedName("label")
        val label: String,
        @SerializedName("value")
        val value: String? = null,
        @SerializedName("access")
        val access: String? = null,
        @SerializedName("order")
        val order: Int = 0,
        @SerializedName("items")
        val items: List<DisplayItem>? = null,
    )
}
