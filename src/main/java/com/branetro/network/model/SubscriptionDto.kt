/*
 * Describes a subscription read through Gson: its times, status, entitlement counts, plan and
 * payment platform. The helpers only read these fields. Status decides whether the plan counts as
 * active and whether an expiry countdown applies. The platform string marks Play purchases.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Instant

data class SubscriptionDto(
    @SerializedName("startTime")
    val startTime: DateTime? = null,
    @SerializedName("expiryTime")
    val expiryTime: DateTime? = null,
    @SerializedName("cancellationTime")
    val cancellationTime: DateTime? = null,
    @SerializedName("status")
    val status: SubscriptionStatusDto = SubscriptionStatusDto.ACTIVE,
    @SerializedName("entitlements")
    val entitlements: SubscriptionEntitlementDto = SubscriptionEntitlementDto(),
    @SerializedName("plan")
    val plan: PlanDto? = null,
    @SerializedName("providesFiltering")
    val providesFiltering: Boolean = true,
    @SerializedName("trialSubscription")
    val isFreeTrial: Boolean = false,// the API returns whether the plan is a free trial
    @SerializedName("paymentPlatform")
    val paymentPlatform: String? = null,
    @SerializedName("isEligibleForUpgrade")
    val isEligibleForUpgrade: Boolean = false
    ) {

    val isGooglePlaySubscription: Boolean
        get() = "GOOGLE_IAP" == paymentPlatform// true when the plan was purchased through Google Play

    /**
     * Holds the counts of entitlements used and the maximum allowed. Both default to 0.
     */
    data class SubscriptionEntitlementDto(
        @SerializedName("used")
        val used: Int = 0,
        @SerializedName("max")
        val max: Int = 0
    )

    /**
     * Only ACTIVE counts, so SUSPENDED, PENDING and CANCELLED all return false.
     */
    fun isActivePlan(): Boolean {
        return status == SubscriptionStatusDto.ACTIVE
    }

    fun getUsedEntitlements() = entitlements.used

    /**
     * CANCELLED gives -1. Every other status gives the whole days from now until expiryTime,
     * truncated toward zero and negative once expired, or Int.MAX_VALUE when no expiry is set. For
     * example, an expiry 36 hours ahead gives 1.
     */
    fun daysUntilExpiry(): Int {
        return when (status) {
            SubscriptionStatusDto.CANCELLED -> -1
            else -> expiryTime?.let { Days.daysBetween(Instant(), expiryTime).days }
                ?: Int.MAX_VALUE
        }
    }

    /**
     * Each constant maps to the identical JSON string.
     */
    enum class SubscriptionStatusDto {
        @SerializedName("ACTIVE")
        ACTIVE,

        @SerializedName("CANCELLED")
        CANCELLED,

        @SerializedName("SUSPENDED")
        SUSPENDED,

        @SerializedName("PENDING")
        PENDING
    }

}
