/*
 * Turns a live zone member into one display state for a change-control screen, and runs the
 * repository calls that change the member's access. initialise must run before member or
 * displayState are read, because both are lateinit and are only bound there. It maps the
 * repository's live member through getDisplayState. Each action method launches in viewModelScope
 * and keeps inProgress true around its repository call. On Error it posts ShowError; on Success it
 * reloads the member, and most actions also post DismissDialog. braneTroEnabled is written both by
 * the mapping and by toggleBraneTroEnabled.
 */
package com.branetro.ui.changecontrol

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.branetro.helper.Event
import com.branetro.model.AccessType
import com.branetro.model.AccessTypeSettings
import com.branetro.model.ZoneMember
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.repository.ParentRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.Minutes

class ChangeControlViewModel constructor(private val repository: ParentRepository) : ViewModel() {

    /**
     * One case per screen layout; Gone is used when no member is found.
     */
    sealed class DisplayState {
        object Gone : DisplayState()

        data class SchoolManagedTime(
            val member: ZoneMember,
            val schoolName: String,
            val accessTypes: List<AccessTypeSettings>,
            val isInsights: Boolean
        ) : DisplayState()

        data class ControlledBy(
            val member: ZoneMember,
            val zoneName: String
        ) : DisplayState()

        data class ActiveMinimal(val member: ZoneMember) : DisplayState()

        data class Default(
            val member: ZoneMember,
            val accessTypes: List<AccessTypeSettings>,
            val override: AccessOverride?
        ) : DisplayState()

        data class Reactivate(val member: ZoneMember) : DisplayState()

        data class InsightsPutBackInSchool(val member: ZoneMember) : DisplayState()
    }

    /**
     * Pairs the member's override window with the access type that is current while it runs.
     */
    data class AccessOverride(
        val startTime: DateTime,
        val endTime: DateTime,
        val accessType: AccessTypeSettings
    )

    /**
     * Guards initialise so it binds only once; later calls with a different id are ignored, and
     * member stays tied to the first id.
     */
    private var initialised = false
    lateinit var member: LiveData<ZoneMember?>
    lateinit var displayState: LiveData<DisplayState>
    val braneTroEnabled = MutableLiveData<Boolean?>()
    val inProgress = MutableLiveData(false)
    val action = MutableLiveData<Event<Action>>()

    fun initialise(memberId: String?) {
        if (initialised) return
        initialised = true
        member = repository.findLiveMember(memberId ?: "")
        displayState = Transformations.map(member) {
            // The mapping also updates `braneTroEnabled` as a side effect. It runs only while
            // `displayState` is observed. A missing member or access type reports true.
            braneTroEnabled.value = it?.currentAccessType?.filterClientEnabled ?: true
            getDisplayState(it)
        }
    }

    internal fun getDisplayState(member: ZoneMember?): DisplayState {
        member ?: return DisplayState.Gone
        val currentAccessType =
            member.currentAccessType ?: AccessTypeSettings(AccessType.PLAY, null, true, true)
        val isInsights = repository.isInsights
        val isActive = currentAccessType.filterClientEnabled
        val activeZone = member.getActiveZone()
        val hasSchoolAccess =
            member.availableAccessTypeSettings?.any { it.type == AccessType.SCHOOL && it.isManaged }
                ?: false
        // Other choices to offer: drops the current setting by equality and any managed SCHOOL
        // entry, then orders by the AccessType declaration order.
        val otherAccessTypes = member.availableAccessTypeSettings.orEmpty()
            .filter { it != currentAccessType }
            .filterNot { it.type == AccessType.SCHOOL && it.isManaged }
            .sortedBy { it.type.ordinal }
        // Branch order sets precedence: a member active in a zone other than repository.zoneId
        // always gets ControlledBy, even if school-managed or disabled.
        return when {
            activeZone != null && activeZone.id != repository.zoneId -> {
                DisplayState.ControlledBy(member, activeZone.name)
            }
            // Only for insights users whose member has managed school access and an access
            // override in place.
            isInsights && hasSchoolAccess && member.getAccessOverride() != null -> {
                DisplayState.InsightsPutBackInSchool(member)
            }
            // managedBy is read again with !! after the non-null check in this condition.
            currentAccessType.type == AccessType.SCHOOL && currentAccessType.managedBy != null -> {
                DisplayState.SchoolManagedTime(
                    member,
                    currentAccessType.managedBy!!,
                    otherAccessTypes,
                    isInsights
                )
            }
            // A disabled filter shows Reactivate before any access options are considered.
            !isActive -> {
                DisplayState.Reactivate(member)
            }
            // Active, but with nothing besides the current setting to switch to.
            otherAccessTypes.isEmpty() -> {
                DisplayState.ActiveMinimal(member)
            }
            else -> {
                DisplayState.Default(
                    member,
                    otherAccessTypes,
                    member.getAccessOverride()?.run {
                        AccessOverride(
                            startTime,
                            endTime,
                            currentAccessType
                        )
                    }
                )
            }
        }
    }

    /**
     * Sets braneTroEnabled at once and restores the earlier value if the call fails. Unlike the
     * other actions, success posts no DismissDialog.
     */
    fun toggleBraneTroEnabled(member: ZoneMember, enabled: Boolean) {
        viewModelScope.launch {
            val previousState = braneTroEnabled.value
            inProgress.value = true
            braneTroEnabled.value = enabled
            val result = repository.updateBraneTroEnabled(member, enabled)
            if (result is Result.Error) {
                braneTroEnabled.value = previousState
                action.value = Event(Action.ShowError(result.error))
            }
            if (result is Result.Success) {
                // Waits 1500 ms before patching the local member, so inProgress stays true through
                // the wait.
                delay(1500)
                // update memberShip to update access types as intermediary before refresh
                member.currentAccessType =
                    member.currentAccessType?.copy(filterClientEnabled = enabled)
                // Every available setting gets the same flag, and the list is stored as a Set.
                member.availableAccessTypeSettings = member.availableAccessTypeSettings
                    ?.map { it.copy(filterClientEnabled = enabled) }
                    ?.toSet()
                // The patched member is saved locally first, then a fresh copy is fetched.
                repository.updateMember(member)
                repository.retrieveMember(member.id)
            }
            inProgress.value = false
        }
    }

    fun takeBackControl(member: ZoneMember) {
        viewModelScope.launch {
            inProgress.value = true
            // After the refresh, the member's active zone should match repository.zoneId, so the
            // ControlledBy branch stops matching.
            val defaultZoneId = repository.zoneId
            val result = repository.setFilteringZone(member, defaultZoneId)
            if (result is Result.Error) {
                action.value = Event(Action.ShowError(result.error))
            }
            if (result is Result.Success) {
                repository.retrieveMember(member.id)
                action.value = Event(Action.DismissDialog)
            }
            inProgress.value = false
        }
    }

    fun revertNow(member: ZoneMember) {
        viewModelScope.launch {
            inProgress.value = true
            // Cancels the member's routine override by id; the Reverse flow is the same shape as
            // takeBackControl.
            val result = repository.cancelRoutineOverride(member.id)
            if (result is Result.Error) {
                action.value = Event(Action.ShowError(result.error))
            }
            if (result is Result.Success) {
                repository.retrieveMember(member.id)
                action.value = Event(Action.DismissDialog)
            }
            inProgress.value = false
        }
    }

    fun changeAccessType(member: ZoneMember, accessType: AccessType, duration: Minutes) {
        viewModelScope.launch {
            inProgress.value = true
            // Sends the access type's dto and the whole minutes held in duration.
            val result = repository.routineOverrides(member.id, accessType.dto, duration.minutes)
            if (result is Result.Error) {
                action.value = Event(Action.ShowError(result.error))
            }
            if (result is Result.Success) {
                repository.retrieveMember(member.id)
                action.value = Event(Action.DismissDialog)
            }
            inProgress.value = false
        }
    }

    /**
     * The duration runs to the next switch-over, or to 23:59 today when there is none, plus one
     * minute. For example, at 22:30:00 with no upNextInfo, minutesBetween gives 89, so 90 minutes
     * are sent and the override ends at midnight.
     */
    fun untilEndOfPeriod(member: ZoneMember, accessType: AccessType = AccessType.PLAY) {
        val endPeriod = member.upNextInfo?.switchOverTime
        val duration = if (endPeriod == null) {
            Minutes.minutesBetween(DateTime.now(), LocalTime(23, 59).toDateTimeToday()).plus(1)
        } else {
            Minutes.minutesBetween(DateTime.now(), endPeriod).plus(1)
        }
        changeAccessType(member, accessType, duration)
    }

    /**
     * Wrapped in Event when posted to action; ShowError carries the repository's CompletionError.
     */
    sealed class Action {
        data class ShowError(val error: CompletionError) : Action()
        object DismissDialog : Action()
    }
}
