/*
 * Groups a required source with an optional code and affiliate id, both null unless given.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ECParamsDto(
    @SerializedName("source") val source : String,
    @SerializedName("code") val code : String? = null,
    @SerializedName("affiliateId") val affiliateId : String? = null
)
