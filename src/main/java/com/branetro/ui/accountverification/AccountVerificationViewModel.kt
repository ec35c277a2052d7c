/*
 * Drives a six-digit account verification screen: typed digits update a StateFlow of ViewState,
 * and submit or resend calls reach the api inside viewModelScope. Lasting data (code, submit flag,
 * error text) lives in viewState, while one-off UI actions such as loading dialogs and hiding the
 * keypad go through a Channel exposed as viewEvent. Failures become ViewState.error text, and
 * successes are sent as events.
 */
package com.branetro.ui.accountverification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branetro.network.FzApi
import com.branetro.network.Result
import com.branetro.network.model.VerificationAttemptRequestDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class AccountVerificationViewModel(private val api: FzApi) : ViewModel() {

    private val _viewState = MutableStateFlow(ViewState())
    val viewState: StateFlow<ViewState> = _viewState.asStateFlow()

    /**
     * A Channel built with no capacity is a rendezvous channel, so each send suspends until a
     * collector receives it, and receiveAsFlow hands each event to only one collector.
     */
    private val _viewEvent = Channel<ViewEvent>()
    val viewEvent: Flow<ViewEvent> = _viewEvent.receiveAsFlow()

    fun onCodeChanged(digits: CharSequence) {
        val code = digits.toString()
        // Any edit clears the earlier error; "123456" sets canSubmit and hides the keypad, while
        // "12345" leaves canSubmit false.
        emitState {
            copy(
                code = code,
                canSubmit = code.length == 6,
                error = null,
            )
        }
        if (code.length == 6) {
            emitEvent(ViewEvent.HideKeypad)
        }
    }

    fun onSubmitClicked(code: String) {
        // Checks the passed code rather than viewState, so a short code returns without emitting
        // anything.
        if (code.length != 6) {
            return
        }
        viewModelScope.launch {
            updateCode(code)
        }
    }

    fun onResendCodeClicked() {
        viewModelScope.launch {
            emitEvent(ViewEvent.ShowLoadingDialog)
            api.requestNewVerificationCode().also {
                when (it) {
                    is Result.Success -> {
                        emitEvent(ViewEvent.EmailSent)
                    }
                    is Result.Error -> {
                        emitState { copy(error = it.error.message) }
                    }
                }
            }
            // Runs after either branch, so the loading dialog is hidden on success and on failure
            // alike.
            emitEvent(ViewEvent.HideLoadingDialog)
        }
    }

    private suspend fun updateCode(code: String) {
        emitEvent(ViewEvent.ShowLoadingDialog)
        VerificationAttemptRequestDto(code).let { dto ->
            api.verifyAccount(dto).also {
                // Hides the dialog as soon as verifyAccount returns, before the outcome is
                // reported.
                emitEvent(ViewEvent.HideLoadingDialog)
                when (it) {
                    is Result.Success -> {
                        emitEvent(ViewEvent.AccountVerificationSuccessful)
                    }
                    is Result.Error -> {
                        emitState { copy(error = it.error.message) }
                    }
                }
            }
        }
    }

    private fun emitState(block: ViewState.() -> ViewState) {
        // The block receives the current state, and the copy it returns replaces it.
        _viewState.value = _viewState.value.block()
    }

    private fun emitEvent(event: ViewEvent) {
        // Each send runs in its own coroutine, so non-suspending callers such as onCodeChanged can
        // emit while the channel waits for a collector.
        viewModelScope.launch {
            _viewEvent.send(event)
        }
    }

    data class ViewState(
        val code: String = "",
        val canSubmit: Boolean = false,
        val error: String? = null,
    )

    sealed class ViewEvent {
        object ShowKeypad : ViewEvent()
        object HideKeypad : ViewEvent()
        object ShowLoadingDialog : ViewEvent()
        object HideLoadingDialog : ViewEvent()
        data class ShowMessage protected constructor(val text: String) : ViewEvent()
        object EmailSent : ViewEvent()
        object AccountVerificationSuccessful : ViewEvent()
    }

    companion object {
        private val TAG = AccountVerificationViewModel::class.java.simpleName
    }

}
