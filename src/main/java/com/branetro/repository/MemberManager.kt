/*
 * Keeps the repository's locally persisted list of zone members in step with the server. Each
 * operation calls the server through repository.proxy or repository.api. Only on success does it
 * change repository.model.persistedMembers.members and call repository.persistMembers(). On error
 * the server's Result.Error is passed back and the local list is left as it was. A full refresh
 * replaces the whole list, while single-member fetches only update members already held locally.
 */
package com.branetro.repository

import com.branetro.helper.logger.Logger
import com.branetro.model.ZoneMember
import com.branetro.network.Result
import com.branetro.network.model.CreateUserRequest
import com.branetro.network.model.UpdateGroupProfileRequest
import com.branetro.network.model.UserDetailDto
import com.branetro.network.model.ZoneUserDetailsDto

import java.util.Locale

import org.apache.commons.lang3.StringUtils

class MemberManager(val repository: ParentRepository) {

    internal val log: Logger = Logger.get()

    /**
     * Fetches every user of repository.zoneId and, on success, returns the shared persisted list
     * itself after it has been rebuilt from the response.
     */
    suspend fun retrieveMembers(): Result<List<ZoneMember>> {
        log.d("MemberManager", "retrieve members for zone id: ${repository.zoneId}")

        return when (val resp = repository.proxy.getZoneUserDetails(repository.zoneId)) {
            is Result.Success -> {
                mergeMembers(resp.value.users)
                Result.Success(repository.model.persistedMembers.members)
            }
            is Result.Error -> resp
        }
    }

    /**
     * Callback form of the single-member fetch: block receives a Success carrying the fetched
     * member or an Error carrying the server's error.
     */
    fun retrieveMember(userId: String, block: (Result<ZoneMember>) -> Unit) {
        log.d("MemberManager", "retrieve member $userId for zone id: ${repository.zoneId}")

        repository.proxy.getZoneUserDetails(repository.zoneId, userId) { response ->
            if (response is Result.Success) {
                val dto = response.value

                // A member not yet held locally is not added to the list; it is only handed to
                // block.
                val existing = repository.findMember(dto.id)
                val member = ZoneMember(dto)
                if (existing != null) {
                    existing.update(member)
                    repository.persistMembers()
                }

                // block gets the freshly built member, not the local object that was updated from
                // it.
                block(Result.Success(member))
            }
            if (response is Result.Error) {
                block(Result.Error(response.error))
            }
        }
    }

    /**
     * Suspend form of the callback overload above, with the same rule: only a member already in
     * the local list is updated and persisted.
     */
    suspend fun retrieveMember(memberId: String): Result<ZoneMember> {
        log.d("MemberManager", "retrieve member $memberId for zone id: ${repository.zoneId}")

        return when (val resp = repository.proxy.getZoneUserDetails(repository.zoneId, memberId)) {
            is Result.Success -> {
                val existing = repository.findMember(memberId)
                val member = ZoneMember(resp.value)
                if (existing != null) {
                    existing.update(member)
                    repository.persistMembers()
                }

                Result.Success(member)
            }
            is Result.Error -> Result.Error(resp.error)
        }
    }

    /*
    ** Save
     */
    suspend fun createMember(model: ZoneMember): Result<ZoneMember> = with(repository) {
        // Captured before the request so the new member can be appended to the same persisted list
        // once the server confirms it.
        val members = repository.model.persistedMembers
        // Empty email and phone are sent as null, and a group profile id is sent only for
        // non-parent members that have one; for example, a parent with groupProfileId "x" still
        // sends null.
        val request = CreateUserRequest(
            model.isParent,
            model.firstName,
            model.lastName,
            if (StringUtils.isEmpty(model.email)) null else model.email,
            if (StringUtils.isEmpty(model.phoneNumber)) null else model.phoneNumber,
            model.dateOfBirth,
            model.pinIsEnabled,
            model.pin,
            if (model.isParent || StringUtils.isEmpty(model.groupProfileId)) null else model.groupProfileId,
            model.sleepTime,
            null,
        )

        when (val resp = proxy.createMember(zoneId, request)) {
            is Result.Error -> Result.Error(resp.error)
            else -> {
                val dto = resp.asValue()
                val userId = dto.user.id
                // Only the new user's id is taken from the create response and the full details
                // are fetched again; if that fetch fails, its error is returned and nothing is
                // added locally.
                when (val userResp = proxy.getZoneUserDetails(zoneId, userId)) {
                    is Result.Success -> {
                        val zoneDto = userResp.value
                        val member = ZoneMember(zoneDto)

                        with(members.members) {
                            add(member)
                            // Keeps the list ordered case-insensitively by display name, so "bob"
                            // sorts before "Carol".
                            if (this.size > 1)
                                sortBy { it.displayName.lowercase(Locale.getDefault()) }
                        }

                        repository.persistMembers()

                        Result.Success(member)
                    }
                    is Result.Error -> userResp
                }
            }
        }
    }

    /*
    ** Update
     */
    suspend fun updateGroupProfile(
        member: ZoneMember,
        groupProfileId: String
    ): Result<Unit> = with(repository) {
        // The local member changes only after the server accepts the new group profile.
        val resp = api.updateGroupProfile(zoneId, member.id, UpdateGroupProfileRequest(groupProfileId))
        if (resp is Result.Success) {
            member.groupProfileId = groupProfileId
            // The profile name is copied and persistMembers is called only when the profile is
            // found locally; otherwise only groupProfileId changes in memory.
            val profile = findProfileById(groupProfileId)
            profile?.let {
                member.groupProfileName = profile.name
                repository.persistMembers()
            }
        }
        resp
    }

    /*
    ** Delete
     */
    suspend fun removeMember(member: ZoneMember): Result<Unit> = with(repository) {
        // Local cleanup happens only after the server delete succeeds.
        val resp = api.deleteUser(member.id)
        if (resp is Result.Success) {
            with(model.persistedMembers.members) {
                // The profile photo is removed even when the member is no longer in the list.
                member.removeProfilePhoto(context)
                if (this.contains(member)) {
                    remove(member)
                    repository.persistMembers()
                }
            }
        }
        resp
    }

    /*
    ** Internal functions
    */
    private fun mergeMembers(response: List<ZoneUserDetailsDto>) {
        val mergedMembers = mutableListOf<ZoneMember>()
        val mergedUpdates = mutableListOf<ZoneMember>()

        // Builds the new list in response order: each user becomes a ZoneMember, and a user
        // already held locally is merged into that local object.
        response.map(::ZoneMember)
            .map { memberToMerge ->
                val member = repository.findMember(memberToMerge.id)
                val memberToAdd = when {
                    member != null -> {
                        // they exist locally. this is merged with the local member
                        // ie it updates the current member
                        mergedMembers.add(member)
                        // When update returns null, the incoming member is used in place of the
                        // local one.
                        member.update(memberToMerge) ?: memberToMerge
                    }
                    else -> {
                        // they don't exist locally. this is the new member, ie created from api
                        mergedUpdates.add(memberToMerge)
                        memberToMerge
                    }
                }
                memberToAdd
            }.also {
                // The persisted list is cleared and refilled, so local members absent from the
                // response are dropped; for example, local [A, B] with response [B, C] becomes [B,
                // C].
                repository.model.persistedMembers.members.also { all ->
                    all.clear()
                    all.addAll(it)
                    if (all.size > 1) all.sortBy { member -> member.displayName.lowercase(Locale.getDefault()) }
                }
            }
        repository.persistMembers()
    }
}
