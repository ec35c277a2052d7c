/*
 * Contract for drawing one mode's markers on a GoogleMap and reporting their bounds, focus and
 * emptiness.
 */
package com.branetro.ui.location

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds

interface MapObjectManager {
    val isEmpty: Boolean

    val fullBounds: LatLngBounds?
    fun removeFromMap()
    fun update(map: GoogleMap): Boolean
    val focusedMarker: MarkerObject?
    fun getBounds(marker: MarkerObject): LatLngBounds
}
