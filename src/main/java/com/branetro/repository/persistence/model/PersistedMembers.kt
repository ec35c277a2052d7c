/*
 * Wraps zone members for JSON storage under "members", starting with an empty mutable list.
 */
package com.branetro.repository.persistence.model

import com.branetro.model.ZoneMember
import com.google.gson.annotations.SerializedName

data class PersistedMembers(
    @SerializedName("members") val members: MutableList<ZoneMember> = mutableListOf()
)
