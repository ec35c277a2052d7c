/*
 * Builds AccountVerificationViewModel by opening a new session from App, resuming it with the
 * given authToken, and passing that session's authApi; the result is cast to T unchecked,
 * whichever modelClass is requested.
 */
package com.branetro.ui.accountverification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.branetro.app.App
import com.branetro.network.AuthToken

class AccountVerificationViewModelFactory(
    private val authToken: AuthToken,
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        val session = App.get().newSession()
        session.resumeSession(authToken)
        return AccountVerificationViewModel(
            session.authApi
        ) as T
    }
}
