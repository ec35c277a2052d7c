/*
 * Pairs an organisation summary with a membership record whose member type and tags are both
 * optional.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class Organisation(
    @SerializedName("summary")
    val summary: OrganisationSummaryDto,
    @SerializedName("membership")
    val membership: Membership
) {
    data class Membership(
        @SerializedName("memberType")
        var memberType: String? = null,
        @SerializedName("tags")
        var tags: List<*>? = null
    )
}
