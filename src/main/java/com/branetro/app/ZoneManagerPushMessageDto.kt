/*
 * Gson-mapped push payload naming a user and zone, with the notification carried as a nested
 * object.
 */
package com.branetro.app

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Kept from shrinking so Gson can still match these fields by reflection.
 */
@Keep
class ZoneManagerPushMessageDto {

    @SerializedName("userId")
    var userId: String? = null

    @SerializedName("zoneId")
    var zoneId: String? = null

    @SerializedName("notification")
    var notification: ZoneManagerPushMessageNotificationDto? = null
}
