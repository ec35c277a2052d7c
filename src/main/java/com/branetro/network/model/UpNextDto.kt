/*
 * Holds the next access type and when it switches over; both nullable.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class UpNextDto(
	@SerializedName("type") val typeDto: AccessTypeDto?,
	@SerializedName("when") val switchOverTime: DateTime?
)
