package com.branetro.ui.todo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branetro.helper.Time
import com.branetro.model.TodoItem
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.repository.TodoItemManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class TodoListViewModel(
    val todoItemManager: TodoItemManager,
    private val time: Time
) : ViewModel() {
    /**
     * Null until a refresh returns without throwing, so the first auto-update always runs.
     */
    var lastSuccessfulTodosUpdate: Long? = null

    val isRefreshing = MutableLiveData(false)
    val operationInProgress = MutableLiveData(false)

    val lastError = MutableLiveData<CompletionError?>(null)
    val todoItems = todoItemManager.todoItems

    fun autoUpdateTodoItemsIfNecessary() {
        if (shouldUpdateTodoItems()) {
            refresh()
        }
    }

    fun shouldUpdateTodoItems(): Boolean {
        val lastUpdate = lastSuccessfulTodosUpdate ?: return true
        val millisSinceRefresh = time.now() - lastUpdate
        // With lastUpdate 1000 and now 301000, the gap is exactly 300000 ms, which is not greater,
        // so no refresh happens; one more millisecond triggers one.
        return millisSinceRefresh > TimeUnit.MINUTES.toMillis(5L)
    }

    fun refresh() {
        isRefreshing.value = true
        viewModelScope.launch {
            try {
                todoItemManager.retrieveTodoItems()
                // Reached only when retrieveTodoItems returns without throwing, while finally
                // clears isRefreshing in either case.
                lastSuccessfulTodosUpdate = time.now()
            } finally {
                isRefreshing.value = false
            }
        }
    }

    fun ignoreAllTodoItems() {
        operationInProgress.value = true
        viewModelScope.launch {
            try {
                val result = todoItemManager.ignoreAllTodoItems()
                // A success leaves lastError as it was, so an earlier error stays set.
                if (result is Result.Error) {
                    lastError.value = result.error
                }
            } finally {
                operationInProgress.value = false
            }
        }
    }

    fun removeTodoItem(todoItem: TodoItem, ignore: Boolean) {
        operationInProgress.value = true
        viewModelScope.launch {
            // ignore picks ignoring over completing, and both calls use only the item's id.
            val result = if (!ignore) {
                todoItemManager.completeTodoItem(todoItem.id)
            } else {
                todoItemManager.ignoreTodoItem(todoItem.id)
            }
            operationInProgress.value = false

            if (result is Result.Error) {
                lastError.value = result.error
            }
        }
    }
}
