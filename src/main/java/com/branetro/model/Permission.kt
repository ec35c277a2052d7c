/*
 * Describes one permission the app asks for: its type, its current state and the texts shown to
 * explain it. The derived flags are computed once, from type and state, when the object is built,
 * so a new state needs a new Permission.
 */
package com.branetro.model

import java.io.Serializable

class Permission(
    val type: PermissionType,
    private val state: PermissionState,
    val isRequired: Boolean,
    val title: String,
    val subtitle: String?,
    val detailsWhat: String?,
    val detailsWhy: String,
    val detailsConsequences: String?
) : Serializable {

    /**
     * needsReview is true only for a review-type permission whose state is not REVIEWED; for
     * example, StartupInBackground in state MISSING needs review.
     */
    val isReview: Boolean = type.isReviewPermission
    val isGranted: Boolean = state == PermissionState.GRANTED
    val isMissing: Boolean = state == PermissionState.MISSING
    val isReviewed: Boolean = state == PermissionState.REVIEWED
    val needsReview: Boolean = isReview && !isReviewed

    /**
     * Review-type permissions never warn. Any other permission warns when it is required, and
     * RootCertInstalled warns even when it is not required.
     */
    fun triggersWarning(): Boolean {
        return when {
            isReview -> false
            else -> isRequired || type == PermissionType.RootCertInstalled
        }
    }

    override fun toString(): String {
        // Prints only the type and state, for example "Vpn[GRANTED]", and leaves out the texts.
        return String.format("%s[%s]", type.name, state.name)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Permission) return false

        if (type != other.type) return false
        if (state != other.state) return false
        if (isRequired != other.isRequired) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (detailsWhat != other.detailsWhat) return false
        if (detailsWhy != other.detailsWhy) return false
        if (detailsConsequences != other.detailsConsequences) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + (if (isRequired) 1 else 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (detailsWhat?.hashCode() ?: 0)
        result = 31 * result + detailsWhy.hashCode()
        result = 31 * result + (detailsConsequences?.hashCode() ?: 0)
        return result
    }


}
