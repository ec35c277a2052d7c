/*
 * Represents a user whose equality and hash code depend only on the id.
 */
package com.branetro.model

import com.branetro.network.model.UserIdNameDto

data class User(
        @JvmField val id: String,
        @JvmField val firstName: String,
        @JvmField val lastName: String
){
    constructor(user: UserIdNameDto): this(user.id, user.name.firstName, user.name.lastName)

    /**
     * Trimming removes the stray space when a name part is empty, so first name Ann with an empty
     * last name gives Ann.
     */
    fun getDisplayName(): String = "$firstName $lastName".trim()

    override fun equals(other: Any?): Boolean {
        return other is User && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
