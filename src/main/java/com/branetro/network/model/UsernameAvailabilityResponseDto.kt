/*
 * Username availability answer: a status from three Gson-mapped values and an optional message.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UsernameAvailabilityResponseDto(
    @JvmField
    @SerializedName("status")
    val status: UsernameAvailabilityStatus,
    @SerializedName("message")
    val message: String? = null
) {
    enum class UsernameAvailabilityStatus {
        @SerializedName("IN_USE")
        IN_USE,
        @SerializedName("PENDING")
        PENDING,
        @SerializedName("AVAILABLE")
        AVAILABLE,
    }
}
