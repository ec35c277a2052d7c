/*
 * Holds the state the main screen watches and turns it into a single alert banner choice. Three
 * sources feed a MediatorLiveData: the repository's device LiveData, a permissions list filled by
 * refreshPermissions, and a mobile zone flag. That flag starts from preferences and is later
 * updated by MobileZoneEnabledEvent from the event bus. While bannerType is observed, a change in
 * any source reruns getCurrentAlertBanner. The view model registers on the bus at construction and
 * unregisters in onCleared.
 */
package com.branetro.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import au.com.branetro.BuildConfig

import com.branetro.app.PermissionsService
import com.branetro.model.DeviceModel
import com.branetro.model.Permission
import com.branetro.model.events.MobileZoneEnabledEvent
import com.branetro.repository.DeviceRepository
import com.branetro.repository.Preferences

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivityDeviceViewModel(
    deviceRepository: DeviceRepository,
    preferences: Preferences,
    private val eventBus: EventBus,
    private val permissionsService: PermissionsService,
) : ViewModel() {

    val device: LiveData<DeviceModel> = deviceRepository.deviceLiveData
    val permissions = MutableLiveData<List<Permission>>()

    /**
     * Read from preferences once, at construction; after that, only onMobileZoneEnabledEvent
     * changes it.
     */
    private val mobileZoneEnabled = MutableLiveData(preferences.isMobileZoneEnabled())

    val bannerType: LiveData<AlertBannerType>

    init {
        // Registering here pairs with the unregister in onCleared, so the bus stops holding and
        // calling this instance once it is cleared.
        eventBus.register(this)

        val mediatorLiveData = MediatorLiveData<AlertBannerType>()

        // we will calculate the correct value in this function whenever our
        // sources change and assign the final value into the liveData
        fun onSourceChanged() {
            mediatorLiveData.value = getCurrentAlertBanner()
        }

        with(mediatorLiveData) {
            addSource(permissions) { onSourceChanged() }
            addSource(device) { onSourceChanged() }
            addSource(mobileZoneEnabled) { onSourceChanged() }
        }

        // MediatorLiveData only listens to its sources while it has an active observer, so the
        // banner is computed only while something observes bannerType.
        bannerType = mediatorLiveData
    }

    override fun onCleared() {
        super.onCleared()
        eventBus.unregister(this)
    }

    /**
     * Picks the banner to show from the build type, the mobile zone state and the current
     * permissions.
     */
    private fun getCurrentAlertBanner(): AlertBannerType {
        return when {
            // Checks run in order: the build flag beats everything, then a mobile zone value of
            // exactly false; a null flag falls through to the permission checks.
            BuildConfig.IS_FZONE_APK -> AlertBannerType.APP_UPDATE
            (mobileZoneEnabled.value == false) -> AlertBannerType.RESTRICTIONS_DISABLED
            else -> {
                // Until the first refreshPermissions result arrives the list is null, which gives
                // NONE.
                val permissions = permissions.value ?: return AlertBannerType.NONE

                val isAnyRequiredPermissionMissing = permissions.any {
                    it.isRequired && it.isMissing
                }

                val isAnyPermissionWarning = permissions.any {
                    it.isMissing && it.triggersWarning()
                }

                when {
                    // A banner needs some missing permission that triggers a warning. For example,
                    // a missing required permission with no warning gives NONE, and a missing
                    // optional one that warns gives RECOMMENDED_PERMISSION. If any permission
                    // warns and any required one is missing, even a different one,
                    // REQUIRED_PERMISSION wins.
                    isAnyPermissionWarning -> {
                        if (isAnyRequiredPermissionMissing) {
                            AlertBannerType.REQUIRED_PERMISSION
                        } else {
                            AlertBannerType.RECOMMENDED_PERMISSION
                        }
                    }
                    else -> AlertBannerType.NONE
                }
            }
        }
    }

    fun refreshPermissions() {
        // viewModelScope runs on the main thread, so setting value directly is allowed, and the
        // work is cancelled when the view model is cleared.
        viewModelScope.launch {
            permissions.value = permissionsService.getPermissionsInBackground()
        }
    }

    /**
     * With the default posting mode this runs on the poster's thread, and setting value is
     * main-thread only, so the event must be posted from the main thread.
     */
    @Subscribe
    fun onMobileZoneEnabledEvent(event: MobileZoneEnabledEvent) {
        mobileZoneEnabled.value = event.enabled
    }
}
