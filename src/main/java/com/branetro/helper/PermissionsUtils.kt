/*
 * Reports whether each permission or setup step the app depends on is in place, and builds the
 * intents that send the user to fix them. getPermissionState is the entry point: review-type
 * permissions are answered from Preferences, and the rest dispatch to a per-type check such as
 * device admin status, VPN consent, usage access, battery optimisation, location, the
 * accessibility service, or whether the bundled root CA is in the Android CA store. The
 * certificate text is read once when the companion is initialised and parsed lazily on first use.
 * Checks that cannot be performed return UNKNOWN.
 */
package com.branetro.helper

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import au.com.branetro.DevicePolicyReceiver
import au.com.branetro.services.WindowChangeAccessibilityService
import com.branetro.helper.logger.Logger
import com.branetro.model.PermissionState
import com.branetro.model.PermissionType
import com.branetro.repository.Preferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import permissions.dispatcher.PermissionUtils

class PermissionsUtils(
        private val context: Context,
        private val logger: Logger,
        private val preferences: Preferences,
        private val devicePolicyManager: DevicePolicyManager) {

    /**
     * Fetched on first use, and only by the battery optimisation branch of getPermissionState.
     */
    private val powerManager: PowerManager by lazy {
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    fun getVpnPrepareIntent(): Intent? {
        // VpnService.prepare returns null once the user has already consented, and otherwise the
        // consent Intent. A NullPointerException is reported to Crashlytics and also yields null.
        return try {
            VpnService.prepare(context.applicationContext)
        } catch (e: NullPointerException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    /**
     * Parsed once, on first access, from the certificate text held by the companion; null when
     * that text could not be read.
     */
    private val rootCertificateX509: X509Certificate? by lazy {
        if (_rootCertificateX509String == null) {
            null
        } else {
            val cf = CertificateFactory.getInstance("X.509")
            cf.generateCertificate(ByteArrayInputStream(_rootCertificateX509String.toByteArray())) as X509Certificate
        }
    }

    private fun deviceAdministratorIsActivated(): Boolean {
        // The admin component is DevicePolicyReceiver; deactivateDeviceAdministrator removes the
        // same component.
        return devicePolicyManager.isAdminActive(ComponentName(context, DevicePolicyReceiver::class.java))
    }

    fun deactivateDeviceAdministrator() {
        devicePolicyManager.removeActiveAdmin(ComponentName(context, DevicePolicyReceiver::class.java))
    }

    private fun caCertificateIsInstalled(): Boolean {
        return if (rootCertificateX509 == null) {
            false
        } else {
            try {
                // Loading AndroidCAStore with no stream and no password exposes the installed CAs.
                // A non-null alias means this exact certificate is present, and any failure counts
                // as not installed.
                val keyStore = KeyStore.getInstance("AndroidCAStore")
                keyStore.load(null, null)
                keyStore.getCertificateAlias(rootCertificateX509) != null
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    private fun locationsPermissionIsGranted(): Boolean {
        // Both fine and background location must be held; fine alone is not enough.
        return PermissionUtils.hasSelfPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /**
     * Exposes the raw certificate text read by the companion, or null if reading it failed.
     */
    val rootCertificateX509String = _rootCertificateX509String

    /**
     * Gets the app info of this app, falling back to the package of the first running app process.
     *
     * @return ApplicationInfo object, if found.
     */
    private fun getAppInfo(): ApplicationInfo? {
        val packageManager = context.packageManager
        try {
            return packageManager.getApplicationInfo(context.packageName,
                    0)
        } catch (e: NameNotFoundException) {
            // Fallback uses the first package of the first running process. The result is null
            // when that list is empty or the second lookup also fails.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcessInfos = activityManager.runningAppProcesses

            if (runningAppProcessInfos != null && !runningAppProcessInfos.isEmpty() && !runningAppProcessInfos[0].pkgList.isEmpty()) {
                val packageName = runningAppProcessInfos[0].pkgList[0]

                try {
                    return packageManager.getApplicationInfo(packageName, 0)
                } catch (e1: NameNotFoundException) {
                    logger.w(tag, "Failed to get appInfo()")
                }

            }


        }

        return null
    }

    private fun usageStatsQueryIsSuccessful(context: Context): Boolean {
        try {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            if (usageStatsManager == null) {
                logger.w(tag, "Failed to get UsageStatsManager in queryUsageStatsIsSuccessful()")
                return false
            }

            val now = System.currentTimeMillis()
            // Asks for yearly buckets over the last 365 days. An empty result counts as not
            // granted, even when the permission check passed.
            return !usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, now - TimeUnit.DAYS.toMillis(365), now).isEmpty()

        } catch (securityException: SecurityException) {
            logger.w(securityException, tag, "SecurityException raised in queryUsageStatsIsSuccessful()")
            return false
        }

    }

    private fun usageAccessPermissionIsGranted(): Boolean {
        // Missing app info or a missing AppOpsManager means false.
        val appInfo = getAppInfo() ?: return false

        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false

        val mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", appInfo.uid, appInfo.packageName)
        var granted: Boolean
        granted = mode == AppOpsManager.MODE_ALLOWED

        // Decision order: MODE_ALLOWED grants, and MODE_IGNORED or MODE_ERRORED deny. Any other
        // mode, such as MODE_DEFAULT, falls through to the PACKAGE_USAGE_STATS check and, if that
        // passes, to a real stats query. For example, MODE_DEFAULT with the permission held but no
        // stats returned ends as false.
        if (!granted && mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_ERRORED) {
            granted = context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // if we got permission, check that usage stats can actually be queried
                granted = usageStatsQueryIsSuccessful(context)
            }
        }
        return granted

    }

    /**
     * Get the known status of a permission.
     */
    fun getPermissionState(type: PermissionType): PermissionState {
        // Review permissions never touch the system: REVIEWED if Preferences says one was reviewed
        // recently, otherwise UNKNOWN.
        if (type.isReviewPermission) {
            return if (preferences.permissionWasReviewedRecently(type)) {
                PermissionState.REVIEWED
            } else {
                PermissionState.UNKNOWN
            }
        } else {
            // Each branch yields a Boolean that is mapped below to GRANTED or MISSING. Branches
            // that write return leave the function with UNKNOWN and skip that mapping. With no
            // else, a new PermissionType needs its own branch here for this to compile.
            return when (type) {
                PermissionType.DeviceAdministrator -> deviceAdministratorIsActivated()
                // A null intent means VPN consent is already given.
                PermissionType.Vpn -> getVpnPrepareIntent() == null
                PermissionType.UsageAccess -> usageAccessPermissionIsGranted()
                PermissionType.BatteryOptimisationXiaomi, // can't check Xiaomi
                PermissionType.BatteryOptimisationXiaomiLegacy, // can't check Xiaomi Legacy
                -> return PermissionState.UNKNOWN

                // These three share one check: whether the app is exempt from battery
                // optimisations.
                PermissionType.BatteryOptimisationOppoLegacy,
                PermissionType.BatteryOptimisationOppo,
                PermissionType.BatteryOptimisationGeneric,
                -> powerManager.isIgnoringBatteryOptimizations(context.packageName)

                PermissionType.Locations -> locationsPermissionIsGranted()
                PermissionType.KillBackgroundServices -> ContextCompat.checkSelfPermission(context, Manifest.permission.KILL_BACKGROUND_PROCESSES) == PackageManager.PERMISSION_GRANTED
                PermissionType.RootCertInstalled -> caCertificateIsInstalled()
                PermissionType.Accessibility -> WindowChangeAccessibilityService.isPermitted(context)
                PermissionType.StartupInBackground -> return PermissionState.UNKNOWN // status isn't checked
            }.let {
                if (it) {
                    PermissionState.GRANTED
                } else {
                    PermissionState.MISSING
                }
            }
        }
    }

    fun hasDeviceAdminFeature(): Boolean {
        // False when no PackageManager is available; otherwise reports whether the device supports
        // device administration.
        val packageManager = context.packageManager ?: return false
        return packageManager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN)
    }

    fun getStartupManagerIntent(): Intent? {
        // Vendor settings screens are tried in this order, and the first one that resolves to an
        // activity is returned.
        val pairs = listOf(
                Pair("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            Pair("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        )

        // One Intent is reused, and each setClassName replaces the previous target, so the
        // returned Intent names the matching pair. The result is null when none resolves.
        val intent: Intent = Intent()
        pairs.forEach {
            intent.setClassName(it.first, it.second)

            if (isResolvable(context, intent)) {
                return intent
            }
        }
        return null
    }

    companion object {

        private val tag = PermissionsUtils::class.java.simpleName

        fun getApplicationSettingsIntent(): Intent {
            val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // Opens the system app-details screen for the package au.com.branetro, which is fixed
            // here rather than taken from a Context.
            appSettingsIntent.data = Uri.fromParts("package", "au.com.branetro", null)
            return appSettingsIntent
        }

        /**
         * The location permissions to ask for next: fine and background together before R; on R+,
         * where the two asked together are ignored, fine first, then background once fine is granted.
         */
        fun locationPermissionsToRequest(context: Context): Array<String> = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            PermissionUtils.hasSelfPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION) -> arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        fun isResolvable(context: Context, intent: Intent): Boolean {
            // True when at least one activity matches the intent.
            return !context.packageManager.queryIntentActivities(intent, 0).isEmpty()
        }

        /**
         * Read once when the companion is initialised, before any instance exists. An IOException
         * leaves it null, which makes the root certificate check report MISSING.
         */
        internal val _rootCertificateX509String: String? = try {
            Ui.resourceContent("/assets/x509/ca.crt")
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }


    }

}
