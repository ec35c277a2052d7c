/*
 * Builds AssignPinViewModel for ViewModelProvider. Each create call opens a new session from the
 * App and resumes it with the given auth token. It then passes that session's authApi, along with
 * the screen's ids and username, to the view model.
 */
package com.branetro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.branetro.app.App
import com.branetro.helper.ResourceProvider
import com.branetro.network.AuthToken

class AssignPinViewModelFactory(
    private val authToken: AuthToken,
    private val resourceProvider: ResourceProvider,
    private val userId: String,
    private val zoneId: String,
    private val username: String?
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is never inspected, so this factory returns an AssignPinViewModel whatever class
     * is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val session = App.get().newSession()
        session.resumeSession(authToken)

        return AssignPinViewModel(
            api = session.authApi,
            resourceProvider = resourceProvider,
            userId = userId,
            zoneId = zoneId,
            username = username
        ) as T
    }
}
