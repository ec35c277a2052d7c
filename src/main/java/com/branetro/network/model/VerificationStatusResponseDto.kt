/*
 * Gson-mapped verification flag, read through requiresVerification(). The flag is false when it is
 * absent from the JSON.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class VerificationStatusResponseDto(
        @SerializedName("requiresVerification") private val requiresVerification: Boolean = false
) {
    fun requiresVerification(): Boolean = requiresVerification
}
