/*
 * Holds an access token with its scheme, an optional epoch-millisecond expiry and an optional
 * refresh token; the companion factories fix the scheme, and from derives the expiry, e.g.
 * issuedAt 1000 with expires_in 60 gives 61000.
 */
package com.branetro.network

import com.branetro.network.model.TokenDto

import java.io.Serializable

class AuthToken(val type: String,
                val token: String,
                val expiresAt: Long? = null,
                val refreshToken: String? = null
) : Serializable {

    /**
     * Checks only that a refresh token exists, not whether the access token has expired.
     */
    fun canRefresh(): Boolean = refreshToken != null

    fun asHeaderValue(): String = "$type $token"

    companion object {
        fun device(token: String) = AuthToken("Device-Bearer", token)
        fun bearer(token: String, expiresAt: Long?, refreshToken: String?) =
                AuthToken("Bearer", token, expiresAt, refreshToken)

        // expires_in is in seconds; expiresAt is an epoch time in milliseconds
        @JvmStatic
        fun from(token: TokenDto, issuedAt: Long) = AuthToken(token.token_type, token.access_token, issuedAt + (token.expires_in * 1000), token.refresh_token)

    }
}
