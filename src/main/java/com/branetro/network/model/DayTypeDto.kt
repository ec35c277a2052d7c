/*
 * Two JSON day kinds as enum constants, each with a string resource for its label and a swap to
 * the other kind.
 */
package com.branetro.network.model

import android.content.res.Resources

import au.com.branetro.R

import com.google.gson.annotations.SerializedName

enum class DayTypeDto constructor(val rawValue: String, val description: Int) {
    @SerializedName("RELAX")
    RELAX("RELAX", R.string.rest_day),
    @SerializedName("ROUTINE")
    ROUTINE("ROUTINE", R.string.school_day);

    fun getDescription(res: Resources): String = res.getString(description)
    /**
     * The when is exhaustive, so a new constant needs an opposite before this compiles.
     */
    fun getOpposite(): DayTypeDto {
        return when (this) {
            RELAX -> ROUTINE
            ROUTINE -> RELAX
        }
    }
}
