/*
 * Pairs a borrowing user with the time the borrow ends.
 */
package com.branetro.model

import org.joda.time.DateTime

data class Borrow(
    @JvmField val user: User,
    @JvmField val borrowEndTime: DateTime
)
