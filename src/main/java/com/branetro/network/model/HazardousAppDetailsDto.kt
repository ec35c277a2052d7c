/*
 * Gson-mapped record for an app flagged as hazardous, identified by its store id and carrying
 * optional platform, display and store-listing details.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only appStoreId and appStoreRating are declared non-null; every other field may be null.
 */
data class HazardousAppDetailsDto(
        @SerializedName("platform")
        val platform: AppPlatformDto?,

        @SerializedName("appStoreId")
        val appStoreId: String,

        @SerializedName("name")
        val name: String?,

        @SerializedName("iconUrl")
        val iconUrl: String?,

        @SerializedName("appStoreUrl")
        val appStoreUrl: String?,

        @SerializedName("appStoreCategory")
        val appStoreCategory: String?,

        @SerializedName("appStoreRating")
        val appStoreRating: String
)
