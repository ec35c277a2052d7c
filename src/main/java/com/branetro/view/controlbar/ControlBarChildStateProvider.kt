/*
 * Supplies control bar values for a child device, working out each one from repository.device on
 * every read instead of caching it. Every value except isInteractive is a computed getter, so the
 * remaining quick time change is recalculated each time a caller asks. The label pair, the icon,
 * the zone status line and the end time branch on the current access type, the filter client flag
 * and the zone fields. A null device falls back to the disabled label, with no icon, status or end
 * time.
 */
package com.branetro.view.controlbar

import au.com.branetro.R

import com.branetro.helper.ResourceProvider
import com.branetro.helper.Time
import com.branetro.model.AccessType
import com.branetro.repository.DeviceRepository

internal class ControlBarChildStateProvider(private val repository: DeviceRepository,
                                   private val resourceProvider: ResourceProvider,
                                   private val time: Time
) : ControlBarStateProvider {
    /**
     * Child bars never show as interactive.
     */
    override val isInteractive: Boolean = false

    private fun get(id: Int, vararg args: Any): String {
        return resourceProvider.getString(id, *args)
    }

    /**
     * True only when a device and an access type exist and the filter client flag is set; a null
     * anywhere counts as inactive.
     */
    private fun isBraneTroActive(): Boolean =
            repository.device?.currentAccessType?.filterClientEnabled == true

    /**
     * With no device both zones read as null and compare equal, so the result is false.
     */
    private fun isFromAnotherZone(): Boolean =
            (repository.device?.activeZone != repository.device?.primaryZone)

    override val iconResource: Int? get() {
        val type = repository.device?.currentAccessType ?: return null
        // Monitored access shows no icon; an unmanaged type with the filter client off gets the
        // grey block icon, and every other type uses its own circle icon.
        if (type.type == AccessType.MONITORED) return null
        return if (!type.filterClientEnabled && !type.isManaged) {
            R.drawable.circle_icon_block_grey
        } else type.circleIconResource
    }

    /**
     * The first element is the main label and the second is optional secondary text.
     */
    override val labelText: Pair<CharSequence, CharSequence?> get() {
        val device = repository.device
        val type = device?.currentAccessType?.type ?: AccessType.PLAY
        return if (!isBraneTroActive()) {
            get(R.string.app_disabled, "Family Zone Connect") to get(R.string.disabled)
        } else if (device != null) {
            val activeLabel = when (type) {
                AccessType.MONITORED, AccessType.PLAY -> get(R.string.access_play_capitalised)
                AccessType.SCHOOL -> get(R.string.access_school_capitalised)
                AccessType.STUDY -> get(R.string.access_study_capitalised)
                AccessType.SLEEP -> get(R.string.access_sleep_capitalised)
            }
            // Insights accounts never show a countdown: school shows the in-type label and every
            // other type the app-active label, both paired with the active text.
            if (repository.deviceAccountIsInsights()) {
                if (type == AccessType.SCHOOL)
                    get(R.string.in_access_type, activeLabel) to get(R.string.active)
                else
                    get(R.string.app_active, "Family Zone Connect") to get(R.string.active)
            } else {
                val qtcEnd = qtcEndTime
                val label = if (qtcEnd == null) {
                    get(R.string.in_access_type, activeLabel)
                } else {
                    // Remaining milliseconds are cut down to whole seconds, so an end time 90,500
                    // ms after now gives 90.
                    val timeLeft = TimeLeft(time, qtcEnd.minus(time.now()).toInt() / 1000)
                    if (timeLeft.hours > 0) {
                        // Even second counts set the flag and odd ones clear it, so it alternates
                        // as the remaining time drops by one each second.
                        val useSeconds = timeLeft.seconds % 2 == 0
                        get(R.string.access_type_until, activeLabel, timeLeft.toString()).styleTimeText(useSeconds)
                    } else {
                        get(R.string.access_type_for, activeLabel, timeLeft.toString())
                    }
                }
                // Non-insights labels carry no secondary text.
                label to null
            }
        } else {
            get(R.string.app_disabled, "Family Zone Connect") to get(R.string.disabled)
        }
    }

    override val statusText: ControlBarStatusText? get() =
            repository.device?.activeZoneOwnerName?.run {
                if (isFromAnotherZone())
                    ControlBarStatusText.SimpleString(get(R.string.managed_by, this))
                else
                    null
            }

    override val qtcEndTime: Long? get() =
            repository.device?.qtc?.endTime?.takeIf { it.isAfter(time.now()) }?.millis
}
