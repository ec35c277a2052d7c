/*
 * Models a notification summary read by Gson. Uuid, display kind, creation time and title are
 * required. Type, expiry, description and image URL may be absent and stay mutable after parsing.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class NotificationSummaryDto(
    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("type")
    var type: NotificationTypeDto? = null,
    @SerializedName("displayType")
    val displayType: DisplayType,
    @SerializedName("createdTime")
    val createdTime: DateTime,
    @SerializedName("title")
    val title: String,
    @SerializedName("expiryTime")
    var expiryTime: DateTime? = null,
    @SerializedName("description")
    var description: String? = null,

    @SerializedName("imageUrl")
    var imageUrl: String? = null
) {
    /**
     * There are two display kinds, matched to the JSON strings ALERT and INFO.
     */
    enum class DisplayType {
        @SerializedName("ALERT")
        ALERT,
        @SerializedName("INFO")
        INFO
    }
}
