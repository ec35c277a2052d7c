/*
 * Holds the stored login session: the access and refresh tokens, expiry and start times as Long
 * values, user info, and the push-token state still waiting to be sent.
 */
package com.branetro.repository.persistence.model

import com.branetro.model.UserInfo
import com.google.gson.annotations.SerializedName

data class PersistedSession(
    @SerializedName("tokenType") private val tokenType :String?,
    @SerializedName("accessToken") val accessToken: String?,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("accessTokenExpiryTime") val accessTokenExpiryTime: Long,
    @SerializedName("sessionStartTime") val sessionStartTime: Long,
    @SerializedName("userInfo") val userInfo: UserInfo?,
    @SerializedName("pushTokenIsPendingToBeSent") val pushTokenIsPendingToBeSent: Boolean,
    @SerializedName("pushToken") val pushToken: String?,
    @SerializedName("expiredPushTokenPendingToBeSent") val expiredPushTokenPendingToBeSent: String?
) {
    /**
     * Builds an empty session with null tokens, zero times and no pending push token; Gson writes
     * any stored keys over these values.
     */
    constructor() : this(
        tokenType = null,
        accessToken = null,
        refreshToken = null,
        accessTokenExpiryTime = 0,
        sessionStartTime = 0,
        userInfo = null,
        pushTokenIsPendingToBeSent = false,
        pushToken = null,
        expiredPushTokenPendingToBeSent = null
    )
}
