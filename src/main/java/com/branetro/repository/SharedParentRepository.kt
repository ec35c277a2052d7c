/*
 * Wraps the API calls that share the management of a member with other parents. These cover
 * listing open invitations, sending one, withdrawing one and removing a shared parent. Each call
 * reads parentRepository.api at call time, so it uses whichever session is current. Nothing is
 * cached here, and every result is returned to the caller unchanged.
 */
package com.branetro.repository

import com.branetro.network.Result
import com.branetro.network.model.CreateUserManagementInvitationRequestDto
import com.branetro.network.model.UpdateUserManagementInvitationRequestDto
import com.branetro.network.model.UserManagementInvitationResponseDto
import com.branetro.network.model.UserManagementInvitationStatusDto

/**
 * Invitations for other parents to share the management of a member, and removal of a shared
 * parent from the zone.
 */
class SharedParentRepository(private val parentRepository: ParentRepository) {

    suspend fun getOpenInvitationsForMember(memberId: String): Result<List<UserManagementInvitationResponseDto>> =
        parentRepository.api.getSharedOpenManagementInvitations(memberId)

    /**
     * The invitation carries only the email, which may be null; the request's second field is left
     * null.
     */
    suspend fun sendInvitation(memberId: String, email: String?): Result<UserManagementInvitationResponseDto> =
        parentRepository.api.createSharedUserManagementInvitation(memberId, CreateUserManagementInvitationRequestDto(email, null))

    /**
     * Withdrawing updates the invitation's status to WITHDRAWN rather than deleting it, and
     * returns the updated invitation.
     */
    suspend fun withdrawInvitation(userId: String, invitationId: String): Result<UserManagementInvitationResponseDto> =
        parentRepository.api.updateSharedUserManagementInvitation(
            userId,
            invitationId,
            UpdateUserManagementInvitationRequestDto(UserManagementInvitationStatusDto.WITHDRAWN)
        )

    /**
     * The zone id comes from the caller, not from parentRepository.zoneId.
     */
    suspend fun removeSharedParent(zoneId: String, memberId: String): Result<Unit> =
        parentRepository.api.deleteSharedUser(zoneId, memberId)
}
