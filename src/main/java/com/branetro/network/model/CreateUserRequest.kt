/*
 * Builds the JSON body for creating a user: an admin flag, a nested UserDto, an optional pin, a
 * group profile, a sleep time and an organisation. The primary constructor takes values that are
 * already formatted. The two secondary constructors turn a Joda LocalTime into an "HH:mm" string
 * and set pin to null unless their flag is true, so callers can pass the pin through
 * unconditionally.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

import org.joda.time.LocalDate
import org.joda.time.LocalTime

data class CreateUserRequest(
    @SerializedName("zoneAdmin")
    val zoneAdmin: Boolean?,
    @SerializedName("user")
    val user: UserDto?,
    @SerializedName("pin")
    val pin: String?,
    @SerializedName("groupProfileId")
    val groupProfileId: String?,
    @SerializedName("usualSleepTime")
    val usualSleepTime: String?, //String Format: "HH:mm"
    @SerializedName("organisationId")
    val organisationId: String?
) {
    // The pin is only sent when includePin is set
    constructor(zoneAdmin: Boolean?, user: UserDto, includePin: Boolean, pin: String?, groupProfileId: String?, usualSleepTime: LocalTime?, organisationId: String?) :
        this(
            zoneAdmin = zoneAdmin,
            user = user,
            pin = if (includePin) pin else null,
            groupProfileId = groupProfileId,
            usualSleepTime = usualSleepTime?.toString("HH:mm"),
            organisationId = organisationId
        )

    /**
     * Builds the nested UserDto from loose fields, passing dob, mobile and email by position and
     * null as its sixth argument. The pin survives only when isSignupNeeded is true. A LocalTime
     * of 21:05 becomes usualSleepTime "21:05", and a null time stays null.
     */
    constructor(
        zoneAdmin: Boolean,
        firstName: String,
        lastName: String,
        mobileNumber: String?,
        emailAddress: String?,
        dob: LocalDate?,
        isSignupNeeded: Boolean,
        pin: String?,
        groupProfileId: String?,
        usualSleepTime: LocalTime?,
        organisationId: String?
    ) : this(
        zoneAdmin = zoneAdmin,
        user = UserDto(firstName, lastName, dob, mobileNumber, emailAddress, null),
        pin = if (isSignupNeeded) pin else null,
        groupProfileId = groupProfileId,
        usualSleepTime = usualSleepTime?.toString("HH:mm"),
        organisationId = organisationId
    )
}
