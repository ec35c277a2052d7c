/*
 * Nullable guest list; each guest has devices, id and name.
 */
package com.branetro.network.model

data class GuestDetails(
    val guests: List<Guest>?
) {
    data class Guest(
        val devices: List<*>?,
        val id: String?,
        val name: Name?
    )

    data class Name(
        val firstName: String?,
        val lastName: String?
    ) {
        /**
         * Drops null parts before joining, so "Ann" with a null lastName gives "Ann" with no
         * trailing space.
         */
        val displayName: String
            get() = listOfNotNull(firstName, lastName).joinToString(" ")
    }
}
