/*
 * Body carrying one invitation status; without SerializedName, Gson uses the property name status.
 */
package com.branetro.network.model

data class UpdateUserManagementInvitationRequestDto(val status: UserManagementInvitationStatusDto)
