/*
 * Converts an organisation summary DTO into a School value.
 */
package com.branetro.model

import com.branetro.network.model.OrganisationSummaryDto

data class School(
  private val id: String,
  val name: String,
  private val hasMdm: Boolean,
  private val logoUri: String?
) {

  companion object {
    fun fromDto(dto: OrganisationSummaryDto): School {
      // A missing name becomes an empty string, and a missing logo image leaves logoUri null.
      return School(dto.id, dto.name ?: "", dto.hasMdm, dto.logoImage?.urlPrefix)
    }
  }
}
