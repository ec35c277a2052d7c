/*
 * Holds token, expirySeconds and uri; @JvmField exposes uri to Java as a field, not a getter.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class GenerateSsoResponse(
    @SerializedName("token")
    val token: String,
    @SerializedName("expirySeconds")
    val expirySeconds: Int,
    @JvmField
    @SerializedName("uri")
    val uri: String
)
