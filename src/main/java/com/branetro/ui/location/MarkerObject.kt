package com.branetro.ui.location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * A device's fix drawn as a map marker. The marker's tag is this object, so map callbacks can
 * find it again.
 */
abstract class MarkerObject(val device: Device, location: Location) : MapObject() {

    var location: Location = location
        protected set

    /**
     * Metres around the position that belong to this object when framing the camera.
     */
    open val radius: Double
        get() = 0.0

    val position: LatLng
        get() = location.latLng

    var marker: Marker? = null
        private set

    val isInfoWindowShown: Boolean
        get() = marker?.isInfoWindowShown == true

    /**
     * Light blue fill for accuracy circles.
     */
    val accuracyColor: Int = 0x402196F3

    abstract val markerOptions: MarkerOptions

    abstract fun createInfoWindow(context: Context, inflater: LayoutInflater, container: ViewGroup): View

    fun showInfoWindow() {
        marker?.showInfoWindow()
    }

    fun hideInfoWindow() {
        marker?.hideInfoWindow()
    }

    open fun addToMap(map: GoogleMap) {
        marker = map.addMarker(markerOptions)?.also { it.tag = this }
    }

    open fun removeFromMap() {
        marker?.remove()
        marker = null
    }
}
