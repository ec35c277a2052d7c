/*
 * Lists device categories, each with an icon and a label resource. Gson reads them by their
 * upper-case serialized names, and fromString maps free text onto them.
 */
package com.branetro.model

import au.com.branetro.R
import com.google.gson.annotations.SerializedName

enum class DeviceType(private val icon: Int, private val stringId: Int) {
    @SerializedName("IOS")
    IOS(R.drawable.ic_device_ios, R.string.ios),

    @SerializedName("ANDROID")
    ANDROID(R.drawable.ic_device_android, R.string.android),

    @SerializedName("GAMING")
    GAMING(R.drawable.ic_device_gaming, R.string.gaming),

    @SerializedName("LAPTOP")
    LAPTOP(R.drawable.ic_device_laptop, R.string.laptop),

    @SerializedName("DESKTOP")
    DESKTOP(R.drawable.ic_device_desktop, R.string.desktop),

    @SerializedName("MEDIA_DEVICE")
    MEDIA_DEVICE(R.drawable.ic_device_media, R.string.media_device),

    @SerializedName("OTHER")
    OTHER(R.drawable.ic_device_unknown, R.string.other);

    fun getIcon(): Int {
        return icon
    }

    fun getStringId(): Int {
        return stringId
    }

    companion object {
        fun fromString(text: String?): DeviceType {
            // Matching is exact and case-sensitive on the enum name, so "android", an unknown name
            // or null all fall back to OTHER rather than throwing.
            return values().firstOrNull { it.name == text } ?: OTHER
        }
    }
}
