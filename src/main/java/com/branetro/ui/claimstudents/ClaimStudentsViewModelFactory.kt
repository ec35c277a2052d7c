package com.branetro.ui.claimstudents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.branetro.app.App
import com.branetro.network.AuthToken

/**
 * Every create call opens a fresh session resumed with authToken, so the view model's api uses
 * that token; the cast assumes modelClass is ClaimStudentsViewModel.
 */
class ClaimStudentsViewModelFactory(private val authToken: AuthToken, private val zoneId: String, private val email: String, private val country: String) :
        ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        val session = App.get().newSession()
        session.resumeSession(authToken)
        return ClaimStudentsViewModel(
                api = session.getAuthApi(),
                zoneId = zoneId,
                parentEmail = email,
                country = country
        ) as T
    }
}
