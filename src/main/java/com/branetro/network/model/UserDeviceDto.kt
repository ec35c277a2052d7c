/*
 * Gson model for one device. Only id, mac and name are required. Every other field, including the
 * nested ContextMetaDataDto and the owner and user UserCoreDto records, is a nullable var that
 * defaults to null. Callers must null-check these fields, and they can be set after construction.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UserDeviceDto(
    @SerializedName("contextMetaData")
    var contextMetaData: ContextMetaDataDto? = null,
    @SerializedName("id")
    val id: String,
    @SerializedName("mac")
    val mac: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("imei")
    var imei: String? = null,
    @SerializedName("vpnIp")
    var vpnIp: String? = null,
    @SerializedName("mdmEnabled")
    var mdmEnabled : Boolean? = null,
    @SerializedName("borrowed")
    var borrowed: Boolean? = null,
    @SerializedName("borrowEndTime")
    var borrowEndTime: String? = null,
    @SerializedName("owner")
    var owner: UserCoreDto? = null,
    @SerializedName("user")
    var user: UserCoreDto? = null,
    @SerializedName("type")
    var type: String? = null
)
