/*
 * Exposes the time-zone list cached in the repository's model and refreshes it through the
 * repository's network proxy. A refresh replaces the cached list and persists it only when the
 * call succeeds with a non-null list, and any other result keeps the previous data.
 */
package com.branetro.repository

import com.branetro.network.Result
import com.branetro.network.model.TimeZone
import com.branetro.network.model.TimeZones
import com.branetro.repository.persistence.model.PersistedTimeZones

class TimeZoneManager internal constructor(private val repository: ParentRepository) {

    /**
     * Looks up repository.model on every access instead of holding a reference to it.
     */
    private val persisted: PersistedTimeZones
        get() = repository.model.persistedTimeZones

    val timeZones: List<TimeZone>
        get() = persisted.timeZones

    fun findTimeZoneForId(id: String): TimeZone? {
        // Returns the first zone whose id matches, or null when none does.
        return timeZones.firstOrNull {it.id  == id}
    }

    internal fun refreshTimeZones() {
        repository.proxy.timeZones { result: Result<TimeZones> ->
            run {
                if (result is Result.Success) {
                    result.value.timeZones?.let {
                        persisted.timeZones = it
                        repository.persistTimeZones()
                    }
                }
            }
        }
    }
}
