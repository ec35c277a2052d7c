/*
 * Holds two booleans read from and written to the JSON keys canEdit and canManage.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ContextMetaDataDto(
    @SerializedName("canEdit")
    val canEdit: Boolean,
    @SerializedName("canManage")
    val canManage: Boolean
)
