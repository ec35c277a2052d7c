/*
 * Gson request body holding only the username field.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
        @SerializedName("username") val username: String
)
