/*
 * Holds the family screen's state by exposing the repository's live children and subscription and
 * refreshing both at once, with isRefreshing raised for the duration. The time of the last
 * finished refresh is kept so that autoUpdateMembersIfNecessary refreshes only when none is
 * recorded, the clock hour has changed, the half hour has been crossed, or more than 15 minutes
 * have passed.
 */
package com.branetro.ui.family

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.branetro.helper.Time
import com.branetro.model.ZoneMember
import com.branetro.network.model.SubscriptionDto
import com.branetro.repository.ParentRepository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

import org.joda.time.LocalTime

class FamilyFragmentViewModel(
    val parentRepository: ParentRepository,
    val time: Time
) : ViewModel() {

    val isRefreshing = MutableLiveData(false)

    val children: LiveData<List<ZoneMember>> = parentRepository.liveChildren
    val subscription: LiveData<SubscriptionDto> = parentRepository.liveSubscription

    private var lastSuccessfulMembersUpdate: LocalTime? = null

    fun setLastSuccessfulMembersUpdate(lastSuccessfulMembersUpdate: LocalTime?) {
        this.lastSuccessfulMembersUpdate = lastSuccessfulMembersUpdate
    }

    fun refresh() {
        isRefreshing.value = true
        // Both retrievals run concurrently, and the flag and timestamp below are set only after
        // awaitAll sees both complete.
        viewModelScope.launch {
            awaitAll(
                async { parentRepository.retrieveMembers() },
                async { parentRepository.retrieveSubscription() }
            )
            isRefreshing.value = false

            setLastSuccessfulMembersUpdate(time.nowLocalTime())
        }
    }

    fun autoUpdateMembersIfNecessary() {
        if (shouldUpdateMembers()) {
            refresh()
        }
    }

    private fun shouldUpdateMembers(): Boolean {

        // With no recorded update, such as on first use, an update is always due.
        val lastSuccessfulMembersUpdate: LocalTime = lastSuccessfulMembersUpdate ?: return true

        val now = time.nowLocalTime()

        if (now.hourOfDay != lastSuccessfulMembersUpdate.hourOfDay) {
            return true
        }

        // A last update at 10:25 and a current time of 10:31 triggers a refresh here, even though
        // only six minutes have passed.
        if (now.minuteOfHour >= 30 && lastSuccessfulMembersUpdate.minuteOfHour < 30) {
            return true
        }

        // At this point both times share an hour and half; a last update at 10:05 gives true at
        // 10:21 (16 > 15) and false at 10:20.
        return now.minuteOfHour - lastSuccessfulMembersUpdate.minuteOfHour > 15
    }
}
