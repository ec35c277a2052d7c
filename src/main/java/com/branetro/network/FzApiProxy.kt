/*
 * Turns Retrofit calls from the session's two API clients into Result values, delivered through
 * callback lambdas, suspend functions or RxJava Singles. The base wrapCall enqueues a call. A 2xx
 * response hands its body on as success, a non-2xx response becomes an API error with localized
 * title and message, and a transport failure becomes a network error. The lambda overload builds a
 * Result from the callback's data and error, and the suspend overload resumes a coroutine with
 * that Result, so both share one error mapping. Singles go through toResult instead, which also
 * treats a missing body as an error.
 */
package com.branetro.network

import androidx.annotation.StringRes

import au.com.branetro.R

import com.branetro.helper.DeviceInfo
import com.branetro.network.model.AccountCreationV2RequestDto
import com.branetro.network.model.AccountSubscriptionDetailsDto
import com.branetro.network.model.AffiliateAccountDetailsDto
import com.branetro.network.model.CreateUserRequest
import com.branetro.network.model.CreatedZoneInfoSummaryDto
import com.branetro.network.model.DeviceAssignmentRequestDto
import com.branetro.network.model.DeviceLocationEventsResponse
import com.branetro.network.model.ECParamsDto
import com.branetro.network.model.GenerateSsoRequest
import com.branetro.network.model.GenerateSsoResponse
import com.branetro.network.model.GuestDetails
import com.branetro.network.model.ProductsDto
import com.branetro.network.model.PushNotificationTokenUpdateRequest
import com.branetro.network.model.ReissueTempActivationRequest
import com.branetro.network.model.TimeZones
import com.branetro.network.model.UserDetailDto
import com.branetro.network.model.VerifyPurchaseDto
import com.branetro.network.model.WebUrls
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.network.model.ZoneDeviceDetailsDto
import com.branetro.network.model.ZoneDevicesDto
import com.branetro.network.model.ZoneOwnerCreationDto
import com.branetro.network.model.ZoneUserDetailsDto
import com.branetro.network.model.ZoneUserDetailsResponseDto

import io.reactivex.Single

import kotlin.coroutines.resume

import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FzApiProxy(private val session: FzSession) {

    /**
     * Used to resolve error strings and, in createAccount, to read the device time zone.
     */
    private val context = session.context

    /**
     * Handed to FzApiHelper.createApiError whenever an error is built from a failed response.
     */
    private val gson = session.gson

    private val api = session.authApi

    /**
     * Used only by createAccount and reissueTempActivation; every other call goes through api.
     */
    private val basicAuthApi = session.basicAuthApi

    /**
     * The callback gets either data or error, never both. A 2xx response with a null body, as with
     * Void endpoints, still arrives as success with null data. A null title or message falls back
     * to the generic strings. Transport failures always use the generic title, whatever title was
     * passed in.
     */
    private fun <T> wrapCall(call: Call<T>, @StringRes title: Int? = null, @StringRes message: Int? = null, callback: CompletionCallback<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    val data = response.body()
                    callback.onComplete(data, null)
                } else {
                    val errorTitle = context.getString(title ?: R.string.generic_error_title)
                    val errorMessage = context.getString(message ?: R.string.unexpected_error_contact_support)
                    val error = FzApiHelper.createApiError(response, gson, errorTitle, errorMessage)
                    callback.onComplete(null, error)
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                val error = FzApiHelper.createNetworkError(context, R.string.generic_error_title, t)
                callback.onComplete(null, error)
            }
        })
    }

    private fun <T> wrapCall(call: Call<T>, @StringRes title: Int? = null, @StringRes message: Int? = null, block: (Result<T>) -> Unit) {
        return wrapCall(call, title, message) { data, error ->
            val result = if (error == null) Result.Success(data) else Result.Error(error)
            block(result)
        }
    }

    /**
     * Suspends until Retrofit calls onResponse or onFailure, which resumes the continuation once.
     * Cancelling the coroutine does not cancel the enqueued Call.
     */
    private suspend fun <T> wrapCall(call: Call<T>, @StringRes title: Int? = null, @StringRes message: Int? = null): Result<T> {
        return kotlin.coroutines.suspendCoroutine { continuation ->
            wrapCall(call, title, message) {
                continuation.resume(it)
            }
        }
    }

    fun timeZones(block: (Result<TimeZones>) -> Unit) {
        wrapCall(api.timeZones(), block = block)
    }

    fun getWebUrls(zoneId: String, block: (Result<WebUrls>) -> Unit) {
        wrapCall(api.getWebUrls(zoneId), block = block)
    }

    fun pushTokens(zoneId: String, userId: String, request: PushNotificationTokenUpdateRequest, block: (Result<Void>) -> Unit) {
        wrapCall(api.pushTokens(zoneId, userId, request), block = block)
    }

    suspend fun getZoneDevices(zoneId: String?): Result<ZoneDevicesDto> {
        // The positional arguments must line up with the api method's parameter order; the message
        // replaces only the text shown on a non-2xx response.
        return wrapCall(api.getZoneDevices(zoneId, true, 0, 100), message = R.string.error_retrieving_devices)
    }

    suspend fun getZoneDeviceDetails(zoneId: String?, deviceId: String?): Result<ZoneDeviceDetailsDto> {
        return wrapCall(api.getZoneDeviceDetails(zoneId, deviceId, true, true, true, false, false, false, true, true), message = R.string.error_retrieving_devices)
    }

    suspend fun getZoneUserDetails(zoneId: String?): Result<ZoneUserDetailsResponseDto> {
        return wrapCall(api.getZoneUsersDetails(zoneId, true, false, true, true, true, true, true, true, true, true, true, true), message = R.string.error_retrieving_members)
    }

    fun getZoneUserDetails(zoneId: String, userId: String, block: (Result<ZoneUserDetailsDto>) -> Unit) {
        // Sends the same flag set as the suspend overload below; change both together so the two
        // callers get the same data.
        wrapCall(api.getZoneUserDetails(zoneId, userId, true, false, true, true, true, true, true, true, true, true, true, true), message = R.string.error_retrieving_members, block = block)
    }

    suspend fun getZoneUserDetails(zoneId: String?, userId: String?): Result<ZoneUserDetailsDto> {
        return wrapCall(api.getZoneUserDetails(zoneId, userId, true, false, true, true, true, true, true, true, true, true, true, true), message = R.string.error_retrieving_members)
    }

    fun getGroupProfiles(zoneId: String, block: (Result<List<ZoneAgeGroupProfileDto>>) -> Unit) {
        wrapCall(api.getGroupProfiles(zoneId), block = block)
    }

    fun createAccount(firstName: String,
                      lastName: String,
                      username: String,
                      addressLine: String?,
                      suburb: String?,
                      password: String,
                      mobile: String?,
                      promotionCode: String?,
                      source: String,
                      affiliateCode: String?,
                      affiliateReferrer: String?,
                      subscriptionProductId: String?,
                      block: (Result<CreatedZoneInfoSummaryDto>) -> Unit) {

        // The account's time zone comes from the device, not from the caller.
        val timezoneId = DeviceInfo(context).deviceTimeZone.id
        // Affiliate details are sent only when affiliateCode is present. A referrer without a code
        // is dropped.
        val affiliateDetails = affiliateCode?.let { AffiliateAccountDetailsDto(it, accountReference = affiliateReferrer) }
        val subscriptionDetails = subscriptionProductId?.let { AccountSubscriptionDetailsDto(null, null, it) }
        val details = ZoneOwnerCreationDto(username, password, mobile, addressLine, suburb, firstName, lastName, null, timezoneId, promotionCode)
        val appCreationParams = ECParamsDto(source, null, affiliateCode)
        val request = AccountCreationV2RequestDto(affiliateDetails, subscriptionDetails, null, details, appCreationParams, true)
        // The second positional argument is the error title; the message keeps its default. The
        // response is narrowed to its zone summary before it reaches block.
        wrapCall(basicAuthApi.createAccount(request), R.string.error_creating_new_account) { data ->
            if (data is Result.Success) {
                block(Result.Success(data.value.zone))
            }
            // Errors pass through unchanged, so callers see the same ApiError that wrapCall built.
            if (data is Result.Error) {
                block(Result.Error(data.error))
            }
        }
    }

    fun createMember(zoneId: String, request: CreateUserRequest, block: (Result<UserDetailDto>) -> Unit) {
        wrapCall(api.createUser(zoneId, request), R.string.error_creating_member, block = block)
    }

    suspend fun createMember(zoneId: String?, request: CreateUserRequest): Result<UserDetailDto> {
        return wrapCall(api.createUser(zoneId, request), R.string.error_creating_member)
    }

    fun generateSso(userId: String, redirectUri: String, block: (Result<GenerateSsoResponse>) -> Unit) {
        // The refresh token is null when the session holds no auth token.
        val request = GenerateSsoRequest(userId, redirectUri = redirectUri, refreshToken = session.authToken?.refreshToken)
        wrapCall(api.generateSsoToken(request), R.string.error_generating_sso, block = block)
    }

    fun reissueTempActivation(userName: String, block: (Result<Void>) -> Unit) {
        val request = ReissueTempActivationRequest(userName)
        wrapCall(basicAuthApi.reissueTempActivation(request), block = block)
    }

    // Covers the whole day of [time], from its start to the last millisecond
    fun getDeviceLocations(deviceIds: List<String>, time: DateTime?, block: (Result<DeviceLocationEventsResponse>) -> Unit) {
        // For a time of 14:30, start is 00:00:00.000 that day and end is one millisecond before
        // the next day's start, 23:59:59.999, in the DateTime's own zone. A null time leaves both
        // bounds null.
        val start = time?.withTimeAtStartOfDay()
        val end = start?.plusDays(1)?.withTimeAtStartOfDay()?.minusMillis(1)
        getDeviceLocations(deviceIds, start, end, block)
    }

    /**
     * Uses the same whole-day window as above, but queries by zone instead of by device list.
     */
    fun getDeviceLocations(zone: String, time: DateTime?, block: (Result<DeviceLocationEventsResponse>) -> Unit) {
        val start = time?.withTimeAtStartOfDay()
        val end = start?.plusDays(1)?.withTimeAtStartOfDay()?.minusMillis(1)
        getDeviceLocations(zone, null, start, end, block)
    }

    fun getDeviceLocations(deviceIds: List<String>, startTime: DateTime?, endTime: DateTime?, block: (Result<DeviceLocationEventsResponse>) -> Unit) {
        // The ids go to the API as one comma-separated string, for example "a,b,c".
        getDeviceLocations(null, deviceIds.joinToString(","), startTime, endTime, block)
    }

    fun getDeviceLocations(zone: String?, deviceIds: String?, startTime: DateTime?, endTime: DateTime?, block: (Result<DeviceLocationEventsResponse>) -> Unit) {
        // The query filters either by zone or by devices, never both: a non-null deviceIds drops
        // zone.
        if (deviceIds == null) wrapCall(api.getDeviceLocations(zone, deviceIds, startTime, endTime), block = block)
        else wrapCall(api.getDeviceLocations(null, deviceIds, startTime, endTime), block = block)
    }

    fun getZoneGuests(zoneId: String, block: (Result<GuestDetails>) -> Unit) {
        // Uses the same flag pair as the suspend overload below.
        wrapCall(api.getZoneGuests(zoneId, false, true), block = block)
    }

    suspend fun getZoneGuests(zoneId: String?): Result<GuestDetails> {
        return wrapCall(api.getZoneGuests(zoneId, false, true))
    }

    fun assignDeviceToUser(zoneId: String, deviceId: String, deviceAssignmentRequestDto: DeviceAssignmentRequestDto, block: (Result<Void>) -> Unit) {
        wrapCall(api.assignNewDevice(zoneId, deviceId, deviceAssignmentRequestDto), block = block)
    }

    /**
     * The request is deferred until the returned Single is subscribed.
     */
    fun getInAppProducts(zoneId: String, storeFrontId: String): Single<Result<ProductsDto>> {
        return api.getInAppProducts(zoneId, storeFrontId).toResult()
    }

    fun verifyPurchaseToken(zoneId: String, verifyPurchaseDto: VerifyPurchaseDto): Single<Result<Unit>> {
        return api.verifyPurchase(zoneId, verifyPurchaseDto).toResult()
    }

    /**
     * The returned Single never signals onError. Stream errors become Result.Error carrying the
     * Throwable, and the message prefers errorMessage, then the throwable's localized message,
     * then the generic string.
     */
    private fun <T> Single<Response<T>>.toResult(errorMessage: String? = null): Single<Result<T>> {
        val single = this

        fun defaultMessage(throwable: Throwable? = null): String {
            return errorMessage ?: throwable?.localizedMessage ?: context.getString(R.string.generic_error_message)
        }

        return single.map<Result<T>> { response ->
            fun getError() = FzApiHelper.createApiError(response, gson, defaultMessage())

            val body = response.body()
            // Success needs both a 2xx status and a non-null body, so a 2xx with an empty body
            // ends up as an error.
            val result = if (body != null) {
                if (response.isSuccessful) Result.Success(body) else null
            } else null

            result ?: Result.Error(getError())
        }.onErrorReturn { error ->
            Result.Error(ApiError(null, defaultMessage(error), error))
        }
    }

}
