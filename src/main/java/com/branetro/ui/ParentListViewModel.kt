/*
 * Exposes the repository's member list as LiveData and lets the screen ask for a reload while a
 * boolean flag tracks progress. refresh returns nothing itself, so new members reach observers
 * only through the LiveData that getParents returns.
 */
package com.branetro.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branetro.model.ZoneMember
import com.branetro.repository.ParentRepository
import kotlinx.coroutines.launch

class ParentListViewModel(private val repository: ParentRepository) : ViewModel() {

    val parents: LiveData<List<ZoneMember>> = repository.getParents()
    val isRefreshing: MutableLiveData<Boolean> = MutableLiveData(false)

    fun refresh() {
        isRefreshing.value = true
        viewModelScope.launch {
            try {
                repository.retrieveMembers()
            } finally {
                // Cleared in finally so a failing fetch still stops the indicator.
                isRefreshing.value = false
            }
        }
    }
}
