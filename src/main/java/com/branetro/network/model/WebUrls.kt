/*
 * Gson-mapped list of name and value pairs; either part of each pair may be null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class WebUrls(
    @SerializedName("urls")
    val urls: List<UrlNamedValue> = emptyList()
) {
    data class UrlNamedValue(
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("value")
        val value: String? = null
    )
}
