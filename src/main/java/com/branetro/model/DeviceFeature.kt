/*
 * Holds one MDM feature toggle for a device: its kind, whether it is allowed and its codes. It is
 * built from a network DTO or read by Gson through the serialized names. fromDto maps a category
 * string onto a DeviceFeatureType and drops unknown ones. Equality and hashing cover all three
 * fields, so features compare by value.
 */
package com.branetro.model

import com.branetro.network.mdmapi.dto.DeviceFeatureDto
import com.google.gson.annotations.SerializedName

class DeviceFeature(
    @SerializedName("feature")
    val type: DeviceFeatureType,
    @SerializedName("isAllowed")
    val isAllowed: Boolean,
    @SerializedName("codes")
    val codes: List<String>
) {
    companion object {
        fun fromDto(dto: DeviceFeatureDto): DeviceFeature? {
            // A null categoryName, or a category the when does not list, makes fromDto return
            // null, through the non-local return inside let, so callers must filter out nulls.
            return dto.categoryName?.let {
                val type = when (it) {
                    "DeviceFeature_disallowAllApps" -> DeviceFeatureType.AllowAllApps
                    "DeviceFeature_Camera" -> DeviceFeatureType.Camera
                    "DeviceFeature_PermitNewApps" -> DeviceFeatureType.PermitNewApps
                    else -> return null
                }

                DeviceFeature(type = type, isAllowed = dto.isEnabled, codes = dto.featureCodes)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceFeature) return false

        if (type != other.type) return false
        if (isAllowed != other.isAllowed) return false
        if (codes != other.codes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (if (isAllowed) 1 else 0)
        result = 31 * result + codes.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeviceFeature(type=$type, isAllowed=$isAllowed, codes=$codes)"
    }


}
