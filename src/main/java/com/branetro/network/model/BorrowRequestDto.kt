/*
 * Request body that pairs a device id with the borrowing user's id, plus an optional free-text
 * message.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class BorrowRequestDto(
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("borrowerUserId")
    val borrowerUserId: String,
    @SerializedName("userMessage")
    val userMessage: String?
)
