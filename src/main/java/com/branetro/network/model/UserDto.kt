/*
 * Gson model for a user, with JSON keys set by SerializedName; only id and name are required. The
 * secondary constructors build the model from plain values. Three of them wrap first and last name
 * in MemberNameDto, and the two that take a LocalDate format it as yyyy-MM-dd text. Every
 * secondary constructor leaves trackUsage and thirdPartyMarketing null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDate

data class UserDto(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: MemberNameDto,
        @SerializedName("username")
        val username: String? = null,
        @SerializedName("dateOfBirth")
        val dateOfBirth: String? = null,
        @SerializedName("timeZone")
        val timeZone: String? = null,
        @SerializedName("trackUsage")
        val trackUsage: Boolean? = null,
        @SerializedName("thirdPartyMarketing")
        val thirdPartyMarketing: Boolean? = null,
        @SerializedName("phone")
        val phone: UserPhoneNumberDto? = null,
        @SerializedName("email")
        val email: String? = null,
        @SerializedName("location")
        val location: UserLocationDto? = null
) {

    /**
     * Builds a user with an empty id and no username. A date of 2001-03-04 becomes the text
     * "2001-03-04". A non-null phone number is wrapped in UserPhoneNumberDto with a null first
     * argument; otherwise phone stays null.
     */
    constructor(firstName: String, lastName: String, date: LocalDate?, email: String?,
                phoneNumber: String?, timeZone: String?) : this(
                    "",
            MemberNameDto(firstName, lastName),
            null,
            date?.toString("yyyy-MM-dd"),
            timeZone,
                    null,
                    null,
            phoneNumber?.let { UserPhoneNumberDto(null,phoneNumber) },
            email,
            null
    )

    /**
     * Same as the constructor above, but it also sets the given id and username.
     */
    constructor(userId: String, username: String, firstName: String, lastName: String, date: LocalDate?, email: String?,
                phoneNumber: String?, timeZone: String?) : this(
            userId,
            MemberNameDto(firstName, lastName),
            username,
            date?.toString("yyyy-MM-dd"),
            timeZone,
            null,
            null,
            phoneNumber?.let { UserPhoneNumberDto(null,phoneNumber) },
            email,
            null
    )

    /**
     * Takes no birth date or phone, and here the time zone must be non-null.
     */
    constructor(username: String, firstName: String, lastName: String, email: String?, timeZone: String) : this(
            "",
            MemberNameDto(firstName, lastName),
            username,
            null,
            timeZone,
            null,
            null,
            null,
            email,
            null
    )

    /**
     * Takes ready-made name, phone and location objects, leaving the id empty and the username and
     * birth date null.
     */
    constructor(name: MemberNameDto, phone: UserPhoneNumberDto, location: UserLocationDto, email: String?, timeZone: String?)
    : this("",
            name,
            null,
            null,
            timeZone,
            null,
            null,
            phone,
            email,
            location)
}
