/*
 * Keeps this device's enrolment, backend device record and zone users in one DeviceModel. Every
 * change goes through onModelChanged, which persists the model and republishes it to LiveData and
 * a replaying Flow. Enrolment runs as a callback chain: the backend activates or migrates the
 * device, then completeEnrolment loads its details and MDM app state, and only then stores
 * everything and posts events. Later calls authenticate with session, which the getter rebuilds
 * from the stored device token. They answer with the generic error when the session or the model
 * data they need is missing. The constructor publishes itself as the instance that get() returns.
 */
package com.branetro.repository

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import au.com.branetro.R

import com.branetro.analytics.EventLogger
import com.branetro.app.App
import com.branetro.app.SafeZoneMonitoringService
import com.branetro.app.StickyService
import com.branetro.app.VpnMonitoringService
import com.branetro.helper.DeviceInfo
import com.branetro.helper.NetworkUtils
import com.branetro.helper.logger.Logger
import com.branetro.model.Device
import com.branetro.model.DeviceModel
import com.branetro.model.Enrolment
import com.branetro.model.User
import com.branetro.model.events.DeviceEnrolled
import com.branetro.model.events.DeviceFeaturesUpdatedEvent
import com.branetro.model.events.DeviceUnenrolled
import com.branetro.network.ApiError
import com.branetro.network.AuthToken
import com.branetro.network.CompletionCallback
import com.branetro.network.CompletionError
import com.branetro.network.FzApiHelper
import com.branetro.network.FzSession
import com.branetro.network.Result
import com.branetro.network.mdmapi.MdmApi
import com.branetro.network.mdmapi.dto.DeviceDiagnosticsDto
import com.branetro.network.mdmapi.dto.ResolveInternalIdsDto
import com.branetro.network.mdmapi.dto.ResumeAppStateDto
import com.branetro.network.model.AccessTypeDto
import com.branetro.network.model.ActivateManagedDeviceRequest
import com.branetro.network.model.ActivateManagedDeviceResponse
import com.branetro.network.model.AppPlatformDto
import com.branetro.network.model.BorrowDeviceRequest
import com.branetro.network.model.BorrowRequestDto
import com.branetro.network.model.DeviceControllerTypeDto
import com.branetro.network.model.DurationType
import com.branetro.network.model.GenerateDeviceTokenRequestDto
import com.branetro.network.model.RoutineOverrideAccessRequestDto
import com.branetro.network.model.UpdateDeviceLevelFilteringDto
import com.branetro.network.model.VerifyZoneAdminPinRequestDto
import com.branetro.repository.persistence.Persister
import com.branetro.repository.persistence.model.LegacyEnrolment
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.concurrent.TimeUnit

/**
 * The enrolment of this device as a child's device: its token, its details from the backend and
 * its app state from the MDM, persisted through the DeviceModel persister.
 */
class DeviceRepository(
    private val preferences: Preferences,
    private val context: Context,
    private val gson: Gson,
    private val safeZoneMonitoringService: SafeZoneMonitoringService,
    private val eventLogger: EventLogger,
    private val mdm: MdmApi,
    private val logger: Logger,
    private val eventBus: EventBus,
    private val networkUtils: NetworkUtils,
    private val deviceInfo: DeviceInfo,
    private val persister: Persister<DeviceModel>,
    private val vpnMonitoringService: VpnMonitoringService
) {
    private val tag = DeviceRepository::class.java.simpleName

    /**
     * Coroutines launched here resume on the main thread. With SupervisorJob, one failed child
     * does not cancel the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The model is restored from the persister at construction. A fresh empty model is used when
     * nothing was stored.
     */
    private var model: DeviceModel = persister.inflate(DeviceModel::class.java) ?: DeviceModel()

    private val _deviceLiveData = MutableLiveData(model)

    val deviceLiveData: LiveData<DeviceModel> = _deviceLiveData

    /**
     * With a replay of one, a new collector gets the current model at once. tryEmit never suspends
     * the caller.
     */
    private val deviceFlow = MutableSharedFlow<DeviceModel>(replay = 1).apply { tryEmit(model) }

    val deviceAsFlow: Flow<DeviceModel> = deviceFlow

    private val stickyServiceConnection = StickyService.Connection()

    /**
     * Set from bindService's return value, so a bind that fails is tried again on the next
     * updateStickyNotification call.
     */
    private var stickyServiceBound = false

    /**
     * The session set by the enrolling parent, or else one built from the device token.
     */
    var session: FzSession? = null
        get() = field ?: model.enrolment?.let { deviceSession(it) }?.also { field = it }

    init {
        // Any later construction replaces this instance for all callers of get().
        instance = this
    }

    fun isEnrolled(): Boolean = model.isEnrolled

    val isLegacyEnrolled: Boolean
        get() = model.isLegacyEnrolled

    val device: Device?
        get() = model.device

    val enrolment: Enrolment?
        get() = model.enrolment

    fun getLegacyEnrolment(): LegacyEnrolment? = model.legacyEnrolment

    fun getMdmDeviceId(): Int = model.getMdmDeviceId()

    fun getUsers(): List<User> = model.users

    /**
     * The == false test makes a null device, or a null flag, count as not Insights.
     */
    fun deviceAccountIsInsights(): Boolean = model.device?.accountProvidesFiltering == false

    /**
     * Clearing the field drops only a parent session. While an enrolment with a token is stored,
     * the getter rebuilds a device-token session on the next read.
     */
    fun destroySession() {
        session = null
    }

    /*
    ** Enrolment
     */
    fun activateManagedDevice(userId: String, zoneId: String, callback: CompletionCallback<Enrolment>) {
        // Activation runs under the current session. If there is none, the callback gets the
        // generic error and nothing is sent.
        val parentSession = session ?: return callback.onComplete(null, Result.error(context).error)
        // Describes this device to the backend with its OS and app versions, MAC address, push
        // token, name, model and user serial number, and names the chosen zone and user.
        val request = ActivateManagedDeviceRequest(
            DeviceControllerTypeDto.ANDROID_DEVICE_ADMIN.name,
            AppPlatformDto.ANDROID.name,
            deviceInfo.osVersion,
            ActivateManagedDeviceRequest.ManagedDeviceAppType.MOBILE_ZONE_APP,
            deviceInfo.appVersion,
            networkUtils.getMacAddress(),
            preferences.pushToken,
            deviceInfo.deviceName,
            null,
            Build.MODEL,
            deviceInfo.userSerialNumber,
            null,
            null,
            zoneId,
            userId
        )
        // There are three steps in order: activate, resolve the MDM's internal id for the new
        // backend id, then completeEnrolment. The first failure goes to the callback and ends the
        // chain.
        enqueue(parentSession.authApi.activateManagedDevice(request)) { response, error ->
            if (response == null) {
                callback.onComplete(null, error)
            } else {
                resolveMdmDeviceId(response) { mdmDeviceId, resolveError ->
                    if (mdmDeviceId == null) callback.onComplete(null, resolveError)
                    else completeEnrolment(Enrolment(response.authToken, response.id, mdmDeviceId), callback)
                }
            }
        }
    }

    /**
     * Swaps a legacy MDM enrolment for a device token.
     */
    fun migrateFromMdmDeviceIdToDeviceToken(mdmDeviceId: Int, callback: CompletionCallback<Enrolment>) {
        val legacy = model.legacyEnrolment
        val deviceUuid = legacy?.deviceUuid
        // A parent who has signed in for the migration set the session; otherwise the old device token is presented.
        val parentSession = session
        // Migration needs a stored legacy enrolment with a device UUID. It also needs either a
        // current session or the legacy device token to authenticate with.
        if (legacy == null || deviceUuid == null || (parentSession == null && legacy.deviceToken == null)) {
            callback.onComplete(null, Result.error(context).error)
            return
        }
        // The !! cannot fail here. This branch runs only when there is no session, and the check
        // above then requires a legacy token.
        val legacySession = parentSession ?: App.get().newSession().apply { resumeSession(AuthToken.device(legacy.deviceToken!!)) }
        // The MDM device id is carried over from the caller. Only the token and backend id come
        // from this response.
        enqueue(legacySession.authApi.generateDeviceToken(GenerateDeviceTokenRequestDto(deviceUuid))) { response, error ->
            if (response == null) callback.onComplete(null, error)
            else completeEnrolment(Enrolment(response.authToken, response.id, mdmDeviceId), callback)
        }
    }

    /**
     * Asks the MDM for the internal id matching the backend device id. A non-2xx answer or
     * unparseable JSON both become the generic error.
     */
    private fun resolveMdmDeviceId(response: ActivateManagedDeviceResponse, callback: CompletionCallback<Int>) {
        mdm.resolveInternalIds(response.id) { httpResponse ->
            val ids = if (httpResponse.isSuccessful) {
                try {
                    gson.fromJson(httpResponse.bodyContent, ResolveInternalIdsDto::class.java)
                } catch (e: JsonSyntaxException) {
                    null
                }
            } else null
            if (ids != null) callback.onComplete(ids.internalId, null)
            else callback.onComplete(null, Result.error(context).error)
        }
    }

    private fun completeEnrolment(enrolment: Enrolment, callback: CompletionCallback<Enrolment>) {
        // An enrolment without a device token cannot form a session, so it fails before any
        // request is sent.
        val deviceSession = deviceSession(enrolment) ?: return callback.onComplete(null, Result.error(context).error)
        // Nothing is stored until both device details and app state have loaded. If either fails,
        // the model and session are left as they were.
        fetchDevice(enrolment, deviceSession) { device, error ->
            if (device == null) {
                callback.onComplete(null, error)
            } else {
                // The new session and model are in place, and persisted, before the events are
                // posted, so subscribers that read this repository see the enrolled state.
                // Clearing legacyEnrolment marks the migration as done.
                session = deviceSession
                model.enrolment = enrolment
                model.legacyEnrolment = null
                model.device = device
                onModelChanged()
                logger.i(tag, "Device enrolled: $enrolment")
                eventBus.post(DeviceEnrolled(this))
                eventBus.post(DeviceFeaturesUpdatedEvent())
                callback.onComplete(enrolment, null)
            }
        }
    }

    /**
     * Wipes persisted state and starts an empty model. With no enrolment left, the session getter
     * yields null as well.
     */
    private fun unenrol() {
        logger.i(tag, "Device unenrolled")
        persister.clear()
        model = DeviceModel()
        session = null
        onModelChanged()
        eventBus.post(DeviceUnenrolled())
    }

    /*
    ** Details
     */
    fun retrieveDeviceDetails(callback: CompletionCallback<Device>?) {
        val enrolment = model.enrolment
        val deviceSession = session
        // Both a stored enrolment and a session are needed. Otherwise the callback, if one was
        // given, gets the generic error.
        if (enrolment == null || deviceSession == null) {
            callback?.onComplete(null, Result.error(context).error)
            return
        }
        // A 401 or 404 ApiError means the backend no longer has this device, so the device is
        // unenrolled. Other failures keep the enrolment. Either way, the callback then gets the
        // same device or error.
        fetchDevice(enrolment, deviceSession) { device, error ->
            if (device != null) {
                model.device = device
                onModelChanged()
                eventBus.post(DeviceFeaturesUpdatedEvent())
            } else if (error is ApiError && (error.code == 401 || error.code == 404)) {
                // The backend no longer knows this device.
                unenrol()
            }
            callback?.onComplete(device, error)
        }
    }

    private fun fetchDevice(enrolment: Enrolment, deviceSession: FzSession, callback: CompletionCallback<Device>) {
        // A missing UUID is sent as an empty string, and the backend's answer decides the outcome.
        val deviceUuid = enrolment.deviceUuid.orEmpty()
        // Details are fetched first, then the MDM app state. A Device is built only when both
        // succeed, and applyAppState runs before the callback.
        enqueue(deviceSession.authApi.getDeviceDetails(deviceUuid, true, true, true, false, true, true, true, true)) { details, error ->
            if (details == null) {
                callback.onComplete(null, error)
            } else {
                // An absent push token is sent as an empty string.
                mdm.resumeAppState(enrolment.mdmDeviceId, deviceInfo.userSerialNumber, preferences.pushToken.orEmpty()) { state, stateError ->
                    if (state == null) {
                        callback.onComplete(null, stateError)
                    } else {
                        applyAppState(state)
                        callback.onComplete(Device(details, state), null)
                    }
                }
            }
        }
    }

    /**
     * Passes the MDM's SSID lists to the safe-zone monitor and stores its default FZ network probe
     * URL. The URL is null when the MDM gives no default probes.
     */
    private fun applyAppState(state: ResumeAppStateDto) {
        safeZoneMonitoringService.setSsids(state.ssidExceptions, state.fzSsids)
        preferences.setFzBoxProbeUrl(state.defaultOnDemandProbes?.defaultFzNetworkUrl)
    }

    /**
     * Returns the MDM's Result unchanged, for the MDM device id held in the model.
     */
    suspend fun retrieveDeviceDiagnostics(): Result<List<DeviceDiagnosticsDto.DisplayItem>> =
        mdm.retrieveDeviceDiagnostics(getMdmDeviceId())

    fun retrieveUsers(callback: CompletionCallback<List<User>>) {
        // The zone comes from loaded device details, so this fails until the device details have
        // been fetched.
        val zoneId = model.device?.primaryZone
        val deviceSession = session
        if (zoneId == null || deviceSession == null) {
            callback.onComplete(null, Result.error(context).error)
            return
        }
        enqueue(deviceSession.authApi.getUsers(zoneId)) { usersDto, error ->
            if (usersDto == null) {
                callback.onComplete(null, error)
            } else {
                // Only the id and first and last names are kept from each user entry. The list
                // replaces model.users outright.
                val users = usersDto.users.map { User(it.id, it.name.firstName, it.name.lastName) }
                model.users = users
                onModelChanged()
                callback.onComplete(users, null)
            }
        }
    }

    /*
    ** Requests
     */
    fun sendAccessRequest(accessType: AccessTypeDto, message: String, callback: CompletionCallback<Void>) {
        val deviceSession = session
        val device = model.device
        if (deviceSession == null || device == null) {
            callback.onComplete(null, Result.error(context).error)
            return
        }
        // The request names the device's current user and this device. A missing UUID is sent as
        // an empty string.
        val request = RoutineOverrideAccessRequestDto(device.getCurrentUser().id, accessType.name, model.enrolment?.deviceUuid.orEmpty(), message)
        enqueue(deviceSession.authApi.routineOverrideAccessRequest(request), callback)
    }

    fun sendBorrowRequest(borrowerUserId: String, message: String, callback: CompletionCallback<Void>) {
        val deviceSession = session ?: return callback.onComplete(null, Result.error(context).error)
        val request = BorrowRequestDto(model.enrolment?.deviceUuid.orEmpty(), borrowerUserId, message)
        enqueue(deviceSession.authApi.borrowRequest(request), callback)
    }

    fun borrowDevice(pin: String, userId: String, minutes: Int, callback: CompletionCallback<Void>) {
        // Minutes are converted to seconds before sending. For example, 30 minutes becomes 1800
        // with the SECONDS duration type.
        borrow(BorrowDeviceRequest(userId, pin, DurationType.SECONDS, TimeUnit.MINUTES.toSeconds(minutes.toLong()).toInt()), callback)
    }

    fun borrowDeviceForRestOfDay(pin: String, userId: String, callback: CompletionCallback<Void>) {
        // The rest-of-day duration type carries no amount, so the amount is null.
        borrow(BorrowDeviceRequest(userId, pin, DurationType.REMAINING_DAY, null), callback)
    }

    private fun borrow(request: BorrowDeviceRequest, callback: CompletionCallback<Void>) {
        val deviceSession = session ?: return callback.onComplete(null, Result.error(context).error)
        // The suspend API call runs in the main scope. After success is reported, device details
        // are fetched again without a callback, so the model reflects the borrow.
        scope.launch {
            when (val result = deviceSession.authApi.borrowDevice(model.enrolment?.deviceUuid.orEmpty(), request)) {
                is Result.Success -> {
                    callback.onComplete(null, null)
                    retrieveDeviceDetails(null)
                }
                is Result.Error -> callback.onComplete(null, result.error)
            }
        }
    }

    fun verifyZoneAdminPin(pin: String, callback: CompletionCallback<AuthToken>) {
        val zoneId = model.device?.primaryZone
        val deviceSession = session
        // Both the device's primary zone and a session are required before the PIN is sent.
        if (zoneId == null || deviceSession == null) {
            callback.onComplete(null, Result.error(context).error)
            return
        }
        enqueue(deviceSession.authApi.verifyZoneAdminPin(VerifyZoneAdminPinRequestDto(zoneId, pin))) { response, error ->
            if (response == null) callback.onComplete(null, error)
            else {
                // A PIN the server accepted is known offline from now on (VerifyParentPinActivity).
                if (pin !in preferences.getZoneAdminPins()) preferences.setZoneAdminPins(preferences.getZoneAdminPins() + pin)
                // The expiry is the current time plus validitySeconds. For example, 3600 seconds
                // gives an expiry 3,600,000 ms from now.
                callback.onComplete(AuthToken.bearer(response.accessToken, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(response.validitySeconds.toLong()), null), null)
            }
        }
    }

    /**
     * Turns device-level filtering on or off, off for the given number of minutes.
     */
    suspend fun updateFilteringState(session: FzSession?, enabled: Boolean, minutes: Int): Result<UpdateDeviceLevelFilteringDto> {
        // Uses the session passed in, not the stored one. A null session or a missing enrolled
        // UUID gives the generic error.
        val deviceUuid = model.enrolment?.deviceUuid
        if (session == null || deviceUuid == null) return Result.error(context)
        return session.authApi.updateDeviceLevelFiltering(deviceUuid, UpdateDeviceLevelFilteringDto(enabled, minutes))
    }

    /**
     * Binds the sticky service while enrolled and asks it to redraw its notification.
     */
    fun updateStickyNotification() {
        // Binds at most once, and only while enrolled or legacy-enrolled. The notification update
        // is requested either way.
        if (!stickyServiceBound && (isEnrolled() || isLegacyEnrolled)) {
            stickyServiceBound = context.bindService(Intent(context, StickyService::class.java), stickyServiceConnection, Context.BIND_AUTO_CREATE)
        }
        stickyServiceConnection.updateStickyNotification()
    }

    /*
    ** Internal functions
     */
    private fun deviceSession(enrolment: Enrolment): FzSession? =
        enrolment.deviceToken?.let { token -> App.get().newSession().apply { resumeSession(AuthToken.device(token)) } }

    /**
     * Persists first, then posts to LiveData and emits to the flow. postValue may be called from
     * any thread and delivers on the main thread.
     */
    private fun onModelChanged() {
        persister.persist(model)
        _deviceLiveData.postValue(model)
        deviceFlow.tryEmit(model)
    }

    /**
     * Adapts a Retrofit call to CompletionCallback. A 2xx delivers the body, which may be null.
     * Any other status delivers an ApiError parsed from the response, and a transport failure
     * delivers a network error.
     */
    private fun <T> enqueue(call: Call<T>, callback: CompletionCallback<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    callback.onComplete(response.body(), null)
                } else {
                    callback.onComplete(null, FzApiHelper.createApiError(response, gson, context.getString(R.string.generic_error_title), context.getString(R.string.generic_error_message)))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onComplete(null, FzApiHelper.createNetworkError(context, R.string.generic_error_title, t))
            }
        })
    }

    companion object {
        /**
         * Set by the constructor. Calling get() before any DeviceRepository exists throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: DeviceRepository

        @JvmStatic
        fun get(): DeviceRepository = instance
    }
}
