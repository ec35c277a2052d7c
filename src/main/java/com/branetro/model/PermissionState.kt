/*
 * Lists the states a Permission can hold; REVIEWED clears needsReview on review-type permissions.
 */
package com.branetro.model

import java.io.Serializable

enum class PermissionState : Serializable {
    GRANTED, MISSING, UNKNOWN, REVIEWED
}
