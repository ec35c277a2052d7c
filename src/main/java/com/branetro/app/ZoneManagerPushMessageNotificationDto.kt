/*
 * Notification body nested inside a zone-manager push payload, filled by Gson from the JSON keys
 * named in each annotation.
 */
package com.branetro.app

import androidx.annotation.Keep
import com.branetro.network.model.NotificationSummaryDto
import com.branetro.network.model.NotificationTypeDto
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so the class also gets a no-argument constructor. Any key
 * missing from the JSON leaves its field null. The times are kept as raw strings and are not
 * parsed here.
 */
@Keep
class ZoneManagerPushMessageNotificationDto(

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("type")
    val type: NotificationTypeDto? = null,

    @SerializedName("createdTime")
    val createdTime: String? = null,

    @SerializedName("expiryTime")
    val expiryTime: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("displayType")
    val displayType: NotificationSummaryDto.DisplayType? = null,

    @SerializedName("shortTitle")
    val shortTitle: String? = null

)
