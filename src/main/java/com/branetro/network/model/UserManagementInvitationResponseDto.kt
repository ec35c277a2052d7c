/*
 * One user-management invitation: kind, state, and nullable email and recipient zone.
 */
package com.branetro.network.model

data class UserManagementInvitationResponseDto(
    val id: String,
    val type: UserManagementInvitationTypeDto,
    val status: UserManagementInvitationStatusDto,
    val email: String?,
    val recipientZone: UuidNameDto?
)
