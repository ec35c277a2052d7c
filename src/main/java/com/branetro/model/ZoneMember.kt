/*
 * Holds one zone user's profile, protection and device data, built either empty or from a
 * ZoneUserDetailsDto, with Gson names on the fields. The companion turns raw per-access-type
 * settings into one AccessTypeSettings per AccessType, and the DTO constructor uses it for the
 * available settings. A member's photo lives as a file under the app's files directory and is
 * cached in memory. getProfilePhoto fills that cache, and setProfilePhoto and removeProfilePhoto
 * clear it. update merges a newer copy into this object only when the ids match, and the device
 * helpers change the device list in place.
 */
package com.branetro.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import androidx.appcompat.content.res.AppCompatResources

import au.com.branetro.R

import com.branetro.helper.Time
import com.branetro.helper.logger.Logger
import com.branetro.network.model.AccessTypeDto
import com.branetro.network.model.DayTypeDto
import com.branetro.network.model.UpNextDto
import com.branetro.network.model.UserIdNameDto
import com.branetro.network.model.UserRoutineOverrideDto
import com.branetro.network.model.ZoneDto
import com.branetro.network.model.ZoneTypeDto
import com.branetro.network.model.ZoneUserDetailsDto
import com.branetro.network.model.ZoneUserProtectionAccessTypeSettingsDto
import com.branetro.view.ProfileLetterDrawable
import com.google.gson.annotations.SerializedName

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.joda.time.LocalDate
import org.joda.time.LocalTime

@Suppress("PropertyName")
class ZoneMember {
    /**
     * Log tag used when removing or writing the profile photo fails.
     */
    private val TAG = ZoneMember::class.java.simpleName

    companion object {
        /**
         * Keys that AccessTypeDto.fromName cannot resolve are dropped, as are settings that are
         * neither applicable nor managed. associateBy keeps one entry per resulting AccessType. If
         * two keys map to the same type, the one iterated later wins.
         */
        fun convertAccessTypesSettings(settingsMap: Map<String, ZoneUserProtectionAccessTypeSettingsDto>) = settingsMap
                .mapNotNull { (keyType, value) ->
                    AccessTypeDto.fromName(keyType)?.let { type -> type to value }
                }.filter { (_, value) ->
                    value.applicable || value.managedBy != null // filter out inapplicable access types
                }.map { (accessTypeDto, settings) ->
                    val accessTypeHasSettings = settings.filtered || settings.managedBy != null
                    val accessType = AccessType.of(accessTypeDto, accessTypeHasSettings)
                    // Managed access types count as enabled on mobile whatever mobileClientEnabled
                    // says.
                    val enabledOnMobile = settings.mobileClientEnabled || settings.managedBy != null
                    AccessTypeSettings(accessType, settings.managedBy?.name, accessTypeHasSettings, enabledOnMobile)
                }.associateBy { it.type }.values.toSet()

    }


    /**
     * Every field except the two group profile strings keeps its declared default.
     */
    constructor() {
        groupProfileId = ""
        groupProfileName = ""
    }

    constructor(userDetail: ZoneUserDetailsDto) {
        id = userDetail.id
        firstName = userDetail.name?.firstName ?: ""
        lastName = userDetail.name?.lastName ?: ""
        userName = userDetail.username
        email = userDetail.email
        phoneNumber = userDetail.phone?.number
        dateOfBirth = userDetail.dateOfBirth?.let {
            LocalDate(it)
        }
        country = userDetail.userLocation?.country
        timeZone = userDetail.timeZone ?: ""
        isZoneOwner = userDetail.zoneAuthority.owner
        isParent = userDetail.zoneAuthority.admin
        pin = userDetail.zoneAuthority.pin
        sleepTime = null
        // Unlike the companion conversion, mobileClientEnabled is passed through as is here,
        // without the managedBy override.
        currentAccessType = userDetail.protection?.accessType?.let { accessTypeProtection ->
            val accessTypeHasSettings = accessTypeProtection.filtered || accessTypeProtection.managedBy != null
            AccessTypeSettings(
                    AccessType.of(accessTypeProtection.current, accessTypeHasSettings),
                    accessTypeProtection.managedBy?.name,
                    accessTypeHasSettings,
                    accessTypeProtection.mobileClientEnabled
            )
        }
        accessOverride = userDetail.protection?.accessType?.override
        activeZone = userDetail.activeZone
        // Falls back to ROUTINE when protection or dayType is missing or the raw value matches no
        // DayTypeDto.
        dayType = DayTypeDto.values().find { dayType ->
            dayType.rawValue == userDetail.protection?.dayType?.current
        } ?: DayTypeDto.ROUTINE

        userDetail.protection?.settings?.let { protectSettings ->
            groupProfileId = protectSettings.groupProfile.id
            // A missing group profile name throws and aborts construction, even though the id was
            // already assigned.
            groupProfileName = protectSettings.groupProfile.name ?: throw IllegalArgumentException("User has no group profile")
            availableAccessTypeSettings = protectSettings.accessTypes?.let {
                ZoneMember.convertAccessTypesSettings(it)
            }
        }

        // One UserIdNameDto is shared by every device built below.
        val userIdName = UserIdNameDto(id, userDetail.name)
        devices = userDetail.devices?.map {
            // The third argument is true when the user is not a zone member.
            ZoneDevice(userIdName, it, !userDetail.zoneAuthority.member)
        }
        organisationNames = userDetail.organisations?.map {
            it.summary.name ?: "edfsdfs"
        }
        // Unlike organisationNames, which stays null without organisations, schools becomes an
        // empty list.
        schools = userDetail.organisations?.map {
            School.fromDto(it.summary)
        }.orEmpty()
        zones = userDetail.zones?.toList().orEmpty()

        canManage = userDetail.contextMetaData?.canManage ?: false

        upNextInfo = userDetail.protection?.accessType?.upNext
    }

    @SerializedName("id")
    var id = ""
        private set

    @SerializedName("firstName")
    var firstName = ""

    @SerializedName("lastName")
    var lastName = ""

    /**
     * Attribute phoneNumber
     */
    @SerializedName("phoneNumber")
    var phoneNumber: String? = ""

    @SerializedName("groupProfileId")
    var groupProfileId: String = ""

    @SerializedName("groupProfileName")
    var groupProfileName: String = ""

    @SerializedName("timeZone")
    var timeZone = ""

    @SerializedName("dayType")
    private var dayType: DayTypeDto = DayTypeDto.ROUTINE

    private var schools = listOf<School>()

    private var organisationNames: List<String>? = listOf<String>()

    private var zones = listOf<ZoneDto>()

    @SerializedName("userName")
    private var userName: String? = null

    /**
     * Attribute email
     */
    @SerializedName("email")
    var email: String? = null

    @SerializedName("dateOfBirth")
    var dateOfBirth: LocalDate? = null

    @SerializedName("country")
    var country: String? = null
        private set

    @SerializedName("isZoneOwner")
    var isZoneOwner = false

    @SerializedName("isZoneAdmin")
    var isParent = false

    @SerializedName("pin")
    var pin: String? = null

    @SerializedName("sleepTime")
    var sleepTime: LocalTime? = null

    @SerializedName("accessOverride")
    private var accessOverride: UserRoutineOverrideDto? = null

    @SerializedName("activeZone")
    private var activeZone: ZoneDto? = null

    @SerializedName("availableAccessTypeSettings")
    var availableAccessTypeSettings: Set<AccessTypeSettings>? = null

    @SerializedName("devices")
    private var devices: List<ZoneDevice>? = null

    @SerializedName("currentAccessType")
    var currentAccessType: AccessTypeSettings? = null

    @SerializedName("canManage")
    var canManage = false
        private set

    @SerializedName("upNextInfo")
    var upNextInfo: UpNextDto? = null
        private set

    @SerializedName("imageFormat")
    private var imageFormat: String? = null

    @SerializedName("imageUrlPrefix")
    private var imageUrlPrefix: String? = null

    @Transient
    private var profilePhoto: Bitmap? = null

    fun setDevices(devices: List<ZoneDevice>?) {
        this.devices = devices
    }

    fun getSchools() = schools
    fun getOrganisationNames() = organisationNames
    /**
     * Returns a new list holding only FAMILY zones, so callers can't change the stored zones
     * through it.
     */
    fun getSharedZones(): List<ZoneDto> {
        val sharedZones = arrayListOf<ZoneDto>()
        for (zone in zones) {
            if (zone.type == ZoneTypeDto.FAMILY) {
                sharedZones.add(zone)
            }
        }
        return sharedZones
    }

    fun getUserName() = userName

    /**
     * Trimming covers a missing part. For example, "Ann" with an empty last name gives "Ann"
     * rather than "Ann ", and both empty give "".
     */
    val displayName: String
        get() = "$firstName $lastName".trim()

    fun getAccessOverride() = accessOverride

    fun getActiveZone() = activeZone

    /**
     * Both a null pin and an empty pin count as disabled.
     */
    val pinIsEnabled: Boolean
        get() = !pin.isNullOrEmpty()

    /**
     * Shows the first letter of firstName, or a generic user icon when firstName is empty.
     */
    fun getProfileLetterDrawable(context: Context): Drawable? {
        return if (firstName.isEmpty()) {
            AppCompatResources.getDrawable(context, R.drawable.circle_icon_user)
        } else {
            ProfileLetterDrawable(context, firstName.first().toString())
        }
    }

    private fun getProfilePhotoDirectory(context: Context): String {
        return "${context.filesDir}/profileimages/"
    }

    /**
     * Gives filesDir/profileimages/profileimage_<id>.png, so the file is keyed only by id.
     */
    private fun getProfilePhotoFullPath(context: Context): String {
        return "${getProfilePhotoDirectory(context)}profileimage_${id}.png"
    }

    /**
     * The first successful decode is cached, so later calls skip the disk. The file is in the
     * app's own storage, which needs no permission. Returns null when no file exists.
     */
    fun getProfilePhoto(context: Context): Bitmap? {
        if (profilePhoto != null) {
            return profilePhoto
        }

        val imgPath = getProfilePhotoFullPath(context)
        val file = File(imgPath)
        return if (file.exists()) {
            val opts = BitmapFactory.Options()
            // A sample size of 1 decodes at full resolution.
            opts.inSampleSize = 1
            profilePhoto = BitmapFactory.decodeFile(imgPath, opts)
            profilePhoto
        } else {
            null
        }
    }

    fun removeProfilePhoto(context: Context) {
        val imgPath = getProfilePhotoFullPath(context)
        val file = File(imgPath)
        try {
            file.delete()
        } catch (e: Exception) {
            Logger.get().e(TAG, "Failed to remove profile photo for $imgPath", e)
        }
        // Clearing the cache makes the next getProfilePhoto read the disk again, and it returns
        // null once the file is gone.
        profilePhoto = null
    }

    /**
     * Runs the disk work on the IO dispatcher. The bitmap is compressed in memory first, then any
     * old file is replaced. Failures are logged and not rethrown.
     */
    suspend fun setProfilePhoto(context: Context, photo: Bitmap) {


        val dir = File(getProfilePhotoDirectory(context))
        val imgPath = getProfilePhotoFullPath(context)
        val file = File(imgPath)

        try {
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                val bytes = ByteArrayOutputStream()
                photo.compress(Bitmap.CompressFormat.JPEG, 25, bytes)
                file.delete()
                file.createNewFile()
                FileOutputStream(file).use { fos ->
                    fos.write(bytes.toByteArray())
                }
                // Clears the cache instead of storing photo, so the next getProfilePhoto decodes
                // what was actually written.
                profilePhoto = null
            }
        } catch (e: Exception) {
            profilePhoto = null
            Logger.get().e(TAG, "Failed to set profile photo for $imgPath", e)
        }
    }

    /**
     * Copies the incoming member's fields onto this one, but not id or the cached photo.
     * currentAccessType, devices and availableAccessTypeSettings change only when the incoming
     * value is non-null. upNextInfo and every other copied field take the incoming value even if
     * it is null. Returns this so update can hand it back.
     */
    @Suppress("SameParameterValue")
    private fun updateProperties(zoneMember: ZoneMember): ZoneMember {
        this.userName = zoneMember.userName
        this.isZoneOwner = zoneMember.isZoneOwner
        this.isParent = zoneMember.isParent
        this.firstName = zoneMember.firstName
        this.lastName = zoneMember.lastName
        this.dateOfBirth = zoneMember.dateOfBirth
        this.country = zoneMember.country
        this.email = zoneMember.email
        this.phoneNumber = zoneMember.phoneNumber
        this.pin = zoneMember.pin
        this.groupProfileId = zoneMember.groupProfileId
        this.groupProfileName = zoneMember.groupProfileName
        this.timeZone = zoneMember.timeZone
        this.accessOverride = zoneMember.accessOverride
        this.sleepTime = zoneMember.sleepTime
        this.imageUrlPrefix = zoneMember.imageUrlPrefix
        this.imageFormat = zoneMember.imageFormat
        this.activeZone = zoneMember.activeZone
        this.dayType = zoneMember.dayType
        this.organisationNames = zoneMember.organisationNames
        this.schools = zoneMember.schools
        this.zones = zoneMember.zones
        this.canManage = zoneMember.canManage
        if (zoneMember.currentAccessType != null) {
            this.currentAccessType = zoneMember.currentAccessType
        }
        zoneMember.devices?.let { devices = it }
        zoneMember.availableAccessTypeSettings?.let { availableAccessTypeSettings = it }
        upNextInfo = zoneMember.upNextInfo
        return this
    }

    /**
     * A member with a different id leaves this object unchanged.
     */
    fun update(zoneMember: ZoneMember): ZoneMember {
        return if (this.id == zoneMember.id) {
            updateProperties(zoneMember)
        } else {
            this
        }
    }

    /**
     * Returns empty text without an override. An indefinite override gives a static message naming
     * its access type. A timed one gives a "will revert" countdown.
     */
    fun getAccessOverrideInfo(context: Context, time: Time): SpannableString {
        var message = ""
        accessOverride?.let { override ->
            if (override.isIndefinite(time)) {
                message = context.getString(R.string.consequence_applied,
                        override.accessType.getDisplayName(context))
                return SpannableString(message)
            } else {
                message = context.getString(R.string.will_revert, time.getTimeLeft(override.endTime))
                // Despite its name, a true value hides the colon. For example, now() of 12,345 ms
                // is 12 s, which is even, so the first ':' becomes transparent. At 13,000 ms it
                // stays visible, so calls a second apart make the colon blink.
                var showSeparatorColon = TimeUnit.MILLISECONDS.toSeconds(time.now()) % 2 == 0L
                val spannable = SpannableString(message)
                val separatorIndex = message.indexOf(':')
                // Only the first colon in the message is recoloured, and messages without one are
                // left plain.
                if (showSeparatorColon && separatorIndex != -1) {
                    // inform user about the countdown timer working, by changing the colon color
                    spannable.setSpan(ForegroundColorSpan(Color.TRANSPARENT), separatorIndex, separatorIndex + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                return spannable
            }
        }
        return SpannableString("")
    }

    /**
     * Linear scan that returns the first setting whose type matches. Returns null when the
     * settings set is null or has no match. After convertAccessTypesSettings there is at most one
     * per type.
     */
    fun getAccessTypeSettings(accessType: AccessType): AccessTypeSettings? {
        availableAccessTypeSettings?.forEach {
            if (it.type == accessType) {
                return it
            }
        }
        return null
    }

    /**
     * Marks every device with this id as unprotected but keeps it in the list. Returns true if at
     * least one matched, and false when devices is null.
     */
    fun removeDeviceProtection(deviceId: String): Boolean {
        var removedCount = 0
        devices?.let { deviceCollection ->
            val devicesWith = deviceCollection.filter { it.id == deviceId }
            for (device in devicesWith) {
                device.isProtected = false
                removedCount++
            }
        }
        return removedCount > 0
    }

    /**
     * Replaces devices with a filtered copy, and a null list stays null. The result reports
     * whether a matching device existed beforehand.
     */
    fun removeDevice(deviceId: String): Boolean {
        val deviceRemoved = devices?.firstOrNull { it.id == deviceId } != null
        devices = devices?.filter { it.id != deviceId }?.toMutableList()
        return deviceRemoved
    }
}
