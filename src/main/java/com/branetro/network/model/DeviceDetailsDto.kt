/*
 * Detail record for one device as read by Gson: MAC, IMEI, type and name, nested records for
 * mobile management, owner, current user and enrolment account, and a Joda DateTime for when a
 * borrow ends.
 */
package com.branetro.network.model

import com.branetro.model.DeviceType
import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

/**
 * Only type and mobileClientCapable have Kotlin defaults, and every other property is declared
 * non-null.
 */
data class DeviceDetailsDto(
        @SerializedName("id")
        val id: String,
        @SerializedName("mac")
        val mac: String,
        @SerializedName("type")
        val type: DeviceType = DeviceType.OTHER,
        @SerializedName("name")
        val name: String,
        @SerializedName("imei")
        val imei: String,
        @SerializedName("mobileClientCapable")
        val mobileClientCapable: Boolean = false,
        @SerializedName("mobileManagement")
        val mobileManagement: DeviceMobileManagementDetailsDto,
        @SerializedName("borrowEndTime")
        val borrowEndTime: DateTime,
        @SerializedName("owner")
        val owner: UserIdNameDto,
        @SerializedName("user")
        val user: ZoneUserDetailsDto,
        @SerializedName("enrolmentAccount")
        val enrolmentAccount: EnrolmentAccountDto)
