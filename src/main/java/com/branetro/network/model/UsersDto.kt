package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a list of users.
 */
data class UsersDto(
        @SerializedName("users")
        val users: List<UserDto> = emptyList()
)
