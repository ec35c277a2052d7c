/*
 * Turns each location fix into a LocationEventDto, appends it to a JSON list kept in Preferences
 * and then tries to upload that whole list. The upload is skipped while one is in flight, when the
 * device is offline, or when DeviceRepository has no enrolment device UUID or no session; skipped
 * fixes simply stay queued. On a successful response only as many entries as were sent are removed
 * from the front of the stored list. The in-memory uploading flag is the only guard against two
 * overlapping uploads.
 */
package com.branetro.repository

import android.location.Location

import com.branetro.helper.NetworkUtils
import com.branetro.helper.logger.Logger
import com.branetro.network.model.LocationEventDto
import com.branetro.network.model.LocationEventsDto
import com.google.gson.Gson

import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Queues this device's location fixes in Preferences and uploads the queue to the backend
 * whenever the device is online, enrolled and has no upload running.
 */
class LocationRepository(
    private val networkUtils: NetworkUtils,
    private val preferences: Preferences,
    private val logger: Logger,
    private val gson: Gson
) {
    private val tag = LocationRepository::class.java.simpleName

    /**
     * Set just before the request is enqueued and cleared in both callbacks, so a failed upload
     * never blocks later ones; the next recordLocation call retries.
     */
    private var uploading = false

    fun recordLocation(location: Location) {
        val event = LocationEventDto(
            location.latitude,
            location.longitude,
            location.accuracy.toDouble(),
            DateTime(location.time),
            if (networkUtils.activeNetworkIsWifi()) "WIFI" else "CELLULAR",
            networkUtils.getWifiSsid()
        )
        // The stored list is read again on each call and written back with the new event at the
        // end, so the queue keeps fixes in the order they were recorded.
        preferences.putJson(KEY_PENDING_LOCATIONS, pendingLocations() + event)
        uploadPendingLocations()
    }

    private fun pendingLocations(): List<LocationEventDto> =
        preferences.getList(KEY_PENDING_LOCATIONS, Array<LocationEventDto>::class.java)

    private fun uploadPendingLocations() {
        val repository = DeviceRepository.get()
        val deviceUuid = repository.enrolment?.deviceUuid
        val session = repository.session
        // Any failed condition returns quietly with the fix still queued, so the next recorded fix
        // is the next chance to send it.
        if (uploading || !networkUtils.isConnected() || deviceUuid == null || session == null) return

        val locations = pendingLocations()
        if (locations.isEmpty()) return
        // With the flag set, a fix recorded while this request runs is only appended; it is not
        // sent in a second request.
        uploading = true
        session.authApi.sendLocationEvents(deviceUuid, LocationEventsDto(locations)).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                uploading = false
                // For example, if 3 queued fixes are sent and 2 more arrive meanwhile, the stored
                // list holds 5 and drop(3) keeps the 2 newer ones.
                if (response.isSuccessful) {
                    // Fixes recorded during the upload stay queued for the next one.
                    preferences.putJson(KEY_PENDING_LOCATIONS, pendingLocations().drop(locations.size))
                } else {
                    // On a non-success status the queue is left untouched, so the same fixes are
                    // sent again next time.
                    logger.w(tag, "Location upload failed with ${response.code()}")
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                uploading = false
                logger.w(t, tag, "Location upload failed: ${t.message}")
            }
        })
    }

    companion object {
        private const val KEY_PENDING_LOCATIONS = "pending_locations"
    }
}
