/*
 * Gson-filled user fields. Each is a val or has a private setter, so outside code can only read
 * them. Every property has an initializer, so the class has a no-arg constructor, and a default
 * stays when JSON omits its key.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

open class UserCoreDto {
	@SerializedName("id") val id: String = ""
	@SerializedName("email") var email: String? = null
		private set
	/**
	 * Unlike email, username and timeZone default to an empty string rather than null.
	 */
	@SerializedName("username") val username: String? = ""
	@SerializedName("name") var name: MemberNameDto? = null
		private set
	@SerializedName("phone") var phone: UserPhoneNumberDto? = null
		private set
	@SerializedName("dateOfBirth") var dateOfBirth: String? = null
		private set
	@SerializedName("timeZone") val timeZone: String? = ""
	@SerializedName("profileImage") var imageDetails: ImageDetailsDto? = null
		private set
	@SerializedName("location") var userLocation: UserLocationDto? = null
		private set
	@SerializedName("trackUsage") var trackUsage: Boolean = false
		private set
	@SerializedName("thirdPartyMarketing") var thirdPartyMarketing: Boolean = false
		private set
}
