/*
 * Request body for borrowing a device: borrower id, optional PIN, a duration type and an optional
 * duration.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class BorrowDeviceRequest(
    @SerializedName("borrowerUserId") val borrowerUserId: String,
    @SerializedName("borrowerPin") val borrowerPin: String?,
    @SerializedName("durationType") val durationType: DurationType,
    @SerializedName("duration") val duration: Int?
)
