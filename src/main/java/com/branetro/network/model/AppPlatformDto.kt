/*
 * Gson maps these platform constants to and from the strings IOS and ANDROID.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class AppPlatformDto {
    @SerializedName("IOS")
    IOS,

    @SerializedName("ANDROID")
    ANDROID,
}
