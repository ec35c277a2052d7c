/*
 * Optional plan, voucher and referral codes; each defaults to null, so callers pass only what
 * applies.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class AccountSubscriptionDetailsDto(
    @SerializedName("planId") val planId: String? = null,
    @SerializedName("voucherCode") val voucherCode: String? = null,
    @SerializedName("referralCode") val referralCode: String? = null)
