/*
 * Invitation request with an optional email and recipient zone; Gson uses the property names as
 * JSON keys.
 */
package com.branetro.network.model

data class CreateUserManagementInvitationRequestDto(
    val email: String?,
    val recipientZone: String?
)
