/*
 * Gson-mapped payload carrying an optional plan name, null when absent.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class PlanDto(
    @SerializedName("name") val name: String? = null
)
