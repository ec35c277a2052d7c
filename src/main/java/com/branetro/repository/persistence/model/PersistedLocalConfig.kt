/*
 * Holds locally stored settings: whether any to-do was seen, the ids of seen tutorials, feature
 * flags, the subscription and the reporting flag.
 */
package com.branetro.repository.persistence.model

import com.branetro.model.FeatureType
import com.branetro.network.model.SubscriptionDto
import com.google.gson.annotations.SerializedName

class PersistedLocalConfig(
    @SerializedName("userHasSeenAnyToDo") var userHasSeenAnyToDo: Boolean,
    @SerializedName("seenTutorials") val seenTutorials: MutableSet<String>,
    @SerializedName("features") var features: Map<FeatureType, Boolean>,
    @SerializedName("subscription") var subscription: SubscriptionDto?,
    @SerializedName("isReportingEnabled") var isReportingEnabled: Boolean = true
) {
    /**
     * This no-arg constructor gives Gson a starting object, so keys missing from the stored JSON
     * keep these defaults; for example, reporting stays true.
     */
    constructor() : this(
        userHasSeenAnyToDo = false,
        seenTutorials = HashSet(),
        features = emptyMap(),
        subscription = null,
        isReportingEnabled = true
    )
}
