/*
 * Shows an animated location prompt that either skips ahead or enables location reporting for this
 * device. Tapping track checks Google Play services, then the location grant, and asks for
 * permission if needed. Once the grant is in place, it enables reporting, sends a status report
 * and checks the device location settings. The permission result (code 10001) and the
 * settings-resolution result (code 10002) both feed back into this flow. Every exit, whether skip,
 * back, or finished setup, goes through the host activity's LocationOnBoardingListener.
 */
package com.branetro.ui.signin.fragments

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.DeviceStatusReportingService
import com.branetro.app.LocationMonitoringService
import com.branetro.app.PermissionsService
import com.branetro.helper.PermissionsUtils
import com.branetro.model.PermissionType
import com.branetro.ui.BaseFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import permissions.dispatcher.PermissionUtils

class LocationOnBoardingFragment : BaseFragment() {

    companion object {
        private val TAG = LocationOnBoardingFragment::class.java.simpleName
    }

    /**
     * The host activity must implement LocationOnBoardingListener. Otherwise the cast throws on
     * first use, meaning the first tap or back press.
     */
    private val listener: LocationOnBoardingListener by lazy { activity as LocationOnBoardingListener }

    override fun getAnalyticsScreen(): AnalyticsScreen? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_location_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.track_button).setOnClickListener {
            trackThisDeviceClicked(it)
        }

        requireView().findViewById<Button>(R.id.cancel).setOnClickListener {
            listener.onLocationOnBoardingNext(this)
        }

        val locationIcon = requireView().findViewById<FrameLayout>(R.id.location_icon)

        // The icon starts at zero scale and grows to full size after a 500 ms delay plus a 500 ms
        // overshoot animation. It is fully shown about 1 s after the view is created.
        locationIcon.scaleX = 0f
        locationIcon.scaleY = 0f

        locationIcon.animate()
                .setStartDelay(500L)
                .setInterpolator(OvershootInterpolator())
                .setDuration(500L)
                .scaleX(1f)
                .scaleY(1f)
                .start()
    }

    /**
     * Back behaves like the cancel button. Returning true marks the press as handled.
     */
    override fun onBackPressed(): Boolean {
        listener.onLocationOnBoardingNext(this)
        return true
    }

    private fun requestLocationsPermission() {
        log.i(TAG, "Requesting locations permission.")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Checks the background and fine location permissions together. When a rationale is
            // due, the user is sent to app settings instead of getting a system prompt again.
            val shouldShowRationale = PermissionUtils.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            if (shouldShowRationale) {
                AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                        .setTitle(R.string.location_reporting_fix_settings)
                        .setMessage(getString(R.string.location_reporting_always_allow_description))
                        .setPositiveButton(R.string.open_settings) { _, _ -> sendUserToApplicationSettings() }
                        .setNegativeButton(R.string.later, null)
                        .show()
            } else {
                requestPermissions(PermissionsUtils.locationPermissionsToRequest(requireContext()), 10001)
            }
        } else {
            // Below Android 10 there is no separate background permission, so only fine location
            // is requested.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                10001
            )
        }
    }

    private fun sendUserToApplicationSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // This opens the detail settings of the au.com.branetro package, where location can be
        // set to always allow.
        val uri = Uri.fromParts("package", "au.com.branetro", null)
        intent.data = uri
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant state is read from PermissionsService; on 30+ a granted fine-only request (asked
        // alone first) also goes on, so the background request follows. On a denial nothing
        // happens and the screen stays open.
        if (requestCode == 10001 && (PermissionsService.get().getPermission(PermissionType.Locations).isGranted ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permissions.contentEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) &&
                            PermissionUtils.verifyPermissions(*grantResults)))) {
            // Re-entering the click path re-checks Play services and the Locations grant. A grant
            // that is still incomplete therefore leads back to requestLocationsPermission rather
            // than to reporting.
            trackThisDeviceClicked(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Moves on whatever resultCode is returned, so dismissing the location-settings dialog
        // also advances.
        if (requestCode == 10002) {
            listener.onLocationOnBoardingNext(this)
        }
    }

    protected fun trackThisDeviceClicked(view: View?) {
        val api = GoogleApiAvailability.getInstance()
        val code = api.isGooglePlayServicesAvailable(activity)
        if (code == ConnectionResult.SUCCESS) {
            val permission = PermissionsService.get().getPermission(PermissionType.Locations)
            if (!permission.isGranted) {
                requestLocationsPermission()
                return
            }

            // Reached only with Play services available and Locations granted.
            LocationMonitoringService.get().enableReporting(object : LocationMonitoringService.OnLocationEnabledCallback {
                override fun onSuccess() {
                    // The high-accuracy request starts once sendReport calls back, whatever its
                    // two arguments are.
                    DeviceStatusReportingService.get().sendReport(false) { _, _ ->
                        LocationMonitoringService.get().requestHighAccuracyLocation()
                    }

                    // Runs straight after sendReport is started, without waiting for the report to
                    // finish.
                    LocationMonitoringService.get().checkDeviceLocationSettings { exception ->
                        if (exception != null) {
                            try {
                                // Started from this fragment, so the result comes back to its onActivityResult.
                                startIntentSenderForResult(exception.resolution.intentSender, 10002, null, 0, 0, 0, null)
                                // Moving on happens in onActivityResult once the resolution finishes
                                return@checkDeviceLocationSettings
                            } catch (e: IntentSender.SendIntentException) {
                                // If the resolution cannot be launched, the trace is printed and
                                // the code falls through to advance.
                                e.printStackTrace()
                            }
                        }

                        // Reached when the settings check reports no exception, or when launching
                        // its resolution failed.
                        listener.onLocationOnBoardingNext(this@LocationOnBoardingFragment)
                    }
                }

                override fun onFailure() {
                    // On failure the screen stays open, so the user can tap track again.
                    Toast.makeText(activity, R.string.generic_error_message, Toast.LENGTH_LONG).show()
                }
            })
        } else if (api.isUserResolvableError(code)) {
            // onActivityResult here acts only on 10002, so returning from this dialog does not
            // advance. Codes that the user cannot resolve lead to no action at all.
            api.showErrorDialogFragment(activity, code, 10000)
        }
    }

    interface LocationOnBoardingListener {
        /**
         * The only exit callback, used for skip, back, and finished setup alike.
         */
        fun onLocationOnBoardingNext(fragment: LocationOnBoardingFragment)
    }
}
