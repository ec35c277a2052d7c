package com.branetro.network.model

import com.google.gson.annotations.SerializedName

// response models
data class ActivateManagedDeviceResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("authToken")
    val authToken: String,
    @SerializedName("state")
    val state: String?,
    @SerializedName("mac")
    val mac: String?,
    @SerializedName("profileInstalled")
    val profileInstalled: Boolean?,
    @SerializedName("profileUrl")
    val profileUrl: String?,
)
