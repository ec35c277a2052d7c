/*
 * Request body for a notification setting: the notification type, the setting type, optional user
 * and device ids, and a duration string. The type field reuses SettingsItem.Type, so its JSON form
 * follows that enum.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class CreateNotificationSettingRequest(
    @SerializedName("notificationType")
    val notificationType: NotificationTypeDto,
    @SerializedName("type")
    val type: SettingsItem.Type,
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("duration")
    val duration: String
)
