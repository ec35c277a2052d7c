/*
 * Request body for creating an account, bundling affiliate, subscription, owner and source
 * details; every field is nullable, and Gson leaves null fields out of the JSON by default.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class AccountCreationV2RequestDto(
     @SerializedName("affiliate") val affiliate: AffiliateAccountDetailsDto?,
     @SerializedName("subscription") val subscription: AccountSubscriptionDetailsDto?,
     @SerializedName("schoolCommunity") val schoolCommunity: Boolean?,
     @SerializedName("owner") val owner: ZoneOwnerCreationDto?,
     @SerializedName("source") val source: ECParamsDto?,
     @SerializedName("requiresVerification") val requiresVerification: Boolean?
)
