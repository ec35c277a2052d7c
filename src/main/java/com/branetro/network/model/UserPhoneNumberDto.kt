/*
 * Phone number split into an optional country code and a nullable number.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UserPhoneNumberDto(
        @SerializedName("countryCode")
        val countryCode: String? = null,
        @SerializedName("number")
        val number: String?
)
