/*
 * Maps each device feature kind to a label string and an icon drawable, both resolved through a
 * Context when asked.
 */
package com.branetro.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import au.com.branetro.R

enum class DeviceFeatureType(private val resIdName: Int, private val resId: Int) {
    AllowAllApps(R.string.access_apps, R.drawable.circle_icon_apps_feature),
    Camera(R.string.camera, R.drawable.circle_icon_camera_feature),
    PermitNewApps(R.string.app_installs, R.drawable.circle_icon_google_feature);

    fun getName(context: Context): String {
        return context.getString(resIdName)
    }

    fun getDrawable(context: Context): Drawable? {
        // mutate() lets a caller tint this icon without changing other copies of the same
        // resource, and the result may be null.
        return VectorDrawableCompat.create(context.resources, resId, null)?.mutate()
    }
}
