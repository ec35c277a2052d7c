/*
 * Holds the fields of a zone owner creation request for Gson, whose JSON keys come from
 * @SerializedName rather than the property names. The primary constructor takes nested name, phone
 * and location objects. The secondary constructor takes flat strings and builds those objects.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneOwnerCreationDto(
    @SerializedName("username") val username: String,

    @SerializedName("password") val password: String,

    @SerializedName("pin") var pin: String?,

    @SerializedName("email") var email: String?,

    @SerializedName("name") val name: MemberNameDto,

    @SerializedName("dateOfBirth") var dateOfBirth: String?,

    @SerializedName("timeZone") val timeZone: String,

    @SerializedName("trackUsage") var trackUsage: Boolean? = null,
    @SerializedName("thirdPartyMarketing") var thirdPartyMarketing: Boolean? = null,

    @SerializedName("phone") var phone: UserPhoneNumberDto? = null,
    @SerializedName("location") var location: UserLocationDto? = null,
) {
    /**
     * Builds the nested fields from the flat arguments. firstName and lastName go into a
     * MemberNameDto. A non-null phoneNumber becomes the second argument of UserPhoneNumberDto,
     * with null first. A non-null location becomes the first of three UserLocationDto arguments,
     * with the other two null. A null phone or location leaves that field null. trackUsage and
     * thirdPartyMarketing are always null here.
     */
    constructor(
        username: String,
        password: String,
        pin: String?,
        email: String?,
        phoneNumber: String?,
        firstName: String,
        lastName: String,
        dateOfBirth: String?,
        timeZone: String,
        location: String?
    ) : this(
        username = username,
        password = password,
        pin = pin,
        email = email,
        name = MemberNameDto(
            firstName = firstName,
            lastName = lastName,
        ),
        dateOfBirth = dateOfBirth,
        timeZone = timeZone,
        trackUsage = null,
        thirdPartyMarketing = null,
        phone = phoneNumber?.let { UserPhoneNumberDto(null, it) },
        location = location?.let { UserLocationDto(it, null, null) },
    )
}
