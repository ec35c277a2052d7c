/*
 * Drives a four-digit PIN entry screen. Keystrokes update one ViewState held in a StateFlow, and
 * one-off screen commands (keypad, loading dialog, success) go through a Channel exposed as a
 * flow. Submitting launches a coroutine that first checks the PIN against a weak-PIN list and sets
 * a localized error on rejection. Otherwise it shows loading, calls the API with the zone and user
 * ids, and hides loading again. It then reports success as an event or puts the error message into
 * state. emitState and emitEvent are the only writers of the two streams.
 */
package com.branetro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import au.com.branetro.R
import com.branetro.helper.ResourceProvider
import com.branetro.network.FzApi
import com.branetro.network.Result
import com.branetro.network.model.UpdatePinRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class AssignPinViewModel(
    private val api: FzApi,
    private val resourceProvider: ResourceProvider,
    private val userId: String,
    private val zoneId: String,
    private val username: String?
) : ViewModel() {

    companion object {
        @JvmStatic
        private val TAG = AssignPinViewModel::class.java.simpleName

        /**
         * Compared by exact string equality, so "1234" is rejected but "4321" passes.
         */
        private val DISALLOWED_PINS = listOf("1234", "0000", "1111", "1212", "7777")
    }

    data class ViewState(
        val pin: String = "",
        val isPinHidden: Boolean = true,
        val canSubmit: Boolean = false,
        val error: String? = null
    )

    sealed class ViewEvent {
        object ShowKeypad : ViewEvent()
        object HideKeypad : ViewEvent()
        object ShowLoadingDialog : ViewEvent()
        object HideLoadingDialog : ViewEvent()
        object PinUpdateSuccessful : ViewEvent()
    }

    private val _viewState = MutableStateFlow(ViewState())
    val viewState = _viewState.asStateFlow()
    /**
     * With no capacity given, the channel is a rendezvous channel: each send suspends until a
     * collector takes the event, and receiveAsFlow hands each event to only one collector.
     */
    private val _viewEvent = Channel<ViewEvent>()
    val viewEvent = _viewEvent.receiveAsFlow()

    init {
        // Sent from a launched coroutine, so this event waits until the screen starts collecting
        // viewEvent.
        emitEvent(ViewEvent.ShowKeypad)
    }

    fun onPinLayoutClicked() {
        emitEvent(ViewEvent.ShowKeypad)
    }

    fun onPinChanged(digits: CharSequence) {
        val newPin = digits.toString()

        // Clearing error on every edit removes a rejected-PIN message as soon as the user types;
        // canSubmit is true for exactly four characters, e.g. "123" gives false, "1234" true.
        emitState {
            it.copy(
                pin = newPin,
                canSubmit = newPin.length == 4,
                error = null
            )
        }

        if (newPin.length == 4) {
            emitEvent(ViewEvent.HideKeypad)
        }
    }

    fun onShowPinClicked() {
        emitState { it.copy(isPinHidden = !it.isPinHidden) }
    }

    fun onSubmitClicked(pin: String) {
        viewModelScope.launch {
            updatePin(pin, userId, zoneId)
        }
    }

    // Weak PINs are only accepted for accounts on the company domain.
    private fun isPinAllowed(pin: String): Boolean {
        // A null username makes the right side null == true, which is false; the suffix match
        // ignores case.
        return DISALLOWED_PINS.all { it != pin }
                || username?.endsWith("company.example", true) == true
    }

    private suspend fun updatePin(
        pin: String,
        userId: String,
        zoneId: String
    ) {
        // A rejected PIN never reaches the API, and canSubmit stays false until the next
        // onPinChanged.
        if (!isPinAllowed(pin)) {
            emitState {
                it.copy(
                    canSubmit = false,
                    error = resourceProvider.getString(R.string.pin_not_secure_error)
                )
            }
            return
        }

        emitEvent(ViewEvent.ShowLoadingDialog)

        val result = api.updatePin(
            zoneId,
            userId,
            UpdatePinRequest(pin)
        )

        // Hidden before branching, so the dialog closes on both outcomes; a result that is neither
        // Success nor Error changes nothing further.
        emitEvent(ViewEvent.HideLoadingDialog)
        if (result is Result.Success) {
            emitEvent(ViewEvent.PinUpdateSuccessful)
        }
        if (result is Result.Error) {
            val error = result.error
            emitState { it.copy(error = error.message) }
        }
    }

    private fun emitState(state: (ViewState) -> ViewState) {
        // Applies the transform to the current value; StateFlow emits nothing when the new state
        // equals the old one.
        _viewState.value = state(_viewState.value)
    }

    private fun emitEvent(event: ViewEvent) {
        viewModelScope.launch {
            _viewEvent.send(event)
        }
    }
}
