package com.branetro.helper

import android.app.Activity
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.branetro.app.App
import com.branetro.ui.DeviceInitialisationWizardActivity

/**
 * Phones that ship with this app preloaded in their system image run it as part of their first
 * setup (the device initialisation wizard).
 */
object VendorDeviceHelper {

    /**
     * The vendor of a phone with this app preloaded; NONE on any other phone.
     */
    class PreloadedVendor(val hiddenProductName: String) {
        companion object {
            val NONE = PreloadedVendor("")
        }
    }

    /**
     * True when this app came with the phone's system image.
     */
    @JvmStatic
    fun isBraneTroPhone(): Boolean =
        App.get().applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0

    @JvmStatic
    fun getPreloadedVendor(): PreloadedVendor =
        if (isBraneTroPhone()) PreloadedVendor(Build.PRODUCT) else PreloadedVendor.NONE

    /**
     * True while the phone's own first setup has not finished and the wizard has not been turned
     * off.
     */
    @JvmStatic
    fun isRunningDeviceInitialisationWizard(): Boolean {
        val app = App.get()
        val wizardState = app.packageManager.getComponentEnabledSetting(ComponentName(app, DeviceInitialisationWizardActivity::class.java))
        return isBraneTroPhone() &&
            wizardState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            Settings.Secure.getInt(app.contentResolver, "user_setup_complete", 1) == 0
    }

    @JvmStatic
    fun disableDeviceInitialisationWizard(activity: Activity) {
        activity.packageManager.setComponentEnabledSetting(
            ComponentName(activity, DeviceInitialisationWizardActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * On a phone with the app preloaded, asks at once for every requested permission not yet held.
     */
    @JvmStatic
    fun attemptSelfGrantPermissions(activity: Activity) {
        if (!isBraneTroPhone()) return
        val info: PackageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        val missing = info.requestedPermissions.orEmpty().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE_SELF_GRANT)
        }
    }

    private const val REQUEST_CODE_SELF_GRANT = 10101
}
