/*
 * Wraps the users that can be enrolled, each with a name, optional zone, birth date, group
 * membership and management role.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class EnrollableUsers (
    @JvmField @SerializedName("users") val users: List<EnrollableUsers.EnrollableUser> = listOf()
    ){
    data class EnrollableUser(
        @JvmField @SerializedName("id") val id: String,
        @JvmField @SerializedName("zoneId") val zoneId: String?,
        @JvmField @SerializedName("name") val name: MemberNameDto,
        @JvmField @SerializedName("dateOfBirth") val dateOfBirth: String?,
        @JvmField @SerializedName("orgMembership") val orgMembership: EnrollableUsers.OrgMembership?,
        @JvmField @SerializedName("userManagementRole") val userManagementRole: UserManagementRoleDto?
    )

    data class OrgMembership(
        @JvmField @SerializedName("group") val group: UuidNameDto
    )
}
