package com.branetro.analytics

import android.content.Context
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository

/**
 * Tells analytics (Firebase and Pendo) who is using the app: an enrolled child device or a
 * signed-in parent.
 */
object AnalyticsProperties {
    private const val USER_TYPE = "user_type"

    @JvmStatic
    fun setChildUser(context: Context, deviceRepository: DeviceRepository) {
        val adapter = FirebaseAdapter(context)
        adapter.setUserId(deviceRepository.enrolment?.deviceUuid)
        adapter.setUserProperty(USER_TYPE, "child")
        PendoHelper.setPendoParametersForChild(deviceRepository)
    }

    @JvmStatic
    fun setParentUser(context: Context, parentRepository: ParentRepository) {
        val adapter = FirebaseAdapter(context)
        adapter.setUserId(parentRepository.loggedInUserId)
        adapter.setUserProperty(USER_TYPE, "parent")
        PendoHelper.setPendoParametersForParent(parentRepository)
    }
}
