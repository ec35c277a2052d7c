/*
 * Gson-mapped account details for an affiliate; only id and accountReference must be passed when
 * constructing it in Kotlin.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class AffiliateAccountDetailsDto(
    @SerializedName("id")
    val id: String,

    @SerializedName("productCode")
    val productCode: String? = null,

    @SerializedName("accountReference")
    val accountReference: String?,

    @SerializedName("serviceReference")
    val serviceReference: String? = null,

    @SerializedName("securityCode")
    val securityCode: String? = null,
)
