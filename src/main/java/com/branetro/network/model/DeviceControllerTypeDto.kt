/*
 * Kinds of controller that can manage a device across Android, iOS, Windows, macOS and Chrome,
 * each matched to its JSON name by Gson.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class DeviceControllerTypeDto {
    @SerializedName("ANDROID_DEVICE_ADMIN")
    ANDROID_DEVICE_ADMIN,
    @SerializedName("IOS_MDM")
    IOS_MDM,
    @SerializedName("IOS_EXTERNAL_MDM")
    IOS_EXTERNAL_MDM,
    @SerializedName("IOS_FILTERING_ONLY")
    IOS_FILTERING_ONLY,
    @SerializedName("WINDOWS_AGENT")
    WINDOWS_AGENT,
    @SerializedName("MAC_OS_AGENT")
    MAC_OS_AGENT,
    @SerializedName("CHROME_EXT")
    CHROME_EXT
}
