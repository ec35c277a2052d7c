/*
 * Gson request body holding only the verification code.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class VerificationAttemptRequestDto(
        @SerializedName("code") val code: String
)
