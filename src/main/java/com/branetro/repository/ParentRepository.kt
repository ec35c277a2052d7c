/*
 * Holds the signed-in parent's ParentModel, loaded from ZoneManagerPersister at construction, and
 * routes member, device, subscription, reporting, feature-toggle and tutorial work through the
 * FzApi or FzApiProxy of a lazily built FzSession. Successful calls write their results into the
 * model and persist that part through the matching persister method. For members, devices and the
 * subscription, they also post the new value to LiveData. The session reports back through
 * OnTokenRefreshListener, so refreshed tokens are saved and a session end wipes the model. zoneId
 * is empty and loggedInUserId is null until user info has been stored by onSessionLoggedIn or
 * restored from the persisted model.
 */
package com.branetro.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map

import com.branetro.app.App
import com.branetro.helper.DeviceInfo
import com.branetro.model.FeatureType
import com.branetro.model.UserInfo
import com.branetro.model.WebUrlKey
import com.branetro.model.ZoneDevice
import com.branetro.model.ZoneMember
import com.branetro.model.events.ParentSessionEnded
import com.branetro.network.AuthToken
import com.branetro.network.CompletionError
import com.branetro.network.FzApi
import com.branetro.network.FzApiProxy
import com.branetro.network.FzSession
import com.branetro.network.OnTokenRefreshListener
import com.branetro.network.Result
import com.branetro.network.getProxy
import com.branetro.network.model.AccessTypeDto
import com.branetro.network.model.CurrentUser
import com.branetro.network.model.DeviceAssignmentRequestDto
import com.branetro.network.model.FeatureClientTypeDto
import com.branetro.network.model.GenerateSsoResponse
import com.branetro.network.model.GuestDetails
import com.branetro.network.model.MobileZoneFilteringRequestDto
import com.branetro.network.model.ProductsDto
import com.branetro.network.model.PushNotificationTokenUpdateRequest
import com.branetro.network.model.RequestLocationsUpdateDto
import com.branetro.network.model.RoutineOverrideRequest
import com.branetro.network.model.SnapshotsReportingDto
import com.branetro.network.model.SubscriptionDto
import com.branetro.network.model.TimeZone
import com.branetro.network.model.UpdatePinRequest
import com.branetro.network.model.UserDto
import com.branetro.network.model.UserRoutineOverrideDto
import com.branetro.network.model.UuidDto
import com.branetro.network.model.VerifyPurchaseDto
import com.branetro.network.model.WebUrls
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.repository.persistence.ZoneManagerPersister
import com.branetro.repository.persistence.model.PersistedLocalConfig
import com.branetro.ui.location.DeviceLocationsStore
import com.google.gson.Gson

import io.reactivex.Single

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.joda.time.LocalDate

/**
 * The signed-in parent's session and the zone data cached for it. The model is persisted through
 * ZoneManagerPersister and survives restarts; ending the session clears it and posts
 * ParentSessionEnded.
 */
class ParentRepository internal constructor(
    val context: Context,
    private val gson: Gson,
    private val eventBus: EventBus,
    private val persister: ZoneManagerPersister,
    private val deviceInfo: DeviceInfo
) : OnTokenRefreshListener {

    /**
     * Used only by refreshFeatureToggles; the SupervisorJob keeps one failed launch from
     * cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Replaced with a fresh ParentModel in onSessionEnded, so a reference kept across a session
     * end points at the discarded model.
     */
    var model: ParentModel = persister.inflate(ParentModel::class.java)
        private set

    /**
     * Set back to null on sign-in and on session end, so the next read of session builds a new one
     * from the current model.authToken.
     */
    private var _session: FzSession? = null

    /**
     * Built on first use; it resumes the persisted token and reports token changes back here.
     */
    val session: FzSession
        get() = _session ?: App.get().newSession().also { newSession ->
            _session = newSession
            // With a persisted token the new session resumes it; without one, this repository is
            // still attached as listener so later token refreshes and session ends reach it.
            val token = model.authToken
            if (token != null) newSession.resumeSession(token, this) else newSession.setTokenRefreshListener(this)
        }

    val api: FzApi
        get() = session.authApi

    val proxy: FzApiProxy
        get() = session.getProxy()

    val loggedInUserId: String?
        get() = model.userInfo?.id

    /**
     * Uses the user's first zone; with no user info or no zones this is an empty string, and it is
     * passed to the API calls unchanged.
     */
    val zoneId: String
        get() = model.userInfo?.zones?.firstOrNull()?.id.orEmpty()

    val localConfig: PersistedLocalConfig
        get() = model.persistedLocalConfig

    /**
     * True only when a subscription is cached and its providesFiltering is false; with no cached
     * subscription this is false.
     */
    val isInsights: Boolean
        get() = localConfig.subscription?.providesFiltering == false

    val isReportingEnabled: Boolean
        get() = localConfig.isReportingEnabled

    private var _todoItemManager: TodoItemManager? = null

    /**
     * Built against the current api on first use and dropped on sign-in and session end, so it is
     * rebuilt for the new session.
     */
    val todoItemManager: TodoItemManager
        get() = _todoItemManager ?: TodoItemManager(this, api).also { _todoItemManager = it }

    val memberManager = MemberManager(this)

    private val groupProfileManager = GroupProfileManager(this)

    private val timeZoneManager = TimeZoneManager(this)

    val deviceLocationCache = DeviceLocationsStore()

    /**
     * The initial values come from the persisted model; toList copies the list, so later in-place
     * changes to the model do not alter what was emitted.
     */
    private val _liveZoneMembers = MutableLiveData<List<ZoneMember>>(model.persistedMembers.members.toList())

    val liveZoneMembers: LiveData<List<ZoneMember>> = _liveZoneMembers

    /**
     * Recomputed from liveZoneMembers on each change, keeping only members that are not parents.
     */
    val liveChildren: LiveData<List<ZoneMember>> = liveZoneMembers.map { members -> members.filter { !it.isParent } }

    private val _liveZoneDevices = MutableLiveData<List<ZoneDevice>>(model.persistedDevices.devices.toList())

    val liveZoneDevices: LiveData<List<ZoneDevice>> = _liveZoneDevices

    /**
     * Starts with no value when no subscription is cached; retrieveSubscription posts the first
     * one.
     */
    private val _liveSubscription = MutableLiveData<SubscriptionDto>().apply { localConfig.subscription?.let { value = it } }

    val liveSubscription: LiveData<SubscriptionDto> = _liveSubscription

    /**
     * Reads the model directly, so it reflects in-place member changes before persistMembers posts
     * them to the LiveData.
     */
    val children: List<ZoneMember>
        get() = model.persistedMembers.members.filter { !it.isParent }

    val zoneOwner: ZoneMember?
        get() = model.persistedMembers.members.firstOrNull { it.isZoneOwner }

    val timeZones: List<TimeZone>
        get() = timeZoneManager.timeZones

    val groupProfiles: List<ZoneAgeGroupProfileDto>
        get() = model.persistedGroupProfiles.groupProfiles

    /*
    ** Session
     */
    fun isLoggedIn(): Boolean = model.authToken != null && model.userInfo != null

    /**
     * Takes over the signed-in user's token, stores who signed in and refreshes the zone's
     * reference data.
     */
    fun onSessionLoggedIn(authToken: AuthToken?, currentUser: CurrentUser) {
        // The start time, user info and token are stored before the session is reset, so the next
        // session access resumes the new token.
        model.sessionStartTime = System.currentTimeMillis()
        model.userInfo = UserInfo(currentUser)
        model.authToken = authToken
        _session = null
        _todoItemManager = null
        // A push token that arrived before sign-in is registered for this user.
        Preferences().pushToken?.let { token ->
            model.pushToken = token
            // The token is marked pending so that sendPendingPushToken below sends it; that call
            // needs the user info stored above for loggedInUserId.
            model.pushTokenIsPendingToBeSent = true
        }
        // The whole model is saved before any network call, so the sign-in survives a restart even
        // if those calls fail.
        persister.persist(model)
        sendPendingPushToken()

        // These reference-data refreshes run without blocking sign-in. Group profiles are
        // persisted only on success, and refreshFeatureToggles fetches nothing when authToken is
        // null.
        timeZoneManager.refreshTimeZones()
        groupProfileManager.retrieveGroupProfiles { result ->
            if (result is Result.Success) persister.persistGroupProfiles(model)
        }
        refreshFeatureToggles()
    }

    /**
     * Registers the push token with the backend while it is pending; it stays pending until the
     * backend accepts it.
     */
    fun sendPendingPushToken() {
        val token = model.pushToken
        val userId = loggedInUserId
        // Returns quietly when nothing is pending or when there is no token or signed-in user; the
        // pending flag then stays as it was.
        if (!model.pushTokenIsPendingToBeSent || token == null || userId == null) return
        val request = PushNotificationTokenUpdateRequest(
            token = token,
            platformVersion = deviceInfo.osVersion,
            clientType = PushNotificationTokenUpdateRequest.PushNotificationClientTypeDto.ZONE_MANAGER_APP_V1,
            clientVersion = deviceInfo.appVersion,
            authSessionToken = null,
            expiredToken = model.expiredPushTokenPendingToBeSent
        )
        // The pending flag is cleared only if the token is still the one that was sent; if it
        // changed during the request, the flag stays set so the newer token goes out on the next
        // call.
        proxy.pushTokens(zoneId, userId, request) { result ->
            if (result is Result.Success && model.pushToken == token) {
                model.pushTokenIsPendingToBeSent = false
                model.expiredPushTokenPendingToBeSent = null
                persister.persistSession(model)
            }
        }
    }

    /**
     * Only the session part of the model is saved, which is enough for resumeSession to pick up
     * the new token after a restart.
     */
    override fun onTokenRefreshed(token: AuthToken) {
        model.authToken = token
        persister.persistSession(model)
    }

    /**
     * Forgets the session and everything cached for it.
     */
    override fun onSessionEnded() {
        // The session and to-do manager are dropped first, so nothing built on the old token is
        // reused. The persisted data and the in-memory model are then wiped. postValue clears the
        // member and device lists from any thread.
        _session = null
        _todoItemManager = null
        persister.clear()
        model = ParentModel()
        _liveZoneMembers.postValue(emptyList())
        _liveZoneDevices.postValue(emptyList())
        eventBus.post(ParentSessionEnded(this))
    }

    /*
    ** Persistence
     */
    fun persistMembers() {
        // Persists first and then posts a copy, so observers never receive the list object the
        // model keeps changing.
        persister.persistMembers(model)
        _liveZoneMembers.postValue(model.persistedMembers.members.toList())
    }

    fun persistDevices() {
        persister.persistDevices(model)
        _liveZoneDevices.postValue(model.persistedDevices.devices.toList())
    }

    fun persistTimeZones() {
        persister.persistTimeZones(model)
    }

    fun persistTodoItems() {
        persister.persistTodoItems(model)
    }

    private fun persistLocalConfig() {
        persister.persistLocalConfig(model)
    }

    /*
    ** Members
     */
    fun findMember(id: String?): ZoneMember? = model.persistedMembers.members.firstOrNull { it.id == id }

    /**
     * Emits null whenever the member is not in the current list, for example after it is removed.
     */
    fun findLiveMember(id: String): LiveData<ZoneMember?> = liveZoneMembers.map { members -> members.firstOrNull { it.id == id } }

    fun getParents(): LiveData<List<ZoneMember>> = liveZoneMembers.map { members -> members.filter { it.isParent } }

    suspend fun retrieveMembers(): Result<List<ZoneMember>> = memberManager.retrieveMembers()

    fun retrieveMember(id: String, block: (Result<ZoneMember>) -> Unit) = memberManager.retrieveMember(id, block)

    suspend fun retrieveMember(id: String): Result<ZoneMember> = memberManager.retrieveMember(id)

    suspend fun createMember(member: ZoneMember): Result<ZoneMember> = memberManager.createMember(member)

    suspend fun removeMember(member: ZoneMember): Result<Unit> = memberManager.removeMember(member)

    suspend fun updateMember(
        member: ZoneMember,
        firstName: String,
        lastName: String,
        dateOfBirth: LocalDate?,
        email: String?,
        phone: String?,
        timeZoneId: String?
    ): Result<Unit> {
        // The existing user name is resent unchanged; a member with none sends an empty string.
        val request = UserDto(member.id, member.getUserName().orEmpty(), firstName, lastName, dateOfBirth, email, phone, timeZoneId)
        val result = api.updateUser(member.id, request)
        // The cached member is changed only after the server accepts the update; an error leaves
        // the cache as it was.
        if (result is Result.Success) {
            member.firstName = firstName
            member.lastName = lastName
            member.dateOfBirth = dateOfBirth
            member.email = email
            member.phoneNumber = phone
            // A null time zone keeps the member's current one rather than clearing it.
            timeZoneId?.let { member.timeZone = it }
            updateMember(member)
        }
        return result
    }

    /**
     * Stores a changed member in the cache.
     */
    fun updateMember(member: ZoneMember) {
        val members = model.persistedMembers.members
        val index = members.indexOfFirst { it.id == member.id }
        // A member not found in the cache is not added, but persistMembers still runs and reposts
        // the list.
        if (index >= 0) members[index] = member
        persistMembers()
    }

    suspend fun updatePin(memberId: String, pin: String?): Result<Unit> {
        val result = api.updatePin(zoneId, memberId, UpdatePinRequest(pin))
        if (result is Result.Success) {
            // If the member is not cached, a successful server change is returned with no local
            // update.
            findMember(memberId)?.let {
                it.pin = pin
                persistMembers()
            }
        }
        return result
    }

    /**
     * A null guest list from the server becomes an empty list.
     */
    suspend fun getGuests(): Result<List<GuestDetails.Guest>> =
        when (val result = proxy.getZoneGuests(zoneId)) {
            is Result.Success -> Result.Success(result.value.guests.orEmpty())
            is Result.Error -> result
        }

    suspend fun updateBraneTroEnabled(member: ZoneMember, enabled: Boolean): Result<Unit> {
        // Every available access type is set to the same flag; for example, two available types
        // with enabled false send both as false. A member with no available settings sends an
        // empty map.
        val accessTypes = member.availableAccessTypeSettings.orEmpty().associate { it.type.dto to enabled }
        return api.updateMobileZoneFiltering(zoneId, member.id, MobileZoneFilteringRequestDto(accessTypes))
    }

    suspend fun setFilteringZone(member: ZoneMember, filteringZoneId: String): Result<Unit> =
        api.setActiveFilteringZone(member.id, UuidDto(filteringZoneId))

    suspend fun routineOverrides(userId: String, accessType: AccessTypeDto, minutes: Int): Result<UserRoutineOverrideDto> =
        api.routineOverrides(zoneId, userId, RoutineOverrideRequest(accessType, minutes))

    suspend fun cancelRoutineOverride(userId: String): Result<Unit> =
        api.cancelRoutineOverride(zoneId, userId)

    /*
    ** Devices
     */
    fun findDevice(id: String): ZoneDevice? = model.persistedDevices.devices.firstOrNull { it.id == id }

    suspend fun removeMobileZone(deviceId: String): Result<Unit> = api.removeMobileZone(deviceId)

    suspend fun endDeviceBorrow(deviceId: String): Result<Unit> = api.endDeviceBorrow(deviceId)

    suspend fun assignNewConnectedDevice(zoneId: String, deviceId: String, assignment: DeviceAssignmentRequestDto): Result<Unit> =
        api.assignNewConnectedDevice(zoneId, deviceId, assignment)

    suspend fun requestLocationsUpdate(): Result<Unit> =
        api.requestLocationsUpdate(RequestLocationsUpdateDto(zoneId, null))

    /*
    ** Group profiles and time zones
     */
    fun findProfileById(id: String): ZoneAgeGroupProfileDto? = groupProfiles.firstOrNull { it.id == id }

    fun findProfileByIdOrName(id: String, name: String): ZoneAgeGroupProfileDto? = groupProfileManager.findProfileByIdOrName(id, name)

    fun getTimeZoneId(name: String): String? = timeZones.firstOrNull { it.name == name }?.id

    fun getTimeZoneName(id: String): String? = timeZoneManager.findTimeZoneForId(id)?.name

    /*
    ** Account
     */
    fun getSubscription(): SubscriptionDto? = localConfig.subscription

    /**
     * On success the subscription is cached, persisted and posted in that order; an error keeps
     * the previously cached one.
     */
    suspend fun retrieveSubscription(): Result<SubscriptionDto> {
        val result = api.getSubscription(zoneId)
        if (result is Result.Success) {
            localConfig.subscription = result.value
            persistLocalConfig()
            _liveSubscription.postValue(result.value)
        }
        return result
    }

    /**
     * A null store front id is sent as an empty string.
     */
    fun getInAppProducts(storeFrontId: String?): Single<Result<ProductsDto>> =
        proxy.getInAppProducts(zoneId, storeFrontId.orEmpty())

    fun verifyPurchaseToken(verifyPurchaseDto: VerifyPurchaseDto): Single<Result<Unit>> =
        proxy.verifyPurchaseToken(zoneId, verifyPurchaseDto)

    /** Asks for a web URL made while the URLs are fetched; the one fetch answers them in the order asked. */
    private var webUrlAsks: MutableList<(Result<WebUrls>) -> Unit>? = null

    /**
     * Answers from the cached web URLs, fetching them once when the key is not cached.
     */
    fun getWebUrl(key: WebUrlKey, block: (String?, CompletionError?) -> Unit) {
        // A cached key is answered at once, on the caller's thread, with no network call.
        model.webUrls.firstOrNull { it.name == key.name }?.let {
            block(it.value, null)
            return
        }
        val ask = { result: Result<WebUrls> ->
            when (result) {
                is Result.Success -> {
                    model.webUrls = result.value.urls
                    // After a successful fetch, a key that is still missing is answered with null
                    // and no error.
                    block(model.webUrls.firstOrNull { it.name == key.name }?.value, null)
                }
                is Result.Error -> block(null, result.error)
            }
        }
        // While a fetch is in flight, the ask is queued rather than starting a second fetch.
        webUrlAsks?.let { it.add(ask); return }
        // For example, two calls made before the response arrive: the first starts the fetch with
        // list [a], and the second appends b. The response then runs a and then b. The list is
        // cleared before answering, so a later miss or a retry after an error starts a new fetch.
        val asks = mutableListOf(ask)
        webUrlAsks = asks
        proxy.getWebUrls(zoneId) { result ->
            webUrlAsks = null
            asks.forEach { it(result) }
        }
    }

    fun generateSso(redirectUri: String, block: (Result<GenerateSsoResponse>) -> Unit) {
        // Without a signed-in user the request is made with an empty user id.
        proxy.generateSso(loggedInUserId.orEmpty(), redirectUri, block)
    }

    suspend fun getReportingEnabled(): Result<Boolean> =
        when (val result = api.getSnapshotsReporting(zoneId)) {
            is Result.Success -> {
                // The fetched flag is cached and persisted before it is returned; an error leaves
                // the cached flag unchanged.
                localConfig.isReportingEnabled = result.value.snapshotSummaryEnabled
                persistLocalConfig()
                Result.Success(result.value.snapshotSummaryEnabled)
            }
            is Result.Error -> result
        }

    suspend fun setReportingEnabled(enabled: Boolean): Result<Unit> {
        val result = api.setSnapshotsReporting(zoneId, SnapshotsReportingDto(enabled))
        if (result is Result.Success) {
            localConfig.isReportingEnabled = enabled
            persistLocalConfig()
        }
        return result
    }

    /*
    ** Feature toggles
     */
    fun isFeatureEnabled(type: FeatureType): Boolean = localConfig.features[type] ?: false

    fun refreshFeatureToggles() {
        if (!isLoggedIn()) return
        scope.launch {
            val result = api.getZoneFeatureToggles(zoneId, FeatureClientTypeDto.ZONE_MANAGER)
            if (result is Result.Success) {
                // The whole map is replaced. A toggle whose name matches no FeatureType constant
                // is dropped, and a null feature list gives an empty map, so every feature then
                // reads false.
                localConfig.features = result.value.features.orEmpty()
                    .mapNotNull { toggle -> FeatureType.values().firstOrNull { it.name == toggle.feature }?.let { it to toggle.enabled } }
                    .toMap()
                persistLocalConfig()
            }
        }
    }

    /*
    ** Tutorials and to-dos
     */
    fun hasSeenTutorial(name: String): Boolean = localConfig.seenTutorials.contains(name)

    fun setTutorialSeen(name: String, seen: Boolean) {
        // Each change is persisted at once, so a seen tutorial stays seen across restarts until it
        // is reset or the session ends.
        if (seen) localConfig.seenTutorials.add(name) else localConfig.seenTutorials.remove(name)
        persistLocalConfig()
    }

    fun hasSeenAnyTutorial(): Boolean = localConfig.seenTutorials.isNotEmpty()

    fun resetAllTutorials() {
        localConfig.seenTutorials.clear()
        persistLocalConfig()
    }

    fun userHasSeenAnyToDo(): Boolean = localConfig.userHasSeenAnyToDo

    fun setUserHasSeenAnyToDo(seen: Boolean) {
        localConfig.userHasSeenAnyToDo = seen
        persistLocalConfig()
    }
}
