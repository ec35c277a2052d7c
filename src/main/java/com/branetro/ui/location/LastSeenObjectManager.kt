/*
 * Keeps one LastSeenMarker per device on the map, built from the store's newest location of each
 * device and limited to one owner's devices when ownerId is set. update diffs the store against
 * the markers already drawn: it removes devices that vanished, moves markers whose location
 * changed, adds new ones and reports whether anything changed. Bounds cover each marker's accuracy
 * circle, so fitting the camera keeps whole circles in view.
 */
package com.branetro.ui.location

import com.branetro.helper.logger.Logger
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil

class LastSeenObjectManager(private val store: DeviceLocationsStore, private val ownerId: String?) : MapObjectManager {

    private val objects = hashMapOf<Device, LastSeenMarker>()

    override val isEmpty: Boolean
        get() = objects.isEmpty()

    override fun removeFromMap() {
        objects.forEach { (_, obj) -> obj.removeFromMap() }
        objects.clear()
    }

    /**
     * Builds a box from the points one radius north, east, south and west of each marker. For
     * example, a single marker with 50 m accuracy gives a box about 100 m on each side.
     */
    override val fullBounds: LatLngBounds? get() {
        if (objects.isEmpty()) {
            return null
        }
        val bounds = LatLngBounds.Builder()
        objects.forEach { (_, obj) ->
            bounds.include(SphericalUtil.computeOffset(obj.position, obj.radius, 0.0))
            bounds.include(SphericalUtil.computeOffset(obj.position, obj.radius, 90.0))
            bounds.include(SphericalUtil.computeOffset(obj.position, obj.radius, 180.0))
            bounds.include(SphericalUtil.computeOffset(obj.position, obj.radius, 270.0))
        }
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

    fun getLastSeenMarker(device: Device): MarkerObject? = objects[device]

    /**
     * The marker whose info window is open, if any.
     */
    override val focusedMarker: MarkerObject? get() = objects.values.firstOrNull { it.isInfoWindowShown }

    override fun update(map: GoogleMap): Boolean {
        Logger.get().i(TAG, "Updating map objects")

        val devices = store.lastSeen().filter { ownerId == null || it.key.ownerId == ownerId }
        // Devices with no location are skipped.
        val points = devices.mapNotNull { point -> point.value?.let { LastSeenMarker(point.key, it) } }
        val newObjects = points.associateBy { it.device }

        // Remove missing devices
        val toRemove = mutableListOf<Device>()
        objects.forEach { (device, obj) ->
            if (!newObjects.containsKey(device)) {
                obj.removeFromMap()
                toRemove += device
            }
        }
        toRemove.forEach { objects.remove(it) }

        // Add/Update remaining
        var changed = false
        var lone: MarkerObject? = null
        newObjects.forEach { (device, point) ->
            if (objects.containsKey(device)) {
                // Compares by device and location, so an unchanged position leaves the marker
                // untouched.
                if (objects[device] != point) {
                    objects[device]?.update(point)
                    changed = true
                }
            } else {
                changed = true
                objects[device] = point
                point.addToMap(map)
                // lone ends up as the last newly added marker.
                lone = point
            }
        }
        // For example, the first update with one device opens that device's info window, while an
        // update that adds a second device does not.
        if (changed && objects.size == 1 && lone != null) {
            // If we just added the only point to the map, focus it
            lone!!.showInfoWindow()
        }
        return changed
    }

    companion object {
        private val TAG = LastSeenObjectManager::class.java.simpleName
    }
}
