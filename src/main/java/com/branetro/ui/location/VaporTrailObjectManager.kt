package com.branetro.ui.location

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil
import org.joda.time.Instant

/**
 * Draws one device's fixes of one day (daysInPast 0 is today) as small pins joined by a line.
 * focusInstant, when given, is the fix whose info window opens once it is drawn.
 */
class VaporTrailObjectManager(
    private val store: DeviceLocationsStore,
    private val device: Device,
    private val daysInPast: Int,
    private var focusInstant: Instant?
) : MapObjectManager {

    private var objects = listOf<VaporTrailMarker>()
    private var line: Polyline? = null

    override val isEmpty: Boolean
        get() = objects.isEmpty()

    /**
     * One increment per fix: its position is the second of the day, its value the fix's instant.
     */
    val sliderIncrements: List<Pair<Int, Instant>>
        get() = objects.map { Pair(it.location.instant.toDateTime().secondOfDay, it.location.instant) }

    override val fullBounds: LatLngBounds?
        get() {
            if (objects.isEmpty()) {
                return null
            }
            val bounds = LatLngBounds.Builder()
            objects.forEach { bounds.include(it.position) }
            return bounds.build()
        }

    override fun getBounds(marker: MarkerObject): LatLngBounds {
        val bounds = LatLngBounds.Builder()
        bounds.include(SphericalUtil.computeOffset(marker.position, marker.radius, 0.0))
        bounds.include(SphericalUtil.computeOffset(marker.position, marker.radius, 90.0))
        bounds.include(SphericalUtil.computeOffset(marker.position, marker.radius, 180.0))
        bounds.include(SphericalUtil.computeOffset(marker.position, marker.radius, 270.0))
        return bounds.build()
    }

    override val focusedMarker: MarkerObject?
        get() = objects.firstOrNull { it.isInfoWindowShown }

    override fun removeFromMap() {
        objects.forEach { it.removeFromMap() }
        objects = listOf()
        line?.remove()
        line = null
    }

    /**
     * Redraws the trail when the day's fixes have changed, keeping the focused fix focused.
     */
    override fun update(map: GoogleMap): Boolean {
        val history = store.historyForDay(device, daysInPast)
        if (history == objects.map { it.location }) {
            return false
        }

        focusedMarker?.let { focusInstant = it.location.instant }
        removeFromMap()

        objects = history.map { VaporTrailMarker(device, it) }
        objects.forEach { it.addToMap(map) }
        line = map.addPolyline(PolylineOptions().addAll(history.map { it.latLng }).color(TRAIL_COLOR).width(8f))

        focusInstant?.let { goToInstant(map, it, false) }
        return true
    }

    /**
     * Opens the info window of the fix at instant, moving the camera to it when moveCamera is set.
     * Returns true when that fix was not already the focused one.
     */
    fun goToInstant(map: GoogleMap, instant: Instant, moveCamera: Boolean): Boolean {
        val target = objects.find { it.location.instant == instant } ?: return false
        if (target.isInfoWindowShown) {
            return false
        }
        target.showInfoWindow()
        if (moveCamera) {
            map.animateCamera(CameraUpdateFactory.newLatLng(target.position))
        }
        return true
    }

    companion object {
        private const val TRAIL_COLOR = 0xFF2196F3.toInt()
    }
}
