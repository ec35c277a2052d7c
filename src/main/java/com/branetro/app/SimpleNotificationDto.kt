/*
 * Gson-mapped notification payload with optional title and description under a notification key;
 * @Keep stops shrinking from removing or renaming it.
 */
package com.branetro.app

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SimpleNotificationDto (
    @SerializedName("notification")
    val notification: Content
) {
    data class Content (
        @SerializedName("title")
        val title: String? = null,
        @SerializedName("description")
        val description: String? = null
    )
}
