/*
 * Wraps CreateUserRequest entries in a users list; with no annotation, Gson uses the property name
 * as the key.
 */
package com.branetro.network.model

data class ClaimStudentsRequestDto(
    val users: List<CreateUserRequest>
)
