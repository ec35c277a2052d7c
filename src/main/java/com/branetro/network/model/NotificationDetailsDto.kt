/*
 * Models the JSON body of one notification's details as a sealed family of four immutable data
 * classes, with each property bound to a JSON key through @SerializedName. All variants share a
 * core of status, title, display type, creation time and optional links. They differ in their
 * identifier key, whether they carry a notification type, and the extra payload they add. Nested
 * shapes come from types such as NotificationSummaryDto.DisplayType, UserIdNameDto and
 * NotificationDeviceDto, and timestamps are Joda DateTime values.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Because the class is sealed, its only subclasses are the four declared below, so a Kotlin when
 * over an instance can cover every variant without an else branch.
 */
sealed class NotificationDetailsDto {

    /**
     * Generic variant: uuid, displayType, status, title and createdTime have no default and must
     * be passed. The nullable type also has no default, so it must still be given, possibly as
     * null. Every other field may be omitted when building it in Kotlin and falls back to false or
     * null.
     */
    data class Default(
            @SerializedName("uuid") val uuid: String,
            @SerializedName("type") val type: NotificationTypeDto?,
            @SerializedName("displayType") val displayType: NotificationSummaryDto.DisplayType,
            @SerializedName("status") val status: NotificationStatusDto,
            @SerializedName("title") val title: String,
            @SerializedName("hasSettingOptions") val hasSettingOptions: Boolean = false,
            @SerializedName("userMessage") val userMessage: String? = null,
            @SerializedName("createdTime") val createdTime: DateTime,
            @SerializedName("expiryTime") val expiryTime: DateTime? = null,
            @SerializedName("requestingUser") val requestingUser: UserIdNameDto? = null,
            @SerializedName("imageUrl") val imageUrl: String? = null,
            @SerializedName("description") val description: String? = null,
            @SerializedName("helpUrl") val helpUrl: String? = null,
            @SerializedName("device") val device: NotificationDeviceDto? = null
    ) : NotificationDetailsDto()

    /**
     * Has the same fields as Default, except that the identifier is read from the JSON key "id"
     * instead of "uuid". It adds four action flags, each defaulting to false, so an action counts
     * as unavailable unless true is supplied.
     */
    data class AccessPointNetworkNotificationDetailsDto(
            @SerializedName("id") val id: String,
            @SerializedName("type") val type: NotificationTypeDto?,
            @SerializedName("displayType") val displayType: NotificationSummaryDto.DisplayType,
            @SerializedName("status") val status: NotificationStatusDto,
            @SerializedName("title") val title: String,
            @SerializedName("hasSettingOptions") val hasSettingOptions: Boolean = false,
            @SerializedName("userMessage") val userMessage: String? = null,
            @SerializedName("createdTime") val createdTime: DateTime,
            @SerializedName("expiryTime") val expiryTime: DateTime? = null,
            @SerializedName("requestingUser") val requestingUser: UserIdNameDto? = null,
            @SerializedName("imageUrl") val imageUrl: String? = null,
            @SerializedName("description") val description: String? = null,
            @SerializedName("helpUrl") val helpUrl: String? = null,
            @SerializedName("device") val device: NotificationDeviceDto? = null,
            @SerializedName("canAssignGuest") val canAssignGuest: Boolean = false,
            @SerializedName("canAssignFamily") val canAssignFamily: Boolean = false,
            @SerializedName("canBlockDevice") val canBlockDevice: Boolean = false,
            @SerializedName("canIgnore") val canIgnore: Boolean = false) : NotificationDetailsDto() {
    }

    /**
     * Has no type field and adds an optional app holding a HazardousAppDetailsDto.
     */
    data class HazardousAppNotificationDto(
            @SerializedName("uuid") val uuid: String,
            @SerializedName("displayType") val displayType: NotificationSummaryDto.DisplayType,
            @SerializedName("status") val status: NotificationStatusDto,
            @SerializedName("title") val title: String,
            @SerializedName("hasSettingOptions") val hasSettingOptions: Boolean = false,
            @SerializedName("userMessage") val userMessage: String? = null,
            @SerializedName("createdTime") val createdTime: DateTime,
            @SerializedName("expiryTime") val expiryTime: DateTime? = null,

            @SerializedName("requestingUser") val requestingUser: UserIdNameDto? = null,
            @SerializedName("imageUrl") val imageUrl: String? = null,
            @SerializedName("description") val description: String? = null,
            @SerializedName("helpUrl") val helpUrl: String? = null,
            @SerializedName("device") val device: NotificationDeviceDto? = null,
            @SerializedName("app") val app: HazardousAppDetailsDto? = null) : NotificationDetailsDto() {


    }

    /**
     * Unlike the other variants, url, host and requestingUser are all required and have no
     * defaults. Here requestingUser uses the nested RequestingUserInfoDto instead of
     * UserIdNameDto, and there is no type field.
     */
    data class UrlAccessRequestNotificationDto(
            @SerializedName("uuid") val uuid: String,
            @SerializedName("displayType") val displayType: NotificationSummaryDto.DisplayType,
            @SerializedName("status") val status: NotificationStatusDto,
            @SerializedName("title") val title: String,
            @SerializedName("hasSettingOptions") val hasSettingOptions: Boolean = false,
            @SerializedName("userMessage") val userMessage: String? = null,
            @SerializedName("createdTime") val createdTime: DateTime,
            @SerializedName("expiryTime") val expiryTime: DateTime? = null,
            @SerializedName("imageUrl") val imageUrl: String? = null,
            @SerializedName("description") val description: String? = null,
            @SerializedName("helpUrl") val helpUrl: String? = null,
            @SerializedName("device") val device: NotificationDeviceDto? = null,
            @SerializedName("url") val url: String,
            @SerializedName("host") val host: String,
            @SerializedName("requestingUser") val requestingUser: RequestingUserInfoDto) : NotificationDetailsDto() {

        /**
         * The JSON key "id" lands in the Kotlin property userId, so code reads userId while the
         * payload says id. The name may be null, but groupProfile is required.
         */
        data class RequestingUserInfoDto(
                @SerializedName("id") val userId: String,
                @SerializedName("name") val name: MemberNameDto?,
                @SerializedName("groupProfile") val groupProfile: UuidNameDto
        )
    }
}
