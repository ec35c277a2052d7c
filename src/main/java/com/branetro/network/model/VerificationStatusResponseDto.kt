package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class VerificationStatusResponseDto(
        @SerializedName("verified") val verified: Boolean = false
) {
    fun requiresVerification(): Boolean = !verified
}
