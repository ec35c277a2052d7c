/*
 * Builds one trail point for VaporTrailObjectManager. markerOptions picks the pin by the device's
 * tracking state, and createInfoWindow inflates a minimal popup with the fix's time.
 */
package com.branetro.ui.location

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import au.com.branetro.R
import com.branetro.view.LocationInfoWindowBackgroundDrawable
import com.google.android.gms.maps.model.MarkerOptions

/**
 * One fix of a device's trail: a small pin whose info window gives the time of the fix.
 */
class VaporTrailMarker(device: Device, location: Location) : MarkerObject(device, location) {

    override fun createInfoWindow(context: Context, inflater: LayoutInflater, container: ViewGroup): View {
        val popupView = inflater.inflate(R.layout.location_detail_info_view_minimal, container, false)
        popupView.background = LocationInfoWindowBackgroundDrawable(context.resources)
        // FORMAT_SHOW_TIME yields only the clock time, in the 12- or 24-hour style of the
        // context's settings, without the date.
        popupView.findViewById<TextView>(R.id.location_name).text =
            DateUtils.formatDateTime(context, location.instant.millis, DateUtils.FORMAT_SHOW_TIME)
        return popupView
    }

    override val markerOptions: MarkerOptions
        get() {
            val icon = if (device.isTracked) DeviceLocationsFragment.defaultSmallPin else DeviceLocationsFragment.defaultSmallPinInactive
            // Centre anchors put both the pin and its popup on the fix itself, and flat keeps the
            // pin lying on the map as the camera rotates or tilts.
            return MarkerOptions().position(position).icon(icon).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f).flat(true)
        }
}
