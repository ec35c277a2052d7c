/*
 * Request body that names a device and its kind and ties it to a user or a guest through nullable
 * ids.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class DeviceAssignmentRequestDto(
        val userId: String?,
        val guestId: String?,
        val name: String,
        val type: String) {
    /**
     * Gson reads and writes the SerializedName token, while value is a readable label rather than
     * the wire form; the type field above takes a plain String.
     */
    enum class Type constructor(val value: String) {
        @SerializedName("IOS")
        IOS("Apple (iOS)"),
        @SerializedName("ANDROID")
        ANDROID("Android"),
        @SerializedName("GAMING")
        GAMING("Gaming"),
        @SerializedName("LAPTOP")
        LAPTOP("Laptop"),
        @SerializedName("DESKTOP")
        DESKTOP("Desktop"),
        @SerializedName("MEDIA_DEVICE")
        MEDIA_DEVICE("Media"),
        @SerializedName("OTHER")
        OTHER("Other")
    }
}
