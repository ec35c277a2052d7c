/*
 * Fetches the zone's age-group profiles through the repository proxy, caches successful results,
 * and serves lookups from that cache.
 */
package com.branetro.repository

import com.branetro.network.Result
import com.branetro.network.model.ZoneAgeGroupProfileDto

class GroupProfileManager(val repository: ParentRepository) {
  internal fun retrieveGroupProfiles(block: (Result<List<ZoneAgeGroupProfileDto>>) -> Unit) {
    repository.proxy.getGroupProfiles(repository.zoneId) { result ->
      // Cache the fetched profiles before handing the result on
      if (result is Result.Success) {
        val groupProfiles = repository.model.persistedGroupProfiles.groupProfiles
        // Cleared first so the fetched list replaces the cache rather than appending to it.
        groupProfiles.clear()
        groupProfiles.addAll(result.value)
      }
      // Also runs on failure, with the cache left unchanged.
      block(result)
    }
  }

  /**
   * Any id match beats a name match; null if neither matches.
   */
  internal fun findProfileByIdOrName(id: String, name: String): ZoneAgeGroupProfileDto? =
    repository.model.persistedGroupProfiles.groupProfiles.firstOrNull { it.id == id }
      ?: repository.model.persistedGroupProfiles.groupProfiles.firstOrNull { it.name == name }

}
