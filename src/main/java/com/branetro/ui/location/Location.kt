/*
 * Location point with value equality over coordinates, accuracy and instant, which lets the store
 * drop duplicate points when merging and lets markers detect moves.
 */
package com.branetro.ui.location

import com.google.android.gms.maps.model.LatLng
import org.joda.time.Instant

class Location(val latLng: LatLng, val accuracy: Double, val instant: Instant) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Location) return false

        if (latLng != other.latLng) return false
        if (!accuracy.equals(other.accuracy)) return false
        if (instant != other.instant) return false

        return true
    }

    override fun hashCode(): Int {
        var result = latLng.hashCode()
        // Combines the same three fields that equals compares, using the multiplier 31.
        result = 31 * result + accuracy.hashCode()
        result = 31 * result + instant.hashCode()
        return result
    }

    override fun toString(): String {
        return "Location(latLng=$latLng, accuracy=$accuracy, instant=$instant)"
    }
}
