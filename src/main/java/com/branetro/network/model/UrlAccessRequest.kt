/*
 * Describes access changes for one host: which group profiles they apply to and, for each access
 * type, whether to whitelist or blacklist it. The secondary constructor builds the single-profile
 * case from an allowance map.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UrlAccessRequest(
	@SerializedName("host") val host: String,
	@SerializedName("updateAllGroupProfiles") val updateAllGroupProfiles: Boolean = false,
	@SerializedName("groupProfileIds") val groupProfileIds: List<String> = listOf(),
	@SerializedName("updates") val updates: List<Update> = listOf(),
) {
	data class Update(
		@SerializedName("accessType") val accessType: AccessTypeDto,
		@SerializedName("action") val action: Action,
	) {
		enum class Action {
			@SerializedName("WHITELIST") WHITELIST,
			@SerializedName("BLACKLIST") BLACKLIST
		}
	}

	/**
	 * Each map entry becomes one Update: a key mapped to true gives WHITELIST, false gives
	 * BLACKLIST. Only profileId is listed, and updateAllGroupProfiles stays false.
	 */
	constructor(host: String, profileId: String, allowance: Map<AccessTypeDto, Boolean>) : this(
		host = host,
		updateAllGroupProfiles = false,
		groupProfileIds = listOf(profileId),
		updates = allowance.map { (accessType, isAllowed) ->
			Update(accessType, if (isAllowed) Update.Action.WHITELIST else Update.Action.BLACKLIST)
		}
	)
}
