/*
 * User-management roles, parsed by Gson from identically named JSON strings.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class UserManagementRoleDto {
    @SerializedName("USER_MANAGER")
    USER_MANAGER,

    @SerializedName("MANAGED_USER")
    MANAGED_USER
}
