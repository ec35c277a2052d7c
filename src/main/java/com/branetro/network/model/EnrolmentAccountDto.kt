/*
 * Holds an account's zone id, owner username and zone name, plus filtering and trial flags, all
 * mapped from JSON.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class EnrolmentAccountDto(
    @SerializedName("zoneId")
    val zoneId: String = "",
    @SerializedName("ownerUsername")
    val ownerUsername: String = "",
    @SerializedName("zoneName")
    val zoneName: String = "",
    @SerializedName("providesFiltering")
    val providesFiltering: Boolean = true,
    @SerializedName("trialSubscription")
    val trialSubscription: Boolean = false
)
