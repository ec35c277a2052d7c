/*
 * Wraps one page of user records together with its paging data.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneUserDetailsResponseDto(
    @SerializedName("users") val users: List<ZoneUserDetailsDto> = listOf(),
    @SerializedName("paging") val paging: PagingResponseDto
)
