/*
 * Holds one access type's settings, with SerializedName keys for Gson, and turns that type into
 * localised names and a circle icon. MONITORED reuses every PLAY string and icon, and SCHOOL is
 * the only type whose icon depends on whether it is managed.
 */
package com.branetro.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import au.com.branetro.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AccessTypeSettings(
    @SerializedName("type")
    val type: AccessType,
    @SerializedName("managedBy")
    val managedBy: String?,
    @SerializedName("isFiltered")
    val isFiltered: Boolean,
    @SerializedName("filterClientEnabled")
    val filterClientEnabled: Boolean
) : Serializable {

    /**
     * Set once when the object is built, and true for any non-null managedBy value.
     */
    val isManaged = managedBy != null

    fun getDisplayName(context: Context): String {
        return when (type) {
            AccessType.PLAY,
            AccessType.MONITORED -> context.getString(R.string.access_play)
            AccessType.STUDY -> context.getString(R.string.access_study)
            AccessType.SCHOOL -> context.getString(R.string.access_school)
            AccessType.SLEEP -> context.getString(R.string.access_sleep)
        }
    }

    fun getDisplayNameCapitalised(context: Context): String {
        return when (type) {
            AccessType.PLAY,
            AccessType.MONITORED -> context.getString(R.string.access_play_capitalised)
            AccessType.STUDY -> context.getString(R.string.access_study_capitalised)
            AccessType.SCHOOL -> context.getString(R.string.access_school_capitalised)
            AccessType.SLEEP -> context.getString(R.string.access_sleep_capitalised)
        }
    }

    @get:DrawableRes
    val circleIconResource: Int
        get() = when (type) {
            AccessType.MONITORED,
            AccessType.PLAY -> R.drawable.circle_icon_play
            AccessType.STUDY -> R.drawable.circle_icon_study
            // A managed SCHOOL type shows the locked icon, while the other types show the same
            // icon whether managed or not.
            AccessType.SCHOOL -> if (isManaged) R.drawable.circle_icon_school_locked else R.drawable.circle_icon_school
            AccessType.SLEEP -> R.drawable.circle_icon_sleep
        }

    fun getCircleIconVector(context: Context): Drawable? {
        // mutate() keeps later changes such as tinting from reaching other drawables loaded from
        // the same resource, and the result is null if VectorDrawableCompat cannot create the
        // drawable.
        return VectorDrawableCompat.create(context.resources, circleIconResource, null)?.mutate()
    }
}
