/*
 * Callbacks for sign-up actions; account creation reports credentials, a token and the created
 * zone summary.
 */
package com.branetro.ui.signin.fragments

import com.branetro.network.model.CreatedZoneInfoSummaryDto

interface SignUpListener {
    fun onSignInClicked(email: String)
    fun onAccountCreated(
        email: String, password: String, token: String, createdZoneInfo: CreatedZoneInfoSummaryDto
    )
}
