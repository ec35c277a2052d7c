/*
 * Describes the JSON payload for notification settings. The response wraps a list of setting
 * entries. Each entry pairs a settings item type and a notification type with a zone, a
 * description and a list of named options, and has two include flags that default to false.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class NotificationSettingOptionsResponse(
    @SerializedName("settingOptions") val settingOptions: List<NotificationSettingOptions>
) {
    data class NotificationSettingOptions(
        @SerializedName("type") val type: SettingsItem.Type,
        @SerializedName("notificationType") val notificationType: NotificationTypeDto,
        @SerializedName("includeUserId") val includeUserId: Boolean = false,
        @SerializedName("includeDeviceId") val includeDeviceId: Boolean = false,
        @SerializedName("zoneId") val zoneId: String,
        @SerializedName("description") val description: String,
        @SerializedName("options") val options: List<NotificationSettingOption>,
    )

    data class NotificationSettingOption(
        @SerializedName("name") val name: String,
        @SerializedName("duration") val duration: String? = null,
    )
}
