/*
 * Mirrors the parent subscription from the repository and starts a fetch as soon as the view model
 * is built, so the screen starts loading without calling synchronize.
 */
package com.branetro.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branetro.network.model.SubscriptionDto
import com.branetro.repository.ParentRepository
import kotlinx.coroutines.launch

class ParentSettingsViewModel(private val parentRepository: ParentRepository) : ViewModel() {
    val subscription: LiveData<SubscriptionDto> = parentRepository.liveSubscription
    val isRefreshing: MutableLiveData<Boolean> = MutableLiveData(false)

    init {
        synchronize()
    }

    fun synchronize() {
        isRefreshing.value = true
        viewModelScope.launch {
            try {
                parentRepository.retrieveSubscription()
            } finally {
                // Reset in finally so an exception from the fetch still clears the flag; setting
                // value is allowed here because viewModelScope runs on the main thread.
                isRefreshing.value = false
            }
        }
    }
}
