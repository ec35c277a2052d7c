package com.branetro.model

import com.branetro.network.model.NotificationSummaryDto
import com.branetro.network.model.NotificationTypeDto
import com.google.gson.annotations.SerializedName
import org.apache.commons.lang3.StringUtils
import org.joda.time.DateTime

/**
 * A single item in a To Do list, built from a [NotificationSummaryDto].
 */
data class TodoItem
    (
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: NotificationTypeDto,
    @SerializedName("displayType") val displayType: NotificationSummaryDto.DisplayType,
    @SerializedName("title") val title: String,
    @SerializedName("createdTime") val createdTime: DateTime,
    @SerializedName("expiryTime") val expiryTime: DateTime?
) {
    init {
        // Throws IllegalArgumentException if the id or title is the empty string, which also
        // covers items built from a notification.
        require(!StringUtils.isEmpty(id) && !StringUtils.isEmpty(title))
    }

    // A notification without a type gets NotificationTypeDto.UNKNOWN, and the other fields are
    // copied directly before the init check runs.
    constructor(notification: NotificationSummaryDto) : this(
        id = notification.uuid,
        type = notification.type ?: NotificationTypeDto.UNKNOWN,
        displayType = notification.displayType,
        title = notification.title,
        createdTime = notification.createdTime,
        expiryTime = notification.expiryTime)
}
