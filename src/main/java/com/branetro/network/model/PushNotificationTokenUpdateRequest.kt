/*
 * Request body for registering or refreshing a push notification token, with JSON keys fixed by
 * the annotations. Platform defaults to FCM, while the auth session token and the expired token
 * may be null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class PushNotificationTokenUpdateRequest(
    @SerializedName("token") val token: String,
    @SerializedName("platform") val platform: String = "FCM",
    @SerializedName("platformVersion") val platformVersion: String,
    @SerializedName("clientType") val clientType: PushNotificationClientTypeDto,
    @SerializedName("clientVersion") val clientVersion: String,
    @SerializedName("authSessionToken") val authSessionToken: String?,
    @SerializedName("expiredToken") val expiredToken: String?
) {
    /**
     * Each constant is pinned to a serialized string equal to its name, so renaming a constant
     * leaves the value sent unchanged.
     */
    enum class PushNotificationClientTypeDto {
        @SerializedName("ZONE_MANAGER_APP_V1")
        ZONE_MANAGER_APP_V1,

        @SerializedName("FAMILY_PROTECT_APP_V1")
        FAMILY_PROTECT_APP_V1,

        @SerializedName("TELKOMSEL_UNIFIED_APP_V1")
        TELKOMSEL_UNIFIED_APP_V1,

        @SerializedName("FAMILY_ZONE_UNIFIED_APP_V1")
        FAMILY_ZONE_UNIFIED_APP_V1,
    }
}
