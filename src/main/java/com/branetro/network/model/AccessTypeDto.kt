/*
 * Names the four access modes exchanged with the server, turns each into localized text in plain
 * or capitalised form, and looks constants up by their exact name.
 */
package com.branetro.network.model

import android.content.Context
import au.com.branetro.R
import com.google.gson.annotations.SerializedName

enum class AccessTypeDto {
    @SerializedName("PLAY")
    PLAY,
    @SerializedName("SCHOOL")
    SCHOOL,
    @SerializedName("STUDY")
    STUDY,
    @SerializedName("SLEEP")
    SLEEP;

    /**
     * The when has no else branch, so adding a constant will not compile until it gets a string
     * resource here and in the capitalised variant.
     */
    fun getDisplayName(context: Context): String {
        return when (this) {
            PLAY -> context.getString(R.string.access_play)
            STUDY -> context.getString(R.string.access_study)
            SCHOOL -> context.getString(R.string.access_school)
            SLEEP -> context.getString(R.string.access_sleep)
        }
    }

    fun getDisplayNameCapitalised(context: Context): String {
        return when (this) {
            PLAY -> context.getString(R.string.access_play_capitalised)
            STUDY -> context.getString(R.string.access_study_capitalised)
            SCHOOL -> context.getString(R.string.access_school_capitalised)
            SLEEP -> context.getString(R.string.access_sleep_capitalised)
        }
    }

    companion object {
        /**
         * Matches case-sensitively and returns null for an unknown name instead of throwing as
         * valueOf does.
         */
        fun fromName(name: String): AccessTypeDto? {
            return AccessTypeDto.values().firstOrNull { it.name == name }
        }
    }
}
