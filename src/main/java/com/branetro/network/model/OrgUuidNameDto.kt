/*
 * Holds an organisation's id and name, where the JSON key orgId maps to id.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class OrgUuidNameDto(
    @SerializedName("orgId")
    val id: String? = null,
    @SerializedName("name")
    val name: String? = null
)
