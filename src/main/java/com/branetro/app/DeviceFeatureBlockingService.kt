/*
 * Applies the device's feature permissions to the camera and to app blocking, but only while the
 * mobile zone preference is on. initialize applies the current state once and then registers for
 * the two events that rerun the same adjustment. adjustFeaturesAvailability reads the feature map
 * from DeviceRepository, turns it into camera and block-all decisions, and hands them to
 * DevicePolicyManager and AppBlockingService.
 */
package com.branetro.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import au.com.branetro.DevicePolicyReceiver
import com.branetro.helper.logger.Logger
import com.branetro.model.DeviceFeatureType
import com.branetro.model.events.DeviceFeaturesUpdatedEvent
import com.branetro.model.events.MobileZoneEnabledEvent
import com.branetro.repository.DeviceRepository
import com.branetro.repository.Preferences
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DeviceFeatureBlockingService(
    context: Context,
    private val prefs: Preferences,
    private val eventBus: EventBus,
    private val logger: Logger,
    private val devicePolicyManager: DevicePolicyManager,
    private val deviceRepository: DeviceRepository,
    private val appBlockingService: AppBlockingService
) {

    private val tag = DeviceFeatureBlockingService::class.java.simpleName
    private val adminReceiver = ComponentName(context, DevicePolicyReceiver::class.java)

    fun initialize() {
        logger.i(tag, "Initialising")
        adjustFeaturesAvailability()
        eventBus.register(this)
    }

    @Subscribe
    fun onDeviceFeaturesUpdatedEvent(event: DeviceFeaturesUpdatedEvent) {
        adjustFeaturesAvailability()
    }

    @Subscribe
    fun onMobileZoneEnabledEvent(event: MobileZoneEnabledEvent) {
        adjustFeaturesAvailability()
    }

    fun adjustFeaturesAvailability() {
        // With no device or no feature map nothing is changed, so earlier camera and blocking
        // settings stay in force.
        val deviceFeatures = deviceRepository.device?.deviceFeatures ?: return
        val mobileZoneActive = prefs.isMobileZoneEnabled()

        // A feature missing from the map counts as allowed.
        val cameraAllowed = deviceFeatures[DeviceFeatureType.Camera]?.isAllowed ?: true
        val allowAllAppsAllowed = deviceFeatures[DeviceFeatureType.AllowAllApps]?.isAllowed ?: true

        // Example: camera not allowed with mobile zone on gives false, so the camera is disabled;
        // with mobile zone off the result is true and the camera is enabled whatever the map says.
        // The same rule decides whether all apps are blocked.
        val actualCameraAllowed = cameraAllowed || !mobileZoneActive
        setCameraDisabled(!actualCameraAllowed)

        val actualAllowAllAppsAllowed = allowAllAppsAllowed || !mobileZoneActive
        appBlockingService.blockAllApps(!actualAllowAllAppsAllowed)
    }

    /**
     * Both guards return before the policy call, so without active device admin, or on Android Q
     * and above, the camera state is left as it is and only a log line records it.
     */
    private fun setCameraDisabled(disabled: Boolean) {
        if (!devicePolicyManager.isAdminActive(adminReceiver)) {
            // cannot adjust camera state if we don't have DA perms
            logger.w(tag, "Can't adjust camera availability because device administration is inactive")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The camera is left untouched on Android Q+.
            logger.i(tag, "Camera cannot be enabled or disabled due to android q+ device")
            return
        }

        devicePolicyManager.setCameraDisabled(adminReceiver, disabled)
        logger.i(tag, "Camera has been ${if (disabled) "disabled" else "enabled"}")
    }
}
