package com.branetro.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.branetro.helper.NetworkUtils
import com.branetro.helper.logger.Logger
import com.branetro.repository.LocationRepository
import com.branetro.repository.Preferences
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import java.util.concurrent.TimeUnit

/**
 * Reports this device's location while location reporting is enabled: a fix every 15 minutes,
 * and a high-accuracy fix on request. Each fix goes to LocationRepository.
 */
class LocationMonitoringService private constructor() {

    lateinit var networkUtils: NetworkUtils

    lateinit var locationRepository: LocationRepository

    private val tag = LocationMonitoringService::class.java.simpleName

    private val preferences = Preferences()

    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(App.get()) }

    private val periodicRequest: LocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        .setInterval(TimeUnit.MINUTES.toMillis(15))
        .setFastestInterval(TimeUnit.MINUTES.toMillis(5))

    private val highAccuracyRequest: LocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setNumUpdates(1)

    private val highAccuracyCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { onLocation(it) }
        }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { onLocation(it) }
        }
    }

    private var reporting = false

    val isReportingEnabled: Boolean
        get() = preferences.isLocationReportingEnabled

    private fun init() {
        App.injector().inject(this)
        if (isReportingEnabled && hasLocationPermission()) {
            startLocationUpdates()
        }
    }

    /**
     * Turns reporting on and starts the periodic updates. Fails without the location permission.
     */
    fun enableReporting(callback: OnLocationEnabledCallback) {
        if (!hasLocationPermission()) {
            Logger.get().w(tag, "Location reporting needs the location permission")
            callback.onFailure()
            return
        }
        preferences.isLocationReportingEnabled = true
        startLocationUpdates()
        callback.onSuccess()
    }

    /**
     * Asks once for a precise fix and reports it.
     */
    @SuppressLint("MissingPermission")
    fun requestHighAccuracyLocation() {
        if (!isReportingEnabled || !hasLocationPermission()) {
            return
        }
        fusedLocationClient.requestLocationUpdates(highAccuracyRequest, highAccuracyCallback, Looper.getMainLooper())
    }

    /**
     * Checks that the device's location settings allow the high-accuracy requests. The callback
     * gets the exception that can resolve them, or null when they are fine or cannot be resolved.
     */
    fun checkDeviceLocationSettings(callback: (ResolvableApiException?) -> Unit) {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(highAccuracyRequest)
            .addLocationRequest(periodicRequest)
            .build()
        LocationServices.getSettingsClient(App.get())
            .checkLocationSettings(request)
            .addOnSuccessListener { callback(null) }
            .addOnFailureListener { callback(it as? ResolvableApiException) }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (reporting) {
            return
        }
        reporting = true
        Logger.get().i(tag, "Starting location updates")
        fusedLocationClient.requestLocationUpdates(periodicRequest, locationCallback, Looper.getMainLooper())
    }

    private fun onLocation(location: Location) {
        Logger.get().d(tag, "Location fix, accuracy ${location.accuracy} m")
        locationRepository.recordLocation(location)
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(App.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    interface OnLocationEnabledCallback {
        fun onSuccess()
        fun onFailure()
    }

    companion object {
        private var singleton: LocationMonitoringService? = null

        @JvmStatic
        @Synchronized
        fun get(): LocationMonitoringService {
            var singleton = singleton
            if (singleton == null) {
                singleton = LocationMonitoringService()
                this.singleton = singleton
                singleton.init()
            }
            return singleton
        }
    }
}
