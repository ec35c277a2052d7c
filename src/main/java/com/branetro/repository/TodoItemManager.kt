package com.branetro.repository

import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.branetro.app.generatePersistentNotificationId
import com.branetro.model.TodoItem
import com.branetro.network.FzApi
import com.branetro.network.Result
import com.branetro.network.model.BulkRemoveRequest

class TodoItemManager(
    private val repository: ParentRepository,
    private val authApi: FzApi,
){
    /**
     * Seeded from the persisted list, so observers see stored items before any retrieval;
     * persisted is a getter without a backing field, so reading it here works even though it is
     * declared below.
     */
    private val _todoItems = MutableLiveData(persisted)

    // Only items that have no expiry time or have not expired yet
    val todoItems: LiveData<List<TodoItem>> = _todoItems.map { items ->
        items.filter { it.expiryTime?.isAfterNow ?: true }
    }

    private val persisted: MutableList<TodoItem>
        get() = repository.model.persistedTodoItems.todoItems

    suspend fun retrieveTodoItems(): Result<List<TodoItem>> {
        return when (
            val result = authApi.getNotifications(
                zoneId = repository.zoneId,
            )
        ) {
            is Result.Success -> {
                // Replaces rather than merges: items the server no longer returns vanish locally.
                persisted.clear()
                persisted.addAll(result.value.map { TodoItem(it) })
                _todoItems.value = persisted
                repository.persistTodoItems()

                // Returns a copy, so callers cannot mutate the stored list.
                Result.Success(persisted.toList())
            }

            is Result.Error -> result
        }
    }

    private suspend fun removeTodoItems(action: BulkRemoveRequest.Action, todoItemIds: List<String>): Result<Unit> {
        val result = authApi.bulkRemove(
            BulkRemoveRequest(
                action = action,
                ids = todoItemIds,
            ),
        )
        if (result is Result.Success) {
            // removeAll is true only if some id matched, so saving and republishing are skipped
            // when nothing local changed; notifications are still cancelled for every id.
            if(persisted.removeAll { todoItemIds.contains(it.id) }) {
                repository.persistTodoItems()
                _todoItems.value = persisted
            }
            val notificationManager =
                repository.context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

            todoItemIds.forEach { id ->
                notificationManager?.cancel(generatePersistentNotificationId(id))
            }
        }
        return result
    }

    suspend fun ignoreTodoItem(todoItemId: String): Result<Unit> =
        removeTodoItems(
            action = BulkRemoveRequest.Action.IGNORE,
            todoItemIds = listOf(todoItemId),
        )

    suspend fun ignoreAllTodoItems(): Result<Unit> =
        removeTodoItems(
            action = BulkRemoveRequest.Action.IGNORE,
            todoItemIds = persisted.map { it.id },
        )

    suspend fun completeTodoItem(todoItemId: String): Result<Unit> =
        removeTodoItems(
            action = BulkRemoveRequest.Action.COMPLETE,
            todoItemIds = listOf(todoItemId),
        )

    fun findTodoItem(todoItemId: String): TodoItem? =
        persisted.find { it.id == todoItemId }
}
