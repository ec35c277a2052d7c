/*
 * Converts between the app's access types and the network DTO types. MONITORED has no DTO of its
 * own: it goes out as PLAY and comes back only when filtering is off.
 */
package com.branetro.model

import com.branetro.network.model.AccessTypeDto
import java.io.Serializable

enum class AccessType : Serializable {
    PLAY,
    SCHOOL,
    STUDY,
    SLEEP,
    MONITORED;

    val dto: AccessTypeDto
        get() = when (this) {
            PLAY, MONITORED -> AccessTypeDto.PLAY
            SCHOOL -> AccessTypeDto.SCHOOL
            STUDY -> AccessTypeDto.STUDY
            SLEEP -> AccessTypeDto.SLEEP
        }

    companion object {
        fun of(accessType: AccessTypeDto): AccessType {
            return when (accessType) {
                AccessTypeDto.PLAY -> PLAY
                AccessTypeDto.SCHOOL -> SCHOOL
                AccessTypeDto.STUDY -> STUDY
                AccessTypeDto.SLEEP -> SLEEP
            }
        }

        /**
         * When filtering is off, the DTO type is ignored; for example, (SLEEP, false) gives
         * MONITORED and (SLEEP, true) gives SLEEP.
         */
        fun of(accessType: AccessTypeDto, isFilterApplied: Boolean): AccessType {
            return if (!isFilterApplied) {
                MONITORED
            } else {
                of(accessType)
            }
        }
    }
}
