/*
 * Holds the immutable form state for assigning a device to a family member or guest. reduce folds
 * each Change into a new copy, and once every field is set, toDeviceAssignmentRequestDto turns the
 * state into a request.
 */
package com.branetro.ui

import com.branetro.network.model.DeviceAssignmentRequestDto

data class ViewState(
    val memberType: MemberType = MemberType.FAMILY,
    private val deviceName: String? = null,
    val deviceType: String? = null,
    val assignee: String? = null,
    private val userId: String? = null
) {

    /**
     * Computed once per instance, and reduce returns copies, so every new state rechecks it.
     * memberType is not checked because it always has a default.
     */
    val isValid = (deviceName != null
            && deviceType != null
            && assignee != null
            && userId != null)

    /**
     * Fills exactly one of userId or guestId, depending on memberType, and leaves the other null.
     * deviceType holds the enum's value string and is mapped back to the enum name. It throws if
     * the name or type is null or if no enum value matches.
     */
    fun toDeviceAssignmentRequestDto() = DeviceAssignmentRequestDto(
        userId = userId.takeIf { memberType == MemberType.FAMILY },
        guestId = userId.takeIf { memberType == MemberType.GUEST },
        name = deviceName ?: error("Device name cannot be null"),
        type = deviceType?.let { type -> DeviceAssignmentRequestDto.Type.values().first { it.value == type }.name }
            ?: error("Device type cannot be null")
    )

    fun reduce(change: Change) = when (change) {
        is Change.MemberType -> copy(memberType = change.type)
        is Change.DeviceName -> copy(deviceName = change.name)
        is Change.DeviceType -> copy(deviceType = change.type.value)
        is Change.Assignee -> copy(assignee = change.name, userId = change.id)
    }

    sealed class Change {
        data class MemberType(val type: ViewState.MemberType) : Change()
        data class DeviceName(val name: String) : Change()
        data class DeviceType(val type: DeviceAssignmentRequestDto.Type) : Change()
        data class Assignee(val name: String, val id: String) : Change()
    }

    enum class MemberType { FAMILY, GUEST }
}
