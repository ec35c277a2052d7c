/*
 * Holds the security flags parsed by Gson plus a mutable, nullable pin. Every property has a
 * default, so Kotlin generates a no-argument constructor.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class Security(
    @SerializedName("active")
    val active: Boolean = true,
    @SerializedName("zoneOwner")
    val zoneOwner: Boolean = false,
    @SerializedName("zoneAdmin")
    val zoneAdmin: Boolean = false,
    @SerializedName("pinEnabled")
    val pinEnabled: Boolean = false,
    @SerializedName("pin")
    var pin: String? = null,
)
