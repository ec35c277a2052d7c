/*
 * Gson model that maps the JSON "users" array to a list of UserDetailDto.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UserDetails (
	@SerializedName("users")
    val userDetails: List<UserDetailDto> = emptyList()
)
