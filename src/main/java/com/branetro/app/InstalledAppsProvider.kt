/*
 * Lists launcher-visible apps as name:package:version strings, working on the default dispatcher.
 * It queries activities for the main launcher intent, looks up each package's version name, drops
 * this app and the settings package, and keeps only entries whose label loads.
 */
package com.branetro.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import com.branetro.helper.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A helper class which helps to obtain list of apps which are installed on the device.
 */
class InstalledAppsProvider(private val context: Context, private val logger: Logger) {

    private val tag: String = InstalledAppsProvider::class.java.simpleName

    suspend fun getPackageList(): List<String> = withContext(Dispatchers.Default) {
        val packageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        // Returns one entry per launcher activity, so a package with several launcher activities
        // appears more than once.
        val appInfoList = packageManager.queryIntentActivities(intent, 0)
        val infoList = mutableListOf<String>()

        for (appInfo in appInfoList) {
            val packageName = appInfo.activityInfo.packageName

            // The version is looked up before the skip checks below, and a missing package is
            // logged and given an empty version instead of being dropped.
            val version = try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                logger.e(e, tag, "Failed to get package info $packageName")
                ""
            }

            if (packageName == context.packageName) continue
            if (packageName == "com.android.settings") {
                // The settings app is left out of the list.
                continue
            }

            val appName = try {
                appInfo.loadLabel(packageManager).toString()
            } catch (e: Resources.NotFoundException) {
                logger.w(e, tag, "Unable to load label for $packageName:$version")
                // A label that fails to load drops the whole app from the list.
                continue
            }

            // Example: label Clock, package com.example.clock and version 2.1 give
            // Clock:com.example.clock:2.1.
            val applicationDetails = "$appName:$packageName:$version"
            infoList.add(applicationDetails)
        }
        return@withContext infoList
    }
}
