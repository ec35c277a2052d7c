/*
 * Collects the apps treated as system apps (the default dialer, the default SMS app, this app,
 * installed contacts apps and settings) and fills in name, launch intent and icon for any
 * PrivilegedApp. All sets are lazy and query the PackageManager once, on first use, so later
 * installs or default-app changes are not reflected in this instance. resolve and isSystemApp are
 * the public entry points.
 */
package com.branetro.helper

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Telephony

import com.branetro.helper.logger.Logger
import com.branetro.model.PrivilegedApp
import com.branetro.ui.MainActivityDevice

class PrivilegedAppsUtils(private val context: Context) {
    private val tag = PrivilegedAppsUtils::class.java.simpleName

    /**
     * Contacts packages enter only when installed, detected by getAppName returning a label; an
     * absent dialer or SMS app is dropped by setOfNotNull.
     */
    private val namedSystemApps: Set<PrivilegedApp> by lazy {
        val apps = setOfNotNull(this.phoneApp, this.smsApp, this.ownApp).toMutableSet()
        for (packageName: String in PKG_CONTACTS) {
            this@PrivilegedAppsUtils.getAppName(packageName)?.let { appName: String ->
                apps.add(PrivilegedApp(id = packageName, name = appName, intent = null))
            }
        }

        return@lazy apps.toSet()
    }

    private val unnamedSystemApps: Set<PrivilegedApp> by lazy {
        setOf(PrivilegedApp("com.android.settings"))
    }

    val allSystemApps: Set<PrivilegedApp> by lazy {
        this.namedSystemApps + this.unnamedSystemApps
    }

    private val ownApp: PrivilegedApp by lazy {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivityDevice to the front instead of
        // stacking a new copy.
        val intent = Intent(this@PrivilegedAppsUtils.context, MainActivityDevice::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val name = this@PrivilegedAppsUtils.getAppName("au.com.branetro")

        return@lazy PrivilegedApp(id = "au.com.branetro", name = name, intent = intent)
    }

    /**
     * Uses the first activity that answers ACTION_DIAL; null when nothing resolves it.
     */
    private val phoneApp: PrivilegedApp? by lazy {
        val intent = Intent(Intent.ACTION_DIAL)

        this@PrivilegedAppsUtils.getAppPackageName(intent)?.let { packageName: String ->
            val name = this@PrivilegedAppsUtils.getAppName(packageName)
            return@lazy PrivilegedApp(id = packageName, name = name, intent = intent)
        }

        return@lazy null
    }

    private val smsApp: PrivilegedApp? by lazy {
        // When the default SMS package has no launch intent, falls back to a MAIN intent typed for
        // MMS/SMS; the id then comes from whichever activity resolves that intent, which may
        // differ from the default package.
        Telephony.Sms.getDefaultSmsPackage(this@PrivilegedAppsUtils.context)?.let { defSmsPackage:
                                                                                String ->
            val intent: Intent = this@PrivilegedAppsUtils.context.packageManager
                .getLaunchIntentForPackage(defSmsPackage)
                ?: Intent(Intent.ACTION_MAIN).apply { type = "vnd.android-dir/mms-sms" }
            this@PrivilegedAppsUtils.getAppPackageName(intent)?.let { packageName: String ->
                val name = this@PrivilegedAppsUtils.getAppName(packageName)
                return@lazy PrivilegedApp(id = packageName, name = name, intent = intent)
            }
        }

        return@lazy null
    }

    /**
     * Returns the user-visible label, or null when the package is not installed.
     */
    private fun getAppName(packageName: String): String? {
        try {
            return this@PrivilegedAppsUtils.context.packageManager
                .getApplicationInfo(packageName, 0).let { info:
                                                          ApplicationInfo ->
                    this@PrivilegedAppsUtils.context.packageManager.getApplicationLabel(info).toString()
                }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.get().v(e.cause, this.tag, "PackageManager.NameNotFoundException")
            return null
        }
    }

    /**
     * Fills only the missing name, intent and icon, keeping values already set, and returns true
     * only when all three end up non-null. getApplicationIcon throws for an uninstalled package,
     * giving false, but fields assigned before the throw stay on the object.
     */
    fun resolve(privilegedApp: PrivilegedApp): Boolean {
        return try {
            privilegedApp.name = privilegedApp.name ?: this@PrivilegedAppsUtils.getAppName(privilegedApp.id)

            privilegedApp.intent = privilegedApp.intent
                ?: this@PrivilegedAppsUtils.context.packageManager.getLaunchIntentForPackage(privilegedApp.id)

            privilegedApp.drawable = privilegedApp.drawable
                ?: this@PrivilegedAppsUtils.context.packageManager.getApplicationIcon(privilegedApp.id)

            privilegedApp.name != null && privilegedApp.intent != null && privilegedApp.drawable != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Null when no activity resolves the intent; with several, the first listed wins.
     */
    private fun getAppPackageName(intent: Intent): String? {
        return this@PrivilegedAppsUtils.context.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull()?.activityInfo?.applicationInfo?.packageName
    }

    /**
     * Membership uses PrivilegedApp's equals and hashCode, so a match depends on how that class
     * compares instances.
     */
    fun isSystemApp(app: PrivilegedApp): Boolean {
        return allSystemApps.contains(app)
    }

    companion object {
        val PKG_CONTACTS = listOf(
            "com.android.contacts",
            "com.tct.contacts",
            "com.google.android.contacts",
            "com.samsung.android.contacts",
            "com.asus.contacts",
            "com.asus.cncontacts",
            "com.blackberry.contacts",
            "com.htc.contacts",
            "com.android.htccontacts",
            "com.sonymobile.android.contacts",
            "com.telenordigital.contacts",
            "com.yulong.android.contacts",
            "com.zui.contacts"
        )
    }
}
