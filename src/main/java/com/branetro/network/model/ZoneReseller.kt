/*
 * Gson-mapped wrapper holding only an integer id read from "id".
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneReseller(
    @SerializedName("id") val id: Int
)
