/*
 * Wraps one encrypted SharedPreferences store with typed getters and setters for device, setup,
 * zone, permission-review and sign-in settings. The store is opened in the init block and migrated
 * straight after, so every accessor works against the encrypted file. Simple values use direct
 * SharedPreferences calls, lists and sets are serialised with Gson through the JSON helpers at the
 * end, and SSID lists are newline-joined strings. Every write uses apply(), which updates memory
 * at once, writes to disk in the background and reports no failure.
 */
package com.branetro.repository

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.branetro.app.App
import com.branetro.app.dagger.module.ThirdPartyModule
import com.branetro.helper.Time
import com.branetro.model.PermissionType
import com.branetro.network.mdmapi.dto.PrivilegedAppDto
import com.branetro.ui.pin.VerifyParentPinActivity.Mode
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.apache.commons.lang3.StringUtils

import kotlin.math.max

class Preferences(
        context: Context,
        private val gson: Gson
) {
    /**
     * Assigned in the init block below, before the constructor returns, so no accessor can reach
     * it unset.
     */
    val store: SharedPreferences

    /**
     * The no-argument form builds its own dependencies: the context comes from App.get() and the
     * Gson from ThirdPartyModule.
     */
    constructor() : this(App.get(), ThirdPartyModule().provideGson(Time()))

    val pushToken: String?
        get() = store.getString(KEY_DEVICE_TOKEN, null)

    fun setPushToken(pushToken: String?) {
        store.edit().putString(KEY_DEVICE_TOKEN, pushToken).apply()
    }

    /**
     * Reads -1 when no version code has ever been stored, and onUpgrade treats that value
     * differently from real versions.
     */
    var previousVersionCode: Int
        get() = store.getInt(KEY_VERSION_CODE, -1)
        set(versionCode) {
            store.edit().putInt(KEY_VERSION_CODE, versionCode).apply()
        }

    /**
     * Setup counts as complete only once a positive completion time is stored, so both the default
     * 0 and a cleared key read as not set up.
     */
    fun isSetupComplete(): Boolean = setupCompletionTime > 0

    var isLocationReportingEnabled: Boolean
        get() = store.getBoolean(KEY_LOCATION_REPORTING_ENABLED, false)
        set(locationReportingEnabled) {
            store.edit().putBoolean(KEY_LOCATION_REPORTING_ENABLED, locationReportingEnabled).apply()
        }

    /**
     * The zone is enabled once the stored end time is no longer in the future. With an end time of
     * 5000 and now at 3000, max(2000, 0) is 2000 and the result is false. With now at 6000,
     * max(-1000, 0) is 0 and the result is true.
     */
    fun isMobileZoneEnabled(): Boolean = max(mobileZoneDisabledEndTime - System.currentTimeMillis(), 0) <= 0

    var mobileZoneDisabledEndTime: Long
        get() = store.getLong(KEY_MOBILE_ZONE_ENABLED_UNTIL, 0L)
        set(time) {
            store.edit().putLong(KEY_MOBILE_ZONE_ENABLED_UNTIL, time).apply()
        }

    /**
     * Writing 0 puts the end time in the past, so isMobileZoneEnabled returns true from then on.
     */
    fun setMobileZoneEnabled() {
        mobileZoneDisabledEndTime = 0
    }

    private val ssidExceptionKey = "ssid_exceptions"

    /**
     * Stored as one newline-joined string. An empty list writes an empty string, which
     * TextUtils.split reads back as an empty list.
     */
    var ssidExceptions: List<String>
        get() = TextUtils.split(store.getString(ssidExceptionKey, ""), "\n").asList()
        set(ssidExceptions) = store.edit().putString(ssidExceptionKey, TextUtils.join("\n", ssidExceptions)).apply()

    /**
     * Uses the same newline-joined format as ssidExceptions, under a key that
     * clearDeviceRegistrationData does not remove.
     */
    fun getFzSsids(): List<String> =  TextUtils.split(store.getString("fz_ssids", ""), "\n").asList()

    fun setFzSsids(ssids: List<String>) {
        store.edit().putString("fz_ssids", TextUtils.join("\n", ssids)).apply()
    }

    fun getParentUsername(): String? = store.getString(KEY_PARENT_USERNAME, null)

    fun setParentUsername(username: String?) {
        store.edit().putString(KEY_PARENT_USERNAME, username).apply()
    }

    /**
     * Stored as a JSON array, and a missing, blank or malformed value reads as an empty list.
     */
    fun getZoneAdminPins(): List<String> = getList(KEY_ZONE_ADMIN_PINS, Array<String>::class.java)

    fun setZoneAdminPins(value: List<String>) {
        putJson(KEY_ZONE_ADMIN_PINS, value)
    }

    /**
     * Copies the decoded array into a new HashSet, so callers can change the result without
     * affecting storage until they pass it to setPrivilegedApps.
     */
    fun getPrivilegedApps(): MutableSet<PrivilegedAppDto> {
        return HashSet(getList(KEY_PRIVILEGED_APPS, Array<PrivilegedAppDto>::class.java))
    }

    fun setPrivilegedApps(privilegedApps: Set<PrivilegedAppDto>) {
        putJson(KEY_PRIVILEGED_APPS, privilegedApps)
    }


    /**
     * Permissions that are not review permissions return false at once. Otherwise the stored time
     * must be later than now minus the interval. With now at 100,000,000 ms the window starts at
     * 13,600,000, so a review stored at 20,000,000 counts and a stored 0 does not.
     */
    fun permissionWasReviewedRecently(reviewablePermission: PermissionType): Boolean {
        if (!reviewablePermission.isReviewPermission) return false
        val reviewWindowStartTime = System.currentTimeMillis() - REVIEWABLE_PERMISSION_INTERVAL_MS
        return getPermissionReviewTime(reviewablePermission) > reviewWindowStartTime
    }

    /**
     * Non-review permissions always read 0 here, so they never count as reviewed.
     */
    private fun getPermissionReviewTime(pt: PermissionType): Long {
        return if (pt.isReviewPermission) store.getLong(getPermissionReviewPrefsKey(pt), 0) else 0
    }

    /** Setting "0" effectively clears. */
    fun setPermissionReviewTime(pt: PermissionType, timeInMs: Long) {
        if (!pt.isReviewPermission) return
        store.edit().putLong(getPermissionReviewPrefsKey(pt), timeInMs).apply()
    }

    /**
     * The key is the enum constant's name plus a suffix, so renaming a PermissionType constant
     * loses its stored review time.
     */
    private fun getPermissionReviewPrefsKey(pt: PermissionType): String = pt.name + "_review_time"

    var hasDeviceWizardStarted: Boolean
        get() = store.getBoolean(KEY_DEVICE_WIZARD_RUN, false)
        set(started) {
            store.edit().putBoolean(KEY_DEVICE_WIZARD_RUN, started).apply()
        }

    fun getFzBoxProbeUrl(): String? = store.getString(KEY_FZBOX_PROBE, null)

    fun setFzBoxProbeUrl(fzBoxProbeUrl: String?) {
        store.edit().putString(KEY_FZBOX_PROBE, fzBoxProbeUrl).apply()
    }

    fun getMacAddress(): String? = store.getString(KEY_MAC_ADDRESS, null)

    fun setMacAddress(macAddress: String?) {
        store.edit().putString(KEY_MAC_ADDRESS, macAddress).apply()
    }

    val setupCompletionTime: Long
        get() = store.getLong(KEY_SETUP_COMPLETE_TIME, 0)

    fun setSetupCompletionTime(setupCompletionTime: Long) {
        store.edit().putLong(KEY_SETUP_COMPLETE_TIME, setupCompletionTime).apply()
    }

    /**
     * Stored as the enum ordinal, so reordering Mode's constants changes which mode a saved value
     * maps to. When nothing is stored, the ordinal of the given default is used.
     */
    fun getLastUsedVerifyParentMode(defaultMode: Mode): Mode {
        val ordinal = store.getInt(KEY_LAST_USED_VERIFY_PARENT_MODE, defaultMode.ordinal)
        return Mode.values()[ordinal]
    }

    fun setLastUsedVerifyParentMode(lastUsedVerifyParentMode: Mode) {
        store.edit().putInt(KEY_LAST_USED_VERIFY_PARENT_MODE, lastUsedVerifyParentMode.ordinal).apply()
    }

    fun getBiometricsEnabled(): Boolean = store.getBoolean(KEY_BIOMETRICS_ENABLED, false)

    fun setBiometricsEnabled(biometricsEnabled: Boolean) {
        store.edit().putBoolean(KEY_BIOMETRICS_ENABLED, biometricsEnabled).apply()
    }

    // should this be part of model?
    fun clearDeviceRegistrationData() {
        // Removes the setup, mobile-zone, PIN, location and VPN profile keys in one batch. The
        // push token, version code, biometrics flag, username and other keys stay.
        val editor = store.edit()
                .remove(KEY_SETUP_COMPLETE_TIME)
                .remove(KEY_MOBILE_ZONE_ENABLED_UNTIL)
                .remove(KEY_ZONE_ADMIN_PINS)
                .remove(KEY_LOCATION_REPORTING_ENABLED)
                .remove(KEY_VPN_PROFILE_URL)
        // Clears the review key of every PermissionType, including non-review ones, which never
        // hold a value because setPermissionReviewTime skips them.
        for (pt in PermissionType.values()) editor.remove(getPermissionReviewPrefsKey(pt))
        editor.apply()
    }

    fun onUpgrade(previousVersionCode: Int, versionCode: Int) {
        // The first block needs a stored version from 0 to 130, so the -1 default skips it, while
        // the second block runs for any value below 167, -1 included. For example, a previous
        // version of 150 only removes the VPN keys, while 100 runs both blocks.
        if (previousVersionCode in 0..130) {
            //chuck out obsolete preferences
            store.edit()
                    .remove(KEY_IS_ADMIN_ENABLED)
                    .apply()
        }
        if (previousVersionCode < 167) {
            store.edit()
                    .remove(KEY_VPN_GATEWAY)
                    .remove(KEY_VPN_USERNAME)
                    .remove(KEY_VPN_PASSWORD)
                    .remove(KEY_VPN_PROTOCOL)
                    .remove(KEY_VPN_IP)
                    .apply()
        }
    }

    companion object {
        // do not reuse these names
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_VERSION_CODE = "version_code"
        private const val KEY_SETUP_COMPLETE_TIME = "setup_complete_time"
        private const val KEY_ZONE_ADMIN_PINS = "zone_admin_pins"
        private const val KEY_MOBILE_ZONE_ENABLED_UNTIL = "VpnDisablementOverrideEndTime"
        private const val KEY_LAST_USED_VERIFY_PARENT_MODE = "PREF_KEY_LAST_USED_VERIFY_PARENT_MODE"
        private const val KEY_BIOMETRICS_ENABLED = "biometrics_enabled"
        private const val KEY_MAC_ADDRESS = "PREF_KEY_MAC_ADDRESS"
        private const val KEY_PRIVILEGED_APPS = "privileged_apps"
        private const val KEY_DEVICE_WIZARD_RUN = "device_wizard_run"
        private const val KEY_FZBOX_PROBE = "fzbox_probe"
        private const val KEY_PARENT_USERNAME = "parent_username"
        private const val KEY_LOCATION_REPORTING_ENABLED = "location_reporting"
        private const val KEY_VPN_PROFILE_URL = "vpn_profile_url"
        /**
         * The keys from here down are used only by onUpgrade, to delete their old entries.
         */
        private const val KEY_IS_ADMIN_ENABLED = "is_admin_enabled"
        private const val KEY_VPN_GATEWAY = "vpn_gateway"
        private const val KEY_VPN_USERNAME = "vpn_username"
        private const val KEY_VPN_PASSWORD = "vpn_password"
        private const val KEY_VPN_PROTOCOL = "vpn_protocol"
        private const val KEY_VPN_IP = "vpn_ip"

        // one day
        private const val REVIEWABLE_PERMISSION_INTERVAL_MS = 86400000L
    }

    init {
        // Gets or creates the AES-256-GCM master key in the Android keystore and opens the file
        // with it, encrypting key names with SIV and values with GCM.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        store = EncryptedSharedPreferences.create(
                "au.com.branetro.prefs",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        // Runs on every construction, after store is assigned, so the migration works on the
        // encrypted store.
        MigrationAssistant(context, store).performMigration()
    }

    /*
        Json Helpers
     */
    fun <T> getJson(key: String, valueType: Class<T>): T? {
        val json = store.getString(key, null)
        // A missing or blank value gives null. Any exception from Gson is swallowed, not just
        // syntax errors, and also gives null.
        return if(StringUtils.isBlank(json)) null else
            try {
                gson.fromJson(json, valueType)
            } catch (e: Throwable) {
                null
            }
    }

    fun putJson(key: String, jsonObject: Any?): Preferences {
        // A null object removes the key instead of storing a JSON null, and returning this lets
        // calls chain.
        if(jsonObject == null) {
            store.edit().remove(key).apply()
        } else {
            val json = gson.toJson(jsonObject)
            store.edit().putString(key, json).apply()
        }
        return this
    }

    /*
        Json List Helpers
     */

    // apparently there isn't any object that knows what a List<T> is at runtime
    fun <T> getList(key: String, listType: Class<Array<T>>): List<T> {
        val json = store.getString(key, null)
        // Missing or blank values give an empty list. Unlike getJson, only JsonSyntaxException is
        // caught here, so other Gson exceptions reach the caller.
        return if (StringUtils.isBlank(json)) ArrayList()
        else
            try {
                val arr = gson.fromJson(json, listType)
                arr.asList()
            } catch (e: JsonSyntaxException) {
                ArrayList()
            }
    }

}
