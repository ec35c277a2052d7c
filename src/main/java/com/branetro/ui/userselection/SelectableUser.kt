/*
 * Holds one user that can be picked from a list. Two users are equal when both id and zoneId
 * match, and StringUtils treats two null zone ids as equal. Hashing on id alone stays consistent
 * with that.
 */
package com.branetro.ui.userselection

import org.apache.commons.lang3.StringUtils

class SelectableUser(
    private val type: UserType,
    val id: String,
    val zoneId: String?,
    val displayName: String,
    val group: String?
) {

    private var tag: Any? = null

    fun setTag(tag: Any?) {
        this.tag = tag
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getTag(): T {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses
        // the value.
        return tag as T
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || SelectableUser::class.java != other.javaClass) return false
        other as SelectableUser
        return StringUtils.equals(id, other.id) && StringUtils.equals(zoneId, other.zoneId)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
