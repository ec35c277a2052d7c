/*
 * Chooses which battery-optimisation screen to open and builds the intent for it.
 * getBatteryOptimisationVariant probes vendor-specific activity intents through
 * PermissionsUtils.isResolvable and reports the first one that resolves as a PermissionType.
 * getBatteryOptimisationActivityIntent then turns such a type back into an intent to launch.
 * directlyIgnoreBatteryOptimisation is a separate path that opens the system exemption request
 * when the app may ask for it. The intents are built once per instance and reused across calls.
 */
package com.branetro.helper

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.branetro.model.PermissionType

class BatteryOptimisationUtils(private val context: Context) {

    /**
     * Explicit component intents like this resolve only when the named package and activity exist
     * on the device, which is how the variant probe detects the vendor.
     */
    private val oppoBatteryOptimisationIntent =
        Intent().apply {
            component =
                ComponentName(
                    "com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting",
                )
            putExtra("pkgName", "au.com.branetro")
            putExtra("title", "Example Parent App")
        }

    private val legacyOppoBatteryOptimisationIntent =
        Intent().apply {
            component =
                ComponentName(
                    "com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
                )
        }

    private val legacyXiaomiBatteryOptimisationIntent =
        Intent().apply {
            component =
                ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity",
                )
        }

    private val xiaomiBatteryOptimisationIntent =
        Intent().apply {
            component =
                ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                )
            putExtra("package_name", "au.com.branetro")
        }

    private val genericBatteryOptimisationIntent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    fun getBatteryOptimisationActivityIntent(type: PermissionType): Intent =
        when (type) {
            PermissionType.BatteryOptimisationOppoLegacy -> legacyOppoBatteryOptimisationIntent
            // The newer Oppo variant opens the app's settings screen from PermissionsUtils;
            // oppoBatteryOptimisationIntent is used only to detect this variant.
            PermissionType.BatteryOptimisationOppo -> PermissionsUtils.getApplicationSettingsIntent()
            PermissionType.BatteryOptimisationXiaomi -> xiaomiBatteryOptimisationIntent
            PermissionType.BatteryOptimisationXiaomiLegacy -> legacyXiaomiBatteryOptimisationIntent
            PermissionType.BatteryOptimisationGeneric -> genericBatteryOptimisationIntent
            else -> genericBatteryOptimisationIntent
        }

    fun getBatteryOptimisationVariant(): PermissionType =
        when {
            // Order decides ties: on a device where both Oppo intents resolve, the newer Oppo
            // variant is returned and the legacy check is never reached.
            PermissionsUtils.isResolvable(context, oppoBatteryOptimisationIntent) -> {
                PermissionType.BatteryOptimisationOppo
            }

            PermissionsUtils.isResolvable(context, legacyOppoBatteryOptimisationIntent) -> {
                PermissionType.BatteryOptimisationOppoLegacy
            }

            PermissionsUtils.isResolvable(context, xiaomiBatteryOptimisationIntent) -> {
                PermissionType.BatteryOptimisationXiaomi
            }

            PermissionsUtils.isResolvable(context, legacyXiaomiBatteryOptimisationIntent) -> {
                PermissionType.BatteryOptimisationXiaomiLegacy
            }

            else -> PermissionType.BatteryOptimisationGeneric
        }

    /**
     * Returns true only after launching the request, whose outcome arrives in the activity's
     * result callback under requestCode. False means either the permission is not held or the app
     * is already exempt, and nothing is started.
     */
    @SuppressLint("BatteryLife")
    fun directlyIgnoreBatteryOptimisation(
        activity: Activity,
        requestCode: Int,
    ): Boolean {
        if (canDirectlyIgnoreBatteryOptimisation() && !isIgnoringBatteryOptimisations()) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The request action needs a package URI that names the app to exempt.
            intent.data = Uri.parse("package:" + "au.com.branetro")
            activity.startActivityForResult(intent, requestCode)
            return true
        }

        return false
    }

    fun canDirectlyIgnoreBatteryOptimisation(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    private fun isIgnoringBatteryOptimisations(): Boolean {
        // Checks the fixed package name rather than the context's own package name.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations("au.com.branetro")
    }
}
