/*
 * A Gson-mapped time zone made of id and name strings.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class TimeZone(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String
)
