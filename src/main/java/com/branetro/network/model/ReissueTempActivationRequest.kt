/*
 * Gson request body holding only the username field.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ReissueTempActivationRequest(
        @SerializedName("username") val username: String
)
