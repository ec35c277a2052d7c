package com.branetro.repository.persistence.model

import com.branetro.model.TodoItem
import com.google.gson.annotations.SerializedName

data class PersistedTodoItems(
    @SerializedName("todoItems") val todoItems: MutableList<TodoItem> = mutableListOf()
)
