/*
 * Maps a token response whose snake_case property names mirror its JSON keys. Only the access
 * token and token type lack defaults. The refresh token, expiry, scope and jti stay mutable after
 * parsing.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

@Suppress("ConstructorParameterNaming")
data class TokenDto(
    @SerializedName("access_token") val access_token: String,
    @SerializedName("token_type") val token_type: String,
    @JvmField @SerializedName("refresh_token") var refresh_token: String? = null,
    @SerializedName("expires_in") var expires_in: Int = -1,
    @SerializedName("scope") var scope: String? = null,
    @SerializedName("jti") var jti: String? = null

)
