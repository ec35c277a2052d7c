/*
 * Bundles a user with security data, an optional profile image, optional filtering, devices and
 * organisations from one response.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UserDetailDto(
	@SerializedName("user") val user: UserDto,
	@SerializedName("security") val security: Security,
	@SerializedName("profileImage") var profileImage: ImageDetailsDto? = null,
	@SerializedName("filtering") var filtering: Filtering? = null,
	@SerializedName("devices") val devices: List<Any> = emptyList(),
	@SerializedName("organisations") val organisations: List<Organisation> = emptyList()
)
