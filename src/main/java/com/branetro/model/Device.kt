/*
 * Builds the app's model of one device from the device details and resume app state responses.
 * Every property is set once by its initializer, in declaration order, so effectiveAccessType is
 * ready before currentAccessType reads it. Construction throws IllegalStateException when the
 * details lack protection or an access type. SerializedName keys give Gson fixed field names for
 * these properties.
 */
package com.branetro.model

import android.util.Log
import com.branetro.network.mdmapi.dto.DeviceFeatureDto
import com.branetro.network.mdmapi.dto.ResumeAppStateDto
import com.branetro.network.model.AccessTypeDto
import com.branetro.network.model.DeviceDetailsDto
import com.branetro.network.model.ZoneUserProtectionAccessTypeSettingsDto
import com.google.gson.annotations.SerializedName

class Device(details: DeviceDetailsDto, resumeAppState: ResumeAppStateDto) {

    @SerializedName("clientEnabled")
    private val clientEnabled = details.mobileManagement?.clientEnabled ?: false

    @SerializedName("accessType")
    val effectiveAccessType = (details.user?.protection
        ?: throw IllegalStateException("Response must contain protection")).accessType?.current ?: AccessTypeDto.PLAY
    @SerializedName("currentAccessType")
    val currentAccessType = details.user?.protection?.accessType?.let { accessType ->
        val isFiltered = accessType.filtered || accessType.managedBy != null
        AccessTypeSettings(
            type = AccessType.of(effectiveAccessType, isFiltered),
            managedBy = accessType.managedBy?.name,
            isFiltered = isFiltered,
            filterClientEnabled = accessType.mobileClientEnabled
        )
    } ?: throw IllegalStateException("Response must contain access type")
    @SerializedName("upNextAccessType")
    var upNextAccessType = details.user?.protection?.accessType?.upNext
    @SerializedName("qtc")
    val qtc = details.user?.protection?.accessType?.override?.let { accessTypeOverride ->
        QuickTimeChange(
            accessTypeOverride.accessType,
            accessTypeOverride.startTime,
            accessTypeOverride.endTime
        )
    }

    /**
     * Without settings in the response, all four types default to unmanaged, filtered and
     * client-enabled.
     */
    @SerializedName("accessTypeSettings")
    val accessTypeSettings = details.user?.protection?.settings?.accessTypes?.let { accessTypesSettings ->
        convertAccessTypesSettings(accessTypesSettings)
    } ?: setOf(
        AccessTypeSettings(AccessType.PLAY, null, true, true),
        AccessTypeSettings(AccessType.SCHOOL, null, true, true),
        AccessTypeSettings(AccessType.STUDY, null, true, true),
        AccessTypeSettings(AccessType.SLEEP, null, true, true)
    )
    @SerializedName("activeZone")
    val activeZone = details.user.activeZone.id
    @SerializedName("primaryZone")
    val primaryZone = details.user.primaryZoneId
    @SerializedName("mac")
    val mac = details.mac
    @SerializedName("owner")
    val owner = User(details.owner)
    @SerializedName("borrow")
    val borrow = details.borrowEndTime?.let { endTime ->
        val borrowUser = details.user
        val user = User(
            borrowUser.id,
            borrowUser.name?.firstName.orEmpty(),
            borrowUser.name?.lastName.orEmpty()
        )
        Borrow(
            user,
            endTime
        )
    }
    @SerializedName("currentProfile")
    private val currentProfile = details.user?.protection?.settings?.groupProfile?.name.orEmpty()
    @SerializedName("accountProvidesFiltering")
    val accountProvidesFiltering: Boolean? = details.enrolmentAccount?.providesFiltering ?: true

    val primaryZoneOwnerUsername = details.enrolmentAccount?.ownerUsername
    val activeZoneOwnerName = details.user?.activeZone?.name
    @SerializedName("vpnIp")
    val vpnIp = details.mobileManagement?.vpnIp

    @SerializedName("vpnConfiguration")
    val vpnConfiguration = VpnConfiguration(
        resumeAppState.vpnConnection,
        resumeAppState.safeNetworks.orEmpty()
    )

    @SerializedName("deviceFeatures")
    val deviceFeatures = convertFeatures(resumeAppState.deviceFeatures)

    /**
     * While the device is borrowed, this returns the borrower; otherwise it returns the owner.
     */
    fun getCurrentUser(): User {
        return borrow?.user ?: owner
    }

    /**
     * Names that AccessTypeDto.fromName does not recognise are dropped, as are types that are
     * neither applicable nor managed, so the !! below only meets non-null keys. If two names map
     * to one DTO, mapKeys keeps the later entry.
     */
    private fun convertAccessTypesSettings(accessTypesSettings: Map<String, ZoneUserProtectionAccessTypeSettingsDto>): Set<AccessTypeSettings> {
        return accessTypesSettings.mapKeys { group ->
            AccessTypeDto.fromName(group.key)
        }.filterKeys { accessTypeDto -> accessTypeDto != null }
            .filterValues { zoneUserProtectionAccessTypeSettingsDto ->
                zoneUserProtectionAccessTypeSettingsDto.applicable || zoneUserProtectionAccessTypeSettingsDto.managedBy != null
            }
            .map { group ->
                val isFiltered = group.value.filtered || group.value.managedBy != null
                AccessTypeSettings(
                    type = AccessType.of(group.key!!, isFiltered),
                    managedBy = group.value.managedBy?.name,
                    isFiltered = isFiltered,
                    filterClientEnabled = group.value.mobileClientEnabled
                )
            }.toSet()

    }

    /**
     * Features that DeviceFeature.fromDto cannot convert are logged and skipped, and toMap keeps
     * the last feature for each type.
     */
    private fun convertFeatures(features: List<DeviceFeatureDto>): Map<DeviceFeatureType, DeviceFeature> {
        return features.mapNotNull { feature ->
            val deviceFeature = DeviceFeature.fromDto(feature)
            return@mapNotNull if (deviceFeature != null) {
                deviceFeature.type to deviceFeature
            } else {
                Log.w(tag, "Unknown feature: ${feature.categoryName}")
                null
            }
        }.toMap()
    }

    companion object {
        private val tag = Device::class.java.simpleName
    }

}
