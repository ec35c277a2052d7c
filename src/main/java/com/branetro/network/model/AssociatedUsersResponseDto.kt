/*
 * Response body listing associated users, parsed by Gson into nested classes for each user's name,
 * claim status, primary zone and organisation.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class AssociatedUsersResponseDto(
    @SerializedName("users")
    val users: List<User>,
) {

    data class User(
        @SerializedName("id")
        val id: String,

        @SerializedName("name")
        val name: Name,

        @SerializedName("status")
        val status: UserClaimedStatusDto,

        @SerializedName("primaryZone")
        val primaryZone: PrimaryZone,

        @SerializedName("studentId")
        val studentId: String,

        @SerializedName("organisation")
        val organisation: Organisation,
    ) {

        data class Name(
            @SerializedName("firstName")
            val firstName: String,

            @SerializedName("lastName")
            val lastName: String,
        ) {
            /**
             * Replaces the data-class form so a Name prints as first name, one space, last name;
             * for example firstName "A" and lastName "B" give "A B".
             */
            override fun toString(): String {
                return "$firstName $lastName"
            }
        }

        data class PrimaryZone(
            @SerializedName("id")
            val id: String,

            @SerializedName("email")
            val email: String,
        )

        data class Organisation(
            @SerializedName("id")
            val id: String,

            @SerializedName("name")
            val name: String,
        )

        /**
         * Gson matches the JSON status string to these constant names exactly, so only CLAIMED and
         * UNCLAIMED map to a constant.
         */
        enum class UserClaimedStatusDto {

            @SerializedName("CLAIMED")
            CLAIMED,

            @SerializedName("UNCLAIMED")
            UNCLAIMED,
        }
    }
}
