/*
 * Gson-mapped image location, given as a URL prefix plus format.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ImageDetailsDto(
    @SerializedName("urlPrefix")
    val urlPrefix: String,
    @SerializedName("format")
    val format: String
)
