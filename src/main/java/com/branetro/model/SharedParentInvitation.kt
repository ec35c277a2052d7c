/*
 * Combines shared zones and pending invitations into one list of SharedParentInvitation entries,
 * with every accepted entry placed ahead of every pending one.
 */
package com.branetro.model

import com.branetro.network.model.UserManagementInvitationResponseDto
import com.branetro.network.model.ZoneDto

sealed class SharedParentInvitation {

    /** A pending invitation, built from a [UserManagementInvitationResponseDto]. */
    data class Pending(
            val invitationId: String,
            val email: String) : SharedParentInvitation()

    data class Accepted(
            val zoneId: String,
            val name: String) : SharedParentInvitation()

    companion object {
        fun fromDtoModels(
            sharedZones: List<ZoneDto>,
            pendingInvites: List<UserManagementInvitationResponseDto>
        ):
            List<SharedParentInvitation>
        {
            var list: MutableList<SharedParentInvitation> = mutableListOf()
            // Accepted entries are sorted by zone name among themselves, so zones B and A come out
            // as A, B.
            list.addAll(sharedZones.map { Accepted(it.id, it.name) }.sortedBy { it.name })
            // A null invitee email becomes an empty string, which sorts before any non-empty
            // email.
            list.addAll(pendingInvites.map { Pending(it.id, it.email ?: "") }.sortedBy { it.email })

            return list
        }
    }
}
