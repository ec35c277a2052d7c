/*
 * Marker for a device's most recent location, drawn as a flat centered pin with a circle filled in
 * accuracyColor whose radius is the location's accuracy. LastSeenObjectManager compares a fresh
 * instance with the one already on the map by device and location. When they differ, it calls
 * update to move the existing marker and circle instead of recreating them. The info window shows
 * the device, its owner, how long ago it was seen, and an entry to show history.
 */
package com.branetro.ui.location

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import au.com.branetro.R
import com.branetro.view.LocationInfoWindowBackgroundDrawable
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Date
import org.joda.time.Instant

class LastSeenMarker(device: Device, location: Location) : MarkerObject(device, location) {

    override val radius: Double
        get() = location.accuracy

    val accuracy: Double
        get() = location.accuracy

    val seenAt: Instant
        get() = location.instant

    private var circle: Circle? = null

    /**
     * Two markers are equal only for the same device at an equal location, which is the test the
     * manager uses to detect a move.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is LastSeenMarker -> this.device == other.device && this.location == other.location
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return device.hashCode() + location.hashCode()
    }

    /**
     * Copies the newer location, moves the marker and circle, and reopens a visible info window,
     * since a shown info window does not redraw by itself.
     */
    internal fun update(from: LastSeenMarker) {
        location = from.location
        marker?.position = position
        if (marker?.isInfoWindowShown == true) {
            marker?.hideInfoWindow()
            marker?.showInfoWindow()
        }
        circle?.center = position
        circle?.radius = accuracy
    }

    override fun createInfoWindow(context: Context, inflater: LayoutInflater, container: ViewGroup): View {
        val date = Date(seenAt.millis)
        val popupView = inflater.inflate(R.layout.location_detail_info_view, container, false)
        popupView.background = LocationInfoWindowBackgroundDrawable(context.resources)
        popupView.findViewById<TextView>(R.id.title).text = device.name
        popupView.findViewById<TextView>(R.id.sub_title).text = device.ownerName
        // Relative time from when the device was seen until now, at second granularity.
        val duration = DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)
        popupView.findViewById<TextView>(R.id.last_seen).text = context.getString(R.string.last_seen, duration)
        popupView.findViewById<ImageView>(R.id.image).setImageResource(device.type.getIcon())
        popupView.findViewById<TextView>(R.id.show_vapor_trail).text = context.getString(R.string.show_history)
        return popupView
    }

    override val markerOptions: MarkerOptions
        get() {
            // The pin comes from the fragment's companion and is null until that fragment's
            // onCreate has run.
            return MarkerOptions().position(position).icon(DeviceLocationsFragment.defaultPin).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f).flat(true)
        }

    /**
     * The circle is created after the base marker and removed with it.
     */
    override fun addToMap(map: GoogleMap) {
        super.addToMap(map)
        circle = map.addCircle(CircleOptions().center(position).fillColor(accuracyColor).strokeColor(0).strokeWidth(0f).radius(accuracy))
    }

    override fun removeFromMap() {
        super.removeFromMap()
        circle?.remove()
        circle = null
    }
}
