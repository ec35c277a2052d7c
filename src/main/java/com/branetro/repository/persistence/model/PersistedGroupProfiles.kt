/*
 * Wraps the group profile DTOs for JSON storage under "groupProfiles"; the default list is empty
 * and mutable, so callers can append to it.
 */
package com.branetro.repository.persistence.model

import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.google.gson.annotations.SerializedName

data class PersistedGroupProfiles(
    @SerializedName("groupProfiles") val groupProfiles: MutableList<ZoneAgeGroupProfileDto> =
        mutableListOf()
)
