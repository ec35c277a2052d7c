/*
 * Runs a two-step flow for claiming students. It loads the unclaimed users linked to a parent
 * email and country, lets the user choose among them, then collects a birth date for each one and
 * submits a claim for the zone. Screen state moves through Loading, Select, BirthInput and back to
 * Loading, and is exposed as a StateFlow. One-off messages, dismissal and success go through a
 * channel that is read as a flow. Call start first: onSelectionFinished throws unless the state is
 * Select, and onBirthDateSelected and onSubmit throw unless it is BirthInput.
 */
package com.branetro.ui.claimstudents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branetro.network.FzApi
import com.branetro.network.Result
import com.branetro.network.model.AssociatedUsersResponseDto
import com.branetro.network.model.ClaimStudentsRequestDto
import com.branetro.network.model.CreateUserRequest
import com.branetro.network.model.UserDto
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.joda.time.DateTime

class ClaimStudentsViewModel(
        private val api: FzApi,
        private val zoneId: String,
        private val parentEmail: String,
        private val country: String
) : ViewModel() {

    sealed class ViewState {
        companion object {
            /**
             * A getter, so each read yields the Loading object.
             */
            val initial get() = ViewState.Loading
        }

        sealed class ListItem {
            abstract val userId: String
            abstract val firstName: String
            abstract val lastName: String

            data class Child(
                    override val userId: String,
                    override val firstName: String,
                    override val lastName: String,
                    val school: String,
                    val isSelected: Boolean
            ) : ListItem()

            data class BirthDate(
                    override val userId: String,
                    override val firstName: String,
                    override val lastName: String,
                    val dateOfBirth: String?
            ) : ListItem()
        }

        object Loading : ViewState()
        /**
         * canSubmit is true when the list is first shown, because start marks every child as
         * selected.
         */
        data class Select(val items: List<ListItem.Child>, val canSubmit: Boolean) : ViewState()
        data class BirthInput(val items: List<ListItem.BirthDate>, val canSubmit: Boolean) : ViewState()
    }

    sealed class ViewEvent {
        data class ShowMessage(val text: String) : ViewEvent()
        object Dismiss : ViewEvent()
        object StudentsClaimed : ViewEvent()
    }

    private val _viewState: MutableStateFlow<ViewState> = MutableStateFlow(ViewState.initial)
    val viewState = _viewState.asStateFlow()
    /**
     * Each handler shadows this with a local cast, so its exception message reads the property
     * through this.currentState.
     */
    private val currentState get() = viewState.value

    /**
     * A Channel() with default capacity has no buffer, so send suspends until a collector takes
     * the event; this is why emitEvent sends from its own coroutine.
     */
    private val _viewEvent = Channel<ViewEvent>()
    val viewEvent = _viewEvent.receiveAsFlow()

    /**
     * Keyed by user id and replaced on every successful load; onSubmit reads it to rebuild full
     * user data from the trimmed list items.
     */
    private var cachedStudents = emptyMap<String, AssociatedUsersResponseDto.User>()

    fun start() {
        viewModelScope.launch {
            emitState { ViewState.Loading }

            when (val result = api.getAssociatedUsers(parentEmail, country)) {
                is Result.Success -> {
                    // Only UNCLAIMED users are kept, so three associated users with one already
                    // claimed give two items.
                    val users = result.value.users
                            .filter { it.status == AssociatedUsersResponseDto.User.UserClaimedStatusDto.UNCLAIMED }

                    cachedStudents = users.associateBy { it.id }

                    val items = users.map { user ->
                        ViewState.ListItem.Child(
                                user.id,
                                user.name.firstName,
                                user.name.lastName,
                                user.organisation.name,
                                isSelected = true
                        )
                    }

                    // With nothing left to claim, the screen is dismissed and the state stays
                    // Loading.
                    if (items.isEmpty()) {
                        emitEvent(ViewEvent.Dismiss)
                    } else {
                        emitState { ViewState.Select(items, true) }
                    }
                }

                is Result.Error -> {
                    // The state is left at Loading; the message and the dismissal are each sent
                    // from a separate launched coroutine.
                    emitEvent(ViewEvent.ShowMessage(result.error.message))
                    emitEvent(ViewEvent.Dismiss)
                }
            }
        }
    }

    fun onBirthDateSelected(id: String, date: String) {
        val currentState = currentState as? ViewState.BirthInput
                ?: throw IllegalStateException("Illegal state: ${this.currentState}")

        val updatedItems = currentState.items.map { item ->
            if (item.userId == id) {
                item.copy(dateOfBirth = date)
            } else {
                item
            }
        }

        emitState {
            // Submission is allowed only once every item has a date, so two students with one date
            // set give canSubmit false.
            currentState.copy(
                    items = updatedItems,
                    canSubmit = updatedItems.all { it.dateOfBirth != null }
            )
        }
    }

    fun onSelectionFinished() {
        val currentState = currentState as? ViewState.Select
                ?: throw IllegalStateException("Illegal state: ${this.currentState}")

        // Children that are not selected are dropped. Dates start as null, which keeps canSubmit
        // false until each remaining child has one.
        val items = currentState.items
                .filter { it.isSelected }
                .map { child ->
                    ViewState.ListItem.BirthDate(
                            child.userId,
                            child.firstName,
                            child.lastName,
                            dateOfBirth = null
                    )
                }

        emitState {
            ViewState.BirthInput(items, false)
        }
    }

    fun onSubmit() {
        // This BirthInput snapshot is captured before launching, so the error branch can restore
        // the exact list and dates.
        val currentState = currentState as? ViewState.BirthInput
                ?: throw IllegalStateException("Illegal state: ${this.currentState}")

        viewModelScope.launch {
            emitState { ViewState.Loading }

            val students = currentState.items.map { student ->
                // A student missing from the cache aborts the whole claim
                val cachedUser = cachedStudents[student.userId]
                        ?: return@launch

                CreateUserRequest(
                        false,
                        UserDto(
                                cachedUser.id,
                                cachedUser.studentId,
                                cachedUser.name.firstName,
                                cachedUser.name.lastName,
                                DateTime.parse(student.dateOfBirth).toLocalDate(),
                                null,
                                null,
                                null
                        ),
                        false,
                        null,
                        null,
                        null,
                        cachedUser.organisation.id
                )
            }

            when (val result = api.claimUsers(zoneId, ClaimStudentsRequestDto(students))) {
                is Result.Success -> {
                    emitEvent(ViewEvent.StudentsClaimed)
                }

                is Result.Error -> {
                    emitEvent(ViewEvent.ShowMessage(result.error.message))
                    // Restoring the captured BirthInput state keeps the entered dates, so the user
                    // can submit again.
                    emitState { currentState }
                }
            }
        }
    }

    private fun emitState(block: (ViewState) -> ViewState) {
        // The block receives the current value and its result replaces that value.
        _viewState.value = block(_viewState.value)
    }

    private fun emitEvent(event: ViewEvent) {
        // Launching here lets callers emit without suspending, even while no collector is ready.
        viewModelScope.launch {
            _viewEvent.send(event)
        }
    }
}
