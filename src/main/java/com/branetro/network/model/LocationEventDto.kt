/*
 * Gson-mapped single location fix with coordinates, accuracy, a Joda DateTime timestamp and
 * optional network details.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

/**
 * Position, accuracy and time are non-null, while networkType and networkData are nullable
 * strings.
 */
data class LocationEventDto(
        @SerializedName("lat")
        val lat: Double,

        @SerializedName("lon")
        val lon: Double,

        @SerializedName("accuracy")
        val accuracy: Double,

        @SerializedName("time")
        val time: DateTime,

        @SerializedName("networkType")
        val networkType: String?,

        @SerializedName("networkData")
        val networkData: String?
)
