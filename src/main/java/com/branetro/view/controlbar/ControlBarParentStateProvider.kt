/*
 * Builds the control bar content a parent sees for one zone member: the label pair, icon, up-next
 * status and override end time. Each value is read fresh from the member's current access type,
 * active zone and access override every time it is accessed. Insights mode, or the member being
 * active in another zone, suppresses the per-zone detail, and that check drives most branches.
 * labelText feeds qtcEndTime through TimeLeft and styleTimeText to show either a countdown or an
 * end clock time.
 */
package com.branetro.view.controlbar

import androidx.annotation.StringRes
import au.com.branetro.R
import com.branetro.helper.ResourceProvider
import com.branetro.helper.Time
import com.branetro.helper.formatToLocalTimeString
import com.branetro.model.AccessType
import com.branetro.model.ZoneMember
import com.branetro.repository.ParentRepository

internal class ControlBarParentStateProvider(
    private val repository: ParentRepository,
    private val member: ZoneMember,
    private val resourceProvider: ResourceProvider,
    private val time: Time
) : ControlBarStateProvider {

    override val isInteractive: Boolean = true

    /**
     * A null current access type counts as inactive.
     */
    private val isBraneTroActive get() = member.currentAccessType?.filterClientEnabled == true

    /**
     * A member with no active zone compares null with the repository's zone id, so it counts as
     * being elsewhere unless that id is also null.
     */
    private val isInAnotherZone get() = member.getActiveZone()?.id != repository.zoneId

    override val statusText: ControlBarStatusText?
        get() {
            // If any piece is missing, including a time the formatter cannot render, there is no
            // status text rather than a partial one.
            val upNextInfoAccessType = member.upNextInfo?.typeDto ?: return null
            val formattedUpNextTime =
                (member.upNextInfo?.switchOverTime ?: return null).formatToLocalTimeString()
                    ?: return null
            return ControlBarStatusText.UpNextText(upNextInfoAccessType, formattedUpNextTime)
        }

    override val iconResource: Int?
        get() =
            if (repository.isInsights || isInAnotherZone) {
                if (member.currentAccessType?.isManaged == true)
                    R.drawable.circle_icon_school_locked
                else null
            } else if (member.currentAccessType?.filterClientEnabled == true || member.currentAccessType?.isManaged == true) {
                member.currentAccessType?.circleIconResource
            } else {
                R.drawable.circle_icon_block_grey
            }

    override val labelText: Pair<CharSequence, CharSequence?>
        get() = when {
            // Branch order matters: another zone wins over managed, managed wins over disabled,
            // and the detailed label appears only outside insights mode.
            isInAnotherZone && isBraneTroActive && member.getActiveZone()?.name != null ->
                get(R.string.managed_by, member.getActiveZone()?.name!!) to null
            member.currentAccessType?.isManaged == true -> get(
                R.string.managed_by,
                member.currentAccessType?.managedBy!!
            ) to get(
                R.string.in_access_type,
                get(R.string.access_school_capitalised)
            )
            !isBraneTroActive -> // if disabled, both label texts show the app-disabled string
                get(R.string.app_disabled, "Hearth Guard").let { it to it }
            !repository.isInsights -> {
                val type = when (member.currentAccessType?.type) {
                    AccessType.SCHOOL -> get(R.string.access_school_capitalised)
                    null, AccessType.PLAY -> get(R.string.access_play_capitalised)
                    AccessType.SLEEP -> get(R.string.access_sleep_capitalised)
                    AccessType.STUDY -> get(R.string.access_study_capitalised)
                    AccessType.MONITORED -> get(R.string.access_play_capitalised)
                }
                // Copied to a local so the smart cast below works and the clock-reading getter
                // runs only once.
                val qtcEndTime = qtcEndTime
                val label = when (qtcEndTime) {
                    null -> get(R.string.in_access_type, type)
                    else -> {
                        // Milliseconds become whole seconds. For example, 5,400,000 ms gives 5400
                        // s, which is 1h 30m 0s, so the "until" form shows the end clock time with
                        // a blinking colon; 125 s gives "2:05" in the "for" form.
                        val timeLeft = TimeLeft(time, ((qtcEndTime - time.now()).toInt() / 1000))
                        if (timeLeft.hours > 0) {
                            get(R.string.access_type_until, type, timeLeft.toString())
                                .styleTimeText(timeLeft.seconds % 2 == 0)
                        } else {
                            get(R.string.access_type_for, type, timeLeft.toString())
                        }
                    }
                }
                label to null
            }
            else -> {
                get(R.string.app_active, "Hearth Guard") to get(R.string.active)
            }
        }

    override val qtcEndTime: Long?
        get() = member.getAccessOverride()
            ?.takeIf { it.endTime.isAfter(time.now()) && !repository.isInsights && !isInAnotherZone }
            ?.endTime
            ?.millis

    private fun get(@StringRes id: Int, vararg args: Any): String = resourceProvider.getString(id, *args)
}
